/*
 * Runs the yrql flow on top of DmApi procedures and datasets. afterLogin can first ask the server
 * about an automatic match and show an accept dialog. It then loads pending entries and schedules
 * one Timer task for each user whose time left is known. When a task fires it moves to the UI
 * thread and calls onYrqlTimeout, which shows one end dialog at a time, guarded by the shared
 * isTimeoutHandling flag. The remaining methods map arguments onto fixed procedure codes using the
 * current user's ids from G.
 */
package com.pellaro.aoao.core.myapi;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.YrqlActivity;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.UAgent;
import com.pellaro.aoao.core.element.YrqlScorer;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.utils.ImageUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YrqlApi extends DmApi{
	private static final String TAG = "DM_YrqlApi";
	
	/**
	 * askYrqlAutoMatch only adds the auto-match question; the scheduling below runs either way.
	 */
	public static void afterLogin(final BaseActivity activity,final boolean askYrqlAutoMatch){
		if(askYrqlAutoMatch){
			yrqlAutoMatchAskOnRegister(new DmCallback() {
				@Override
				public void onSucc(Object obj) {
					try{
						final JSONObject json = (JSONObject)obj;
						// The dialog is shown only when the reply's S field equals Y. The same
						// JSON also builds the matched user whose picture and name are shown.
						if(json.has("S") && "Y".equals(json.getString("S"))){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final JsonUser user = new JsonUser(json);

									View cntView = LayoutInflater.from(activity).inflate(R.layout.win_yrql_ask_if_accept_auto_match, null);
									ImageUtil.displayImage((ImageView)cntView.findViewById(R.id.winYrqlIfKeepTx), user.getTxImage(), 24);
									((TextView)cntView.findViewById(R.id.winYrqlIfKeepName)).setText(user.getUserName());

									activity.confirm(cntView,"我愿意",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface arg0, int arg1) {
											// The dialog closes only after the server accepts the
											// answer; Y or N is sent as arg1.
											yrqlAutoMatchRslOnRegister(true,new DmCallback(){
												@Override
												public void onSucc(Object obj) {
													arg0.dismiss();
												}
											});
										}
									}, "不愿意", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface arg0, int arg1) {
											yrqlAutoMatchRslOnRegister(false,new DmCallback(){
												@Override
												public void onSucc(Object obj) {
													arg0.dismiss();
												}
											});
										}
									});
								}
							});
						}
					}catch(Exception e){
						Log.e(TAG,"ERROR:"+e.getMessage());
					}
				}
			});
		}
		// One Timer serves every pending user of this call.
		final Timer taskTimer = new Timer();
		getYrqlAskInfo(new DmCallback() {
			@Override
			public void onSucc(Object obj) {

				JSONArray userData=(JSONArray)obj;

				for(int i=0; i<userData.length(); i++){
					JsonUser user;
					try {
						// An entry that fails to parse is skipped.
						user = new JsonUser(userData.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					user.setRelationshipTag("2");//try to ask
					// timeLeft is in seconds, so 120 schedules the task after 120000 ms. A
					// negative value becomes 5, so an overdue entry ends 5 s later, and null
					// schedules nothing.
					Long timeLeft = user.getYrqlTimeLeft();
					if(timeLeft!=null){
						if(timeLeft<0)timeLeft=new Long(5);
						taskTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// Timer threads must not touch views, so the dialog is started on
								// the UI thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onYrqlTimeout(user);
									}
								});
							}
						}, timeLeft*1000);
					}
				}
			}
		});
	}


	public static void getYrqlInfo(String matchId, String lockFlag,final DmCallback cb){
		// lockFlag is sent only when it is non-null.
		if(lockFlag==null){
			proc("SJYRQLTASKREAD",cb,"matchId", matchId);
		}else {
			proc("SJYRQLTASKREAD", cb, "matchId", matchId, "lockFlag", lockFlag);
		}
	}	
	public static void getYrqlAskInfo(final DmCallback cb){
		dataset("SJYRQLKEEPASK&@myId="+G.getUserId(), cb);
	}

	public static void getYrqlList(final DmCallback cb, int numFrom){
		final String dsCode = "SJYRQLMSGSV2";
		String[] city=null;
		// A non-empty city must hold "province,city" so that both parts exist; for example "A,B"
		// sends province A and city B. G.getMyInfo() must be non-null here.
		if(!TextUtils.isEmpty(G.getMyInfo().getCity())){
			city =G.getMyInfo().getCity().split(",");
			datasetRaw2(dsCode, cb, "myUsrId", G.getUserId(),"mySex",""+G.getUserSex(),"numFr",""+numFrom,"province",city[0],"city",city[1]);
		}else {
			datasetRaw2(dsCode, cb, "myUsrId", G.getUserId(),"mySex",""+G.getUserSex(),"numFr",""+numFrom);
		}
	}	
	public static void publishYrqlMsg(final DmCallback cb,final String imgUrl,final String text){
		proc("SJYRQLPUBLISHV2", cb, "myId",G.getUserId(),"huanxinId",G.getHxId(),"url",imgUrl,"text",text,"userSex",G.getUserSex()+"");
	}
	/**
	 * No callback is given, so the like, pass and match results are not reported.
	 */
	public static void YrqldoLike(String msgId,String myText,String myImgUrl){
		proc("SJYRQLLIKEV2", null, "myUsrId",G.getUserId(),"myHxId",G.getHxId(),"tarMsgId",msgId,"myText",myText,"myImgUrl",myImgUrl);
	}
	
	public static void YrqlLikePass(String likeId){

		proc("SJYRQLLIKEPASS", null, "likeId", likeId);

	}
	public static void YrqldoMatch(String likeId){
		proc("SJYRQLMATCH", null, "myUsrId",G.getUserId(),"myHxId",G.getHxId(),"likeId", likeId);
	}
	public static void doDelete(String msgId,String likeId,final DmCallback cb){
		proc("SJYRQLMSGDELETE", cb, "msgId", msgId, "likeId", likeId, "myUserId", G.getUserId());
	}
	public static void doKeeqYrqlReq(final String requestTo,final String tarHxId,final DmCallback cb){
		// Without cached profile info nothing is sent and cb is never called; handledKeepYrqlReq
		// follows the same rule.
		final JsonUser myInfo = G.getMyInfo();
		if(myInfo!=null){
			proc("SJYRQLKEEPREQ",cb,"myId",G.getUserId(),"myTxUrl",myInfo.getTxImage(),"myUserName",myInfo.getUserName(),"myHxId",myInfo.getHuanXinId(),
				  "requestTo",requestTo,"tarHxId",tarHxId);
		}
	}
	public static void handledKeepYrqlReq(final String requestFrom,final String tarHxId,final String handledStatus,final DmCallback cb){
		final JsonUser myInfo = G.getMyInfo();
		if(myInfo!=null){
			proc("SJYRQLKEEPHND",cb,"myId",G.getUserId(),"myTxUrl",myInfo.getTxImage(),"myUserName",myInfo.getUserName(),
				   "requestFrom",requestFrom,"tarHxId",tarHxId,"handledStatus",handledStatus);
		}
	}

	public static void yrqlTaskFinish(String matchId,DmCallback cb){
		proc("SJYRQLFINISH",cb,"myId",G.getUserId(),"matchId",matchId);
	}
	/**
	 * The refresh happens only when the chat screen is in front and showing the sender's
	 * conversation. Any error is logged and dropped.
	 */
	public static void handledYrqlTaskFinishMsg(EMMessage message){
		try{
			String hxId = message.getFrom();
			if(Core.isChatActivityOn() && hxId.equals(G.getCurChatHxId()) ){
				((ChatActivity)Core.getActivityOn()).refreshYrqlInfoTask();
			}
		}catch(Exception e){
			Log.e(TAG,"error:"+e.getMessage());
		}
	}
	public static void doYrqlScore(String tarId,String score,String tags,String action,DmCallback cb){
		proc("SJYRQLSCORE", cb, "myId", G.getUserId(), "tarId", tarId, "score", score, "tags", tags, "action", action);
	}
	
	public static void yrqlAutoMatchAskOnRegister(final DmCallback cb){
		yrqlAutoMatch("ASK",null,null,cb);
	}	
	public static void yrqlAutoMatchRslOnRegister(final boolean agree,final DmCallback cb){
		yrqlAutoMatch("RSL",agree?"Y":"N",null,cb);
	}
	/**
	 * ASK sends no answer, while RSL sends Y or N as arg1. boxParams drops null arguments.
	 */
	private static void yrqlAutoMatch(String action, String arg1,String arg2,final DmCallback cb){
		DmApi.proc("SJAUTOMATCH", cb, "keyId",G.getUserId(),"action",action,"arg1",arg1,"arg2",arg2);
	}
	
	/**
	 * True while an end dialog is up; it is cleared by either button or when the dialog view
	 * detaches.
	 */
	private static boolean isTimeoutHandling = false;
	/**
	 * Runs on the UI thread. While another dialog is up, a Handler on the current looper retries
	 * every 4000 ms, so timeouts queue instead of stacking. With no live activity the user is
	 * dropped and not retried.
	 */
	private static void onYrqlTimeout(final JsonUser user){
		if(isTimeoutHandling){
			new Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					onYrqlTimeout(user);
				}
			}, 4000);
		}else {
			final BaseActivity activity = Core.getActivityOn();
			if(activity==null || activity.isFinishing()){
				return;
			}
			isTimeoutHandling = true;
			
			// Blur above 30 percent makes the entry scoreable; for example, 30 is not scoreable,
			// and then the text gains the keep-friend question.
			Boolean scoreable = user.getTxImageBlurPercent()<=30? false:true;
			String tmp = "你与\""+user.getUserName()+ "\"的一日情侣已经结束";
			if(!scoreable){
				tmp+="，是否申请保留好友关系？";
			}
			View cntView = YrqlScorer.getCmmCntView(activity,user,tmp,scoreable);
			// Detaching also clears the flag, so a dialog closed any other way still lets queued
			// timeouts run.
			cntView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {}
				@Override
				public void onViewDetachedFromWindow(View v) {
					isTimeoutHandling = false;
				}
			});
			activity.confirm(cntView, "申请好友", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface win, int arg1) {
					// The dialog stays open until the server accepts the request. It then closes,
					// clears the flag and submits a TIMEOUT score.
					doKeeqYrqlReq(user.getUserId(), user.getHuanXinId(), new DmCallback() {
						@Override
						public void onSucc(Object obj) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									win.dismiss();
									isTimeoutHandling = false;
									activity.toast("已发出好友申请");
									YrqlScorer.doYrqlScore(user,"TIMEOUT");
								}
							});
						}
					});
					// The analytics event is raised at once, whatever the outcome of the request.
					UAgent.raise("keepLoverRequest", "isRequest", "1");
				}

			}, "断开联系", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// The flag is cleared before the entry is deleted and the dialog is closed.
					isTimeoutHandling = false;
					YrqlActivity.deleteYrql(user, activity, "TIMEOUT", null);
					arg0.dismiss();
					UAgent.raise("keepLoverRequest","isRequest","0");
				}
			},null);
		}
	}

}
