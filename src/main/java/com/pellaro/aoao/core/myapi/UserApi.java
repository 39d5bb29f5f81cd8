/*
 * Account and social calls built on DmApi; each fills in the current user's ids from G and picks a
 * fixed procedure or dataset code. Some calls also write shared state: login stores the parsed
 * result and lockChatHint in G, and the friend-list call stores the home apps array in webApps.
 * Friend changes run in two steps, first a relationship update on the server and then a command
 * message to the other user's chat id. The caller's callback is handed to that second step. All
 * callbacks arrive on DmApi worker threads.
 */
package com.pellaro.aoao.core.myapi;

import android.text.TextUtils;
import android.util.Log;

import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.contrler.HxMsgHandler;
import com.pellaro.aoao.core.json.JsonLoginRsl;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.utils.HttpUtils;
import com.pellaro.aoao.core.utils.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserApi extends DmApi{
	private static final String TAG = "DM_UserApi";
	
    /**
     * Filled by getMyFriendList as a side effect; it stays null until that call reads the reply.
     */
    public static JSONArray webApps=null;

	public static JsonUser getMyInfo(){
		return G.getMyInfo();
	}
	/**
	 * Get and set use one procedure and differ only by the action argument; set also sends the
	 * tags as longArg.
	 */
	public static void yrqlScoreTagsGet(final DmCallback cb){
		proc("SJYRQLSCORETAGSDO",cb,"myId",G.getUserId(),"action","GET");
	}
	public static void yrqlScoreTagsSet(String tags,final DmCallback cb){
		proc("SJYRQLSCORETAGSDO",cb,"myId",G.getUserId(),"action","SET","longArg",tags);
	}
	/**
	 * The reply is ignored, and errors fall to DmCallback's empty onError.
	 */
	public static void askSysHelper(String diaNum,String msgPost){

		Log.v(TAG,"autoReplyKeywords:"+JsonLoginRsl.autoReplyKeywords);
		Log.v(TAG,"dn:"+ diaNum + ",msg:" + msgPost);

		proc("SJONUSR2SYSMSG", new DmCallback() {
			@Override
			public void onSucc(Object obj) {

			}
		}, "huanXinId", G.getHxId(), "diaNum", diaNum, "msg", msgPost);
	}
	
	/**
	 * The parsed JsonLoginRsl is stored in G before the check, so it stays set even when login is
	 * rejected. A deleted account also passes the check. On success cb.onSucc receives the
	 * isVersionAllow flag, not the JSON; on rejection the raw reply goes to onError.
	 */
	public static void login(final String phone, final String pwd, final DmCallback cb){
		proc("SJUSRLOGINV2",new DmCallback() {
			@Override
			public void onSucc(Object obj) {
				JSONObject rsl = (JSONObject)obj;
				G.setMyInfo(new JsonLoginRsl(rsl));
				JsonLoginRsl myInfo = G.getMyInfo();
				if(myInfo!=null && (myInfo.loginSuccs||myInfo.isMeBeDeleted)){
					if(rsl.has("lockChatHint")){
						// lockChatHint is optional, and a read failure keeps the previous value.
						try{
							G.lockChatHint = rsl.getString("lockChatHint");
						}catch(Exception e){
						}
					}
					cb.onSucc(myInfo.isVersionAllow);
				}else{
					cb.onError(rsl);
				}
			}
			@Override
			public void onError(Object obj) {
				super.onError(obj);
				Log.e(TAG,"login error:"+obj.toString());
				cb.onError(obj);
			}
		},"phone",phone,"pwd",pwd,"os","ANDROID","version",GValue.getAppVersion());
	}

	public static void getMyFriendList(final DmCallback cb){
		final String dsCode = "DSZISJFRIENDS&@userId="+G.getUserId();
		final String dsCodeApp = "DSZISJHOMEAPPS&@userId="+G.getUserId();
		datasetMutil(dsCode+","+dsCodeApp, new DmCallback() {
			@Override
			public void onSucc(Object obj) {
				JSONObject rsl=(JSONObject)obj;
				try {
					// webApps is set before the friend array is read, so it can change even when
					// onError follows.
					webApps = rsl.getJSONArray(dsCodeApp);
					cb.onSucc(rsl.getJSONArray(dsCode));	
				}catch(Exception e){
					cb.onError(obj);
				}
			}
			
			@Override
			public void onError(Object obj) {
				cb.onError(obj);
			}
		});		
	}
	public static void getAddFriendList(final DmCallback cb){
		final String dsCode = "DSZISJFRIENDS2&@userId="+G.getUserId();
		dataset(dsCode, cb);
	}

	/**
	 * On success cb is not called here; it is handed to sendCmdMessage, so the caller hears back
	 * only after the notification step.
	 */
	public static void addFriend(String tarUsrId, final String tarHxId,final DmCallback cb){
		changeRelationship(tarUsrId,relationshipTag.friend,new DmCallback() {
			@Override
			public void onSucc(Object obj) {
        		//通知对方我已经关注了他
                HxMsgHandler.sendCmdMessage(tarHxId,"friend_change_add",cb,"fromUser",G.getUserName());
			}
			@Override
			public void onError(Object obj) {
				cb.onError(obj);
			}
		});
	}	
	public static void deleteFriend(final DmCallback cb, String tarUsrId,final String tarHxId){
		// "0" is sent as the relationship tag, where adding sends relationshipTag.friend ("1").
		changeRelationship(tarUsrId,"0",new DmCallback() {
			@Override
			public void onSucc(Object obj) {
		        HxMsgHandler.sendCmdMessage(tarHxId,"friend_change_delete",cb,"fromUser",G.getUserName());
			}
			@Override
			public void onError(Object obj) {
				cb.onError(obj);
			}
		});
	}
	
	public static class relationshipTag{
		public static String friend = "1";
	}
	/**
	 * attrMaps must be name/value pairs, and boxParams drops pairs with null values.
	 */
	public static void updateUserInfo(DmCallback cb, String...attrMaps){
		proc("SJUPDATEUSRINFO",cb,attrMaps);
	}
	public static void changeRelationship(String tarUsrId,String tag,DmCallback cb){
		proc("SJUPDATERELATIONSHIP", cb,"userId1",G.getUserId(),"userId2",tarUsrId,"relationshipTag",tag);
	}
	
	public static void pushPhoneNum(String data,DmCallback cb){
		saveBlock("ZISJPHONES",data, cb);
	}

	public static void register(final String userName, final String phone, final String pwd, final String txUrl, final String userSex, final BaseActivity context,  final DmCallback cb){

		// Registration waits for the city lookup. The inner callback overrides only onSucc, so if
		// the lookup reports onError, cb hears nothing and SJUSRNEW is not sent.
		HttpUtils.getMyCityByIp(new DmCallback() {
			@Override
			public void onSucc(Object obj) {
				String channel = SystemUtils.getAppMetaData(context, "UMENG_CHANNEL");
				String greatApp= SystemUtils.getAppMetaData(context, "PELLARO_APP");

				Log.e(TAG,"new User:"+channel+","+greatApp);

				// An empty channel meta-data value falls back to AOAO.
				if(TextUtils.isEmpty(channel)){channel="AOAO";}

				// A null city leaves out the city pair; otherwise obj is sent as a String.
				if(obj==null){
					DmApi.proc("SJUSRNEW",cb,"phone",phone,"pwd",pwd,"userName",userName,"txUrl",txUrl,"userSex",userSex,"channel",channel,"app",greatApp);
				}else {
					DmApi.proc("SJUSRNEW",cb,"phone",phone,"pwd",pwd,"userName",userName,"txUrl",txUrl,"userSex",userSex,"channel",channel,"app",greatApp,"city",(String)obj);
				}
			}
		});
	}


	public static void queryUser(String queryStr,final DmCallback cb){
		// queryStr goes into the dataset code as is, and dataset unwraps the result under that
		// full code.
		final String dsCode = "SJQUERYUSERS&@queryStr="+queryStr;
		dataset(dsCode, cb);
	}
	public static void onNoAck(final String uid,final String text){
		// Uses procV2 with no callback, so the outcome is not reported to anyone.
		procV2("SJLVEMAINACTION", null, "action", "NO_ACK", "uid", uid, "text", text, "from", G.getUserName());
	}
	public static void pushMsgCountHis(String msgCountHis){
		// A null or empty history sends nothing.
		if(msgCountHis==null||msgCountHis.isEmpty())return;
		proc("SJLVEMAINACTION", new DmCallback() {
			@Override
			public void onSucc(Object obj) {

			}
		}, "action", "MSG_COUNT_HIS", "arg1", G.getUserId(),"arg2",msgCountHis);
	}
}
