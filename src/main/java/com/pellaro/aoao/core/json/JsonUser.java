/*
 * Represents a chat contact parsed from JSON, and also the special list entries (helper, pellaro,
 * yrql and web-app buttons) that static factories build as JsonUser objects. Each factory entry
 * gets a SpecialBtn code, and three of them also get a click handler. For yrql partners, two
 * values are derived: the avatar blur and the remaining match time. The blur shrinks as the local
 * chat conversation for huanXinId holds more messages. The time left counts down 24 hours from the
 * matchTime field of the backing JSON. getMsgCount caches the conversation and asks for older
 * messages from the database once per object, so later calls only read the count.
 */
package com.pellaro.aoao.core.json;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.WebActivity;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.element.UserBtn;
import com.pellaro.aoao.core.utils.ImageUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUser extends BaseJson implements InterfaceUser {
    public static final String GUIDE_AOAO_HXID = "guideaoao";
    public static final String GUIDE_PELLARO_HXID = "app0";
    public static int specialBtnSize = 1;

    public static int appBtnCount = 0;

    public static final String URL_PELLARO_HOME = "http://www.app.example/h5base/apps/app/home/index.html?userId=@USERID#home";

    /**
     * Codes for specialBtn: the factories below set pellaroBtn, helperBtn, yrqlBtn and webAppBtn,
     * and every JsonUser not built by them keeps normalBtn.
     */
    public static class SpecialBtn {
        public static final int normalBtn = 0;
        public static final int pellaroBtn = 1;
        public static final int helperBtn = 2;
        public static final int yrqlBtn = 3;
        public static final int webAppBtn = 4;
    }

    private static final String TAG = "DM_User";

    protected String userName;
    protected String userId;
    /**
     * 0 means female, as read by isFemale.
     */
    protected int userSex;
    protected String profession;
    protected String huanXinId;
    protected int age;
    protected String city;
    protected String myTags;
    protected String yrqlTags;
    /**
     * The value "2" marks a yrql partner, and isYrql, the blur methods and the time-left methods
     * all depend on it.
     */
    protected String relationshipTag;
    protected String uid;
    protected double yrqlScore;


    protected String txImage;

    protected String constellation;
    protected String wxNotify;
    protected String matchId;
    protected String foodLike;
    protected String sportLike;
    protected String footprint;
    /**
     * Drawable resource id set only by the helper, yrql and pellaro factories; it stays null for
     * every other entry, app buttons included.
     */
    public Integer imageSrc = null;

    /**
     * Cached by getMsgCount on its first logged-in call; hasGetAllMsg then keeps the database load
     * from running again for this object.
     */
    private EMConversation conversation;
    private boolean hasGetAllMsg = false;
    private UserBtn.ClickHandler clickHandler;

    public JsonUser(){

    }
    public JsonUser(String jsonStr){
        super(jsonStr);
    }
    public JsonUser(JSONObject data){
        super(data);
    }

    /**
     * One of the SpecialBtn codes; entries not built by the factories below keep the default
     * normalBtn.
     */
    public int specialBtn = 0;
    /**
     * Only normal users (0) and the helper button (2) count as users. The pellaro, yrql and web app
     * buttons do not.
     */
    public boolean isUser(){
        return specialBtn == SpecialBtn.normalBtn || specialBtn == SpecialBtn.helperBtn;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public double getYrqlScore() {
        return yrqlScore;
    }

    public void setYrqlScore(double yrqlScore) {
        this.yrqlScore = yrqlScore;
    }

    public int getUserSex() {
        return userSex;
    }

    public void setUserSex(int userSex) {
        this.userSex = userSex;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHuanXinId() {
        return huanXinId;
    }

    public void setHuanXinId(String huanXinId) {
        this.huanXinId = huanXinId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRelationshipTag() {
        return relationshipTag;
    }

    public void setRelationshipTag(String relationshipTag) {
        this.relationshipTag = relationshipTag;
    }

    public void setTxImage(String txImage) {
        this.txImage = txImage;
    }

    public String getMatchId() {
        return matchId;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getConstellation() {
        return constellation;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public String getMyTags() {
        return myTags;
    }

    public void setMyTags(String myTags) {
        this.myTags = myTags;
    }

    public String getYrqlTags() {
        return yrqlTags;
    }

    public void setYrqlTags(String yrqlTags) {
        this.yrqlTags = yrqlTags;
    }


    private boolean isUpYunTx(){
        return ImageUtil.isUpYunImg(txImage);
    }

    /**
     * Adds the "!min" suffix only for images ImageUtil recognises; other URLs are returned
     * unchanged.
     */
    public String getTxImage(){
        return isUpYunTx() ? txImage+"!min" : txImage;
    }

    /**
     * Same rule as getTxImage, with the "!hd" suffix.
     */
    public String getTxImageHd(){
        return isUpYunTx() ? txImage+"!hd" : txImage;
    }

    public boolean isYrql(){
        // The literal comes first, so a null relationshipTag yields false rather than an
        // exception.
        return "2".equals(this.relationshipTag);
    }

    public void setWxNotify(String notify){
        wxNotify = notify;
    }
    public String getWxNotify(){
        return wxNotify;
    }

    /**
     * Returns 0 when not logged in. On the first logged-in call, it asks the conversation to load
     * up to 100 more messages from the database, anchored at message 0's id, so the count can
     * include history beyond what was already in memory.
     */
    public int getMsgCount(){
        int msgCount = 0;
        if(Core.hasLogin()){
            if(conversation==null){
                conversation = EMChatManager.getInstance().getConversation(getHuanXinId());
            }
            if (!hasGetAllMsg) {
                EMMessage lastMsg = conversation.getMessage(0);
                if (lastMsg != null) {
                    conversation.loadMoreMsgFromDB(lastMsg.getMsgId(),100);
                }
                hasGetAllMsg = true;
            }
            msgCount = conversation.getMsgCount();
        }
        return msgCount;
    }

    /**
     * Unlike the instance version, this has no login check and no cache: each call fetches the
     * conversation and repeats the database load. It gives one percent per message, capped at 100,
     * so 40 messages give 40 and 250 give 100.
     */
    public static int getTxImageBlurPercent(String huanXinId){
        EMConversation conversation = EMChatManager.getInstance().getConversation(huanXinId);
        EMMessage lastMsg = conversation.getMessage(0);
        if(lastMsg != null){
            conversation.loadMoreMsgFromDB(lastMsg.getMsgId(),100);
        }
        int count = conversation.getMsgCount();
        int percent = 1 * count;
        percent = percent > 100 ? 100 : percent;
        return percent;
    }

    public int getTxImageBlurPercent(){
        int percent = getMsgCount();
        percent = percent > 100 ? 100 : percent;
        return percent;
    }
    public Integer getTxImageBlur(){
        if(!isYrql()){
            return null;
        }
        // Blur runs from 25 down to 0 as the percent rises, using integer division: percent 40
        // gives (60*25)/100 = 15, and percent 100 gives 0. Logged out, it stays at 25, and
        // non-yrql users get null.
        return (Core.hasLogin() ? (100 - getTxImageBlurPercent())*25/100 : 25);
    }

    /**
     * Same formula without the isYrql check, for callers that only have a huanXinId.
     */
    public static Integer getTxImageBlur(String huanXinId){
        return (Core.hasLogin() ? (100 - getTxImageBlurPercent(huanXinId))*25/100 : 25);
    }

    public int getUnreadMsgCount(){
        int unreadMsgCount = 0;
        // Returns 0 for the pellaro, yrql and app buttons and for entries with no huanXinId.
        if(isUser() && huanXinId != null){
            EMConversation conversation = EMChatManager.getInstance().getConversation(getHuanXinId());
            unreadMsgCount = conversation.getUnreadMsgCount();
        }
        return unreadMsgCount;
    }

    public JSONObject getJson(){
        return json;
    }

    /**
     * Null unless the entry was built by getYrqlBtn, pellaRoBtn or getAppBtn.
     */
    public UserBtn.ClickHandler getClickHanlder(){
        return clickHandler;
    }
    

    /**
     * Appends the button to the given list instead of returning it. A negative userId marks a
     * special button: -1 is pellaro or app, -2 is helper, -3 is yrql.
     */
    public static void getHelperBtn(ArrayList<JsonUser> userList){
        JSONObject json = new JSONObject();
        // A JSONException here is only printed; the button is still built and added to the list.
        try {
            json.put("userName","恋爱君");
            json.put("userId","-2");
            // Same value as GUIDE_AOAO_HXID.
            json.put("huanXinId","guideaoao");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonUser helperBtn = new JsonUser(json);
        helperBtn.specialBtn = SpecialBtn.helperBtn;
        helperBtn.imageSrc = R.drawable.guide_aoao;
        userList.add(helperBtn);
    }


    public static JsonUser getYrqlBtn() {
        // Built through setters rather than a JSONObject, unlike the other factories.
        JsonUser yrqlBtn = new JsonUser();
        yrqlBtn.setUserName("一日情侣");
        yrqlBtn.setUserId("-3");
        yrqlBtn.setHuanXinId("btnYrql");
        yrqlBtn.specialBtn = SpecialBtn.yrqlBtn;
        // The icon reflects UserBtn.hasYrqlLikeMe at creation time only, so a later change needs a
        // new button.
        yrqlBtn.imageSrc = UserBtn.hasYrqlLikeMe ? R.drawable.btn_yrql_love : R.drawable.btn_yrql;
        // Single and double taps do the same thing, here and in the other factories.
        yrqlBtn.clickHandler = new UserBtn.ClickHandler() {
            public void onDoubleClick() {
                Core.showYrqlPage();
            }
            public void onClick() {
                Core.showYrqlPage();
            }
        };
        return yrqlBtn;
    }

    public static JsonUser pellaRoBtn(){
        JSONObject json = new JSONObject();
        try {
            json.put("userName","示例应用");
            json.put("userId","-1");
            json.put("huanXinId",GUIDE_PELLARO_HXID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonUser pellaroBtn = new JsonUser(json);
        pellaroBtn.specialBtn = SpecialBtn.pellaroBtn;
        pellaroBtn.imageSrc = R.drawable.btn_pellaro;
        pellaroBtn.clickHandler = new UserBtn.ClickHandler() {
            public void onDoubleClick() {
                WebActivity.callWebApp(Core.mainActivity, URL_PELLARO_HOME);
            }
            public void onClick() {
                WebActivity.callWebApp(Core.mainActivity,URL_PELLARO_HOME);
            }
        };
        return pellaroBtn;
    }

    /**
     * Expects the keys userName, hxId, txImage and url. The first missing key throws and skips the
     * remaining puts, so a missing txImage also leaves url empty, and the handler then passes an
     * empty string to callWebApp.
     */
    public static JsonUser getAppBtn(JSONObject app){
        JSONObject json = new JSONObject();
        String url = "";
        try {
            json.put("userName",app.getString("userName"));
            // Same userId as the pellaro button; only specialBtn webAppBtn tells them apart.
            json.put("userId","-1");
            json.put("huanXinId",app.getString("hxId"));
            json.put("txImage",app.getString("txImage"));
            url = app.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous handler can capture it.
        final String URL = url;

        JsonUser appBtn = new JsonUser(json);
        appBtn.specialBtn = SpecialBtn.webAppBtn;
        appBtn.clickHandler = new UserBtn.ClickHandler() {
            public void onDoubleClick() {
                WebActivity.callWebApp(Core.mainActivity,URL);
            }
            public void onClick() {
                WebActivity.callWebApp(Core.mainActivity,URL);
            }
        };
        return appBtn;
    }

    /**
     * Returns the seconds remaining in a 24-hour window that starts at matchTime, compared against
     * the current time in seconds. Returns null when not yrql, and the full 86400 when matchTime
     * is missing or unreadable. Once the window has passed, the result goes negative. Example:
     * matched 3600 s ago gives 86400 - 3600 = 82800.
     */
    public Long getYrqlTimeLeft(){
        Long timeLeft = null;
        if(this.isYrql()){
            timeLeft = new Long(0);
            long currTime = System.currentTimeMillis() / 1000;

            long matchTime;
            try {
                matchTime = json.getLong("matchTime");
            } catch (JSONException e) {
                // 百出错
                e.printStackTrace();
                return new Long(24*3600);
            }
            timeLeft = (24*3600 - (currTime - matchTime));
        }
        return timeLeft;
    }

    public String getYrqlTimeLeftStr(){
        String result = "00:00:00";
        Long timeLeft = this.getYrqlTimeLeft();
        if(timeLeft != null && timeLeft > 0){
            result = "";
            // Example: 3725 s gives hour 1, min 2, sec 5, shown as "01:02:05", and the full 86400
            // shows as "24:00:00". Null or non-positive time keeps the default zeros.
            int hour = (int)(timeLeft / 3600);
            result += (hour<10 ? "0"+hour : hour) + ":";
            int min = (int)((timeLeft - hour*3600) / 60);
            result += (min<10 ? "0"+min : min) + ":";
            int sec = (int)(timeLeft - hour*3600 - min*60);
            result += (sec<10 ? "0"+sec : sec);
        }
        return result;
    }

    public String getYrqlTimeLeftStr2(){
        String result = "00时00分";
        Long timeLeft = this.getYrqlTimeLeft();
        // Shows hours and minutes only, dropping the seconds, so 3725 s gives "01时02分".
        if(timeLeft != null && timeLeft > 0){
            result = "";
            int hour = (int)(timeLeft / 3600);
            result += (hour<10 ? "0"+hour : hour) + "时";
            int min = (int)((timeLeft - hour*3600) / 60);
            result += (min<10 ? "0"+min : min) + "分";
        }
        return result;
    }

    public Integer getImageSrc(){
        return imageSrc;
    }

    public boolean isFemale(){
        return (this.getUserSex()==0);
    }

    // 喜欢你
    public boolean isLikeMe() {
        // A JsonUser always reports false, while JsonYrqlMsg derives the answer from likeId.
        return false;
    }


    public String getFoodLike() {
        return foodLike;
    }

    public void setFoodLike(String foodLike) {
        this.foodLike = foodLike;
    }

    public String getSportLike() {
        return sportLike;
    }

    public void setSportLike(String sportLike) {
        this.sportLike = sportLike;
    }

    public String getFootprint() {
        return footprint;
    }

    public void setFootprint(String footprint) {
        this.footprint = footprint;
    }

    public String getUid() {
        // An empty uid is returned as null, so callers need only a null check.
        return ((uid != null && !"".equals(uid)) ? uid : null);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
