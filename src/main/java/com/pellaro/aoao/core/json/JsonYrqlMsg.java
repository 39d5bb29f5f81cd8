/*
 * Holds one yrql message built from a JSONObject, carrying the sender's profile fields along with
 * the message text, image and like state. It implements InterfaceUser like JsonUser, but with
 * fixed answers: blur is always 25 and there is no drawable. Like state comes from likeId, where
 * "0" means not liked. Image getters add size suffixes only for URLs on the recognised image host.
 */
package com.pellaro.aoao.core.json;

import com.pellaro.aoao.core.utils.ImageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonYrqlMsg extends BaseJson implements InterfaceUser {
    private static final String TAG = "DM_JsonYrqlMsg";
    protected String msgType;
    protected String msgId;
    protected String likeId;
    protected String imgUrl;
    protected String userName;
    protected String userId;
    protected String txImage;
    protected int age;
    protected String city;
    protected String profession;
    protected String constellation;
    protected String myTags;
    protected String yrqlTags;
    protected double yrqlScore;
    protected String text;
    protected String weight;

    protected String foodLike;
    protected String sportLike;
    protected String footprint;


    public JsonYrqlMsg(JSONObject obj) {
        super(obj);
    }

    /**
     * Anything other than "0", including a null likeId, counts as liked.
     */
    public boolean isLikeMe(){
        return !"0".equals(likeId);
    }

    /**
     * For raw JSON, a null object or a missing likeId gives false, unlike the instance method,
     * where a null likeId gives true.
     */
    public static boolean isLikeMe(JSONObject obj){
        boolean liked = false;
        if(obj !=null ){
            try {
                if(!"0".equals(obj.getString("likeId"))){
                    liked = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return liked;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getLikeId() {
        return likeId;
    }


    public String getImgUrl(){
        // Adds the "!200" suffix only for images ImageUtil recognises; other URLs pass through
        // unchanged.
        return ImageUtil.isUpYunImg(imgUrl) ? imgUrl+"!200" : imgUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getText() {
        return text;
    }

    public void setLikeId(String likeId) {
        this.likeId = likeId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTxImage(String txImage) {
        this.txImage = txImage;
    }

    /**
     * Tests the avatar URL with its own substring check instead of ImageUtil. It needs a non-null
     * URL with the host name found after index 0.
     */
    private boolean isUpYunTx() {
        return txImage!=null && txImage.indexOf("upaiyun.com")>0;
    }

    public String getTxImage(){
        return isUpYunTx() ? txImage+"!min" : txImage;
    }

    public String getTxImageHd(){
        return isUpYunTx() ? txImage+"!hd" : txImage;
    }

    public void setText(String text) {
        this.text = text;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Fixed at 25, the value JsonUser gives when logged out, so it never falls with message count
     * as JsonUser's blur does.
     */
    public Integer getTxImageBlur(){
        return 25;
    }

    /**
     * Always null: no drawable is attached to these entries.
     */
    public Integer getImageSrc(){
        return null;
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

    public String getMsgType() {
        return msgType;
    }
    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }
    /**
     * Read-only here, since weight has no setter.
     */
    public String getWeight() {
        return weight;
    }
}
