/*
 * Dispatches incoming chat messages and sends outgoing text, sticker, game-invite, image, voice
 * and command messages through the chat SDK. Incoming foreground messages are handled on the UI
 * thread: ones from "hxaoao" become a toast, text messages whose extendType is "cmd" are removed
 * from their conversation and routed by their action attribute, and others move the sender's
 * button and notify the chat screen. Command-type messages arriving by intent go through the same
 * action dispatch. User-facing sends first pass beforeSendToUser, let the caller decorate the
 * message through onBoxMsg, add it to the conversation, and report through onSendMsgSucc or
 * onSendMsgError. The ackWatings map links the success path to the "ack" command: an entry left
 * unacknowledged for 10 seconds is reported by a timer.
 */
package com.pellaro.aoao.core.contrler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.activity.YrqlActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.UAgent;
import com.pellaro.aoao.core.element.UserBtn;
import com.pellaro.aoao.core.json.JsonLoginRsl;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.myapi.UserApi;
import com.pellaro.aoao.core.myapi.YrqlApi;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @describe 消息统一处理
 */
public class HxMsgHandler {
	private static final String TAG = "DM_HxMsgHandler";
	
	/**
	 * One limiter shared by every send, so the rate counts messages to all targets together.
	 */
	private static MsgTimeContrler timeContrler = new MsgTimeContrler();
	
	public static void HandleFrontMsg(final String from, final EMMessage message){
		final BaseActivity activity = Core.getActivityOn();
		// Runs on the UI thread because every branch toasts or touches UI state.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if("hxaoao".equals(from)){
					if(message.getType() == EMMessage.Type.TXT){
						TextMessageBody txtBody = (TextMessageBody)message.getBody();
						if(txtBody != null){
							activity.toast("恋爱君：" + txtBody.getMessage());
						
						}
					}
				}else{
					if(isCmdByText(message)){
						String action = null;
						// A missing attribute throws, so action stays null and the message is
						// still removed but not dispatched.
						try {action = message.getStringAttribute("action");} catch (Exception e) {}
						EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
						// Removed so the command-carrying text is never shown as a chat line.
						conversation.removeMessage(message.getMsgId());
						if(action != null){handleCmdMsg(action,message);}
					}else{
						MainActivity.usrBtnAdapter.popUser(from);
						ChatActivity.onNewMsg(from);
					}
				}
			}
		});
	}
	public static boolean isCmdByText(EMMessage message){
		boolean gotAction = false;
		try {gotAction = "cmd".equals(message.getStringAttribute("extendType"));} catch (Exception e) {}
		return gotAction;
	}
	
	/**
	 * Maps a target uid to a preview of the last message sent to it and still awaiting an ack; a
	 * second send to the same uid overwrites the earlier entry, so an earlier timer may find the
	 * newer text.
	 */
	private static Map<String,String> ackWatings = Collections.synchronizedMap(new HashMap<String, String>());
	public static BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			EMMessage message = intent.getParcelableExtra("message");
			Log.v(TAG,"回调消息：" + message.toString());
		}
	};
	public static void handleCmdMsg(final String action,final EMMessage message){
		if("yrql_like".equals(action)){
			UserBtn userBtn = UsrBtnAdapter.getUserBtn("btnYrql");
			if(userBtn != null){userBtn.showYrqlLoveTick();}
			// The flag keeps the like for display later when the lover screen is not on top.
			if(!Core.isYrqlActivityOn()){UserBtn.hasYrqlLikeMe = true;}
		}else if("ack".equals(action)){
			try {
				String uid = message.getStringAttribute("uid");
				ackWatings.remove(uid);
			} catch (Exception e) {}
		}else if("yrql_match".equals(action)){
			try {
				
				YrqlActivity.handledYrqlMatchMsg(message);
			} catch (Exception e) {}
		}else if(action.startsWith("friend_change")){
			if(Core.mainActivity != null){Core.mainActivity.handleFriendChange(message,action);} 
		}else if("yrql_task_finish".equals(action)){
			YrqlApi.handledYrqlTaskFinishMsg(message);
		}else if("msg_disable_as_too_much".equals(action)){
			try {
				String msg = message.getStringAttribute("fromUser") + "消息很多哦，Ta已被禁言10秒钟，觉得骚扰可删除好友";
				Core.toastTry(msg);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}else if("app_unread_msg_count".equals(action)){
			SysCmdMsgHandler.onSysAppMsgCount(message);
		}else if("sys_cmd_message".equals(action)){
			SysCmdMsgHandler.onSysCmdMessage(message);
		}
	}
	public static String getExtString(EMMessage message,String name){
		String txt = null;
		try {
			txt = message.getStringAttribute(name);
		} catch (Exception e) {
		}
		return txt;
	}
	/**
	 * Entry for CMD-type messages: the action comes from the command body rather than an
	 * attribute, then the same dispatch applies.
	 */
	public static void handleCmdMsg(Context context, Intent intent){
		EMMessage message = intent.getParcelableExtra("message");
		CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
        final String action = cmdMsgBody.action;//获取自定义action
        Log.v(TAG, "透传消息：" + message.toString() + ",action" + action);
        handleCmdMsg(action, message);
	}
	
	//=================SEND-SECTION=============
	private static boolean beforeSendToUser(OnSendMessage onSend){
		boolean canSend = false;
		if(G.lockChatHint != null){
			Core.alertTry(G.lockChatHint);
			
		}else if(EMChatManager.getInstance().isConnected() && EMChat.getInstance().isLoggedIn()){
			String alert = timeContrler.sendAble();
			if(alert != null){
				Core.toastTry(alert);
				if(onSend != null){onSend.onE(null);}
			}else{
				canSend = true;
			}
		}else{
			Core.toastTry("发送消息失败，没连上聊天服务器，请重新登录");
			if(onSend != null){onSend.onE(null);}
		}
		return canSend;
	}
	private static void onSendMsgError(int code, String error, OnSendMessage cb, JsonUser tarUsr, EMMessage message){
		Log.e(TAG,"send msg Error:" + code + "," + error);
		// A caller callback replaces the default failure toast.
		if(cb != null){cb.onE(error);}else{Core.toastTry("发送消息失败:" + error);}
		try {UAgent.raise("sendMsgFail");ChatActivity.onMessageCountChange(false);} catch (Exception e) {}
	}
	private static void onSendMsgSucc(OnSendMessage cb, final JsonUser tarUsr,EMMessage message){//消息类型有：TEXT,VOICE,PHOTOMSG
		String msgType = "TEXT";
		switch (message.getType()) {
		case IMAGE:msgType="PHOTOMSG";break;
		case VOICE:msgType="VOICE";break;
		default:break;
		}
		// When getWxNotify returns "Y", a preview is stored: "[IMG]", "[VOICE]" or the text body.
		if("Y".equals(tarUsr.getWxNotify())){
			final String uid = tarUsr.getUid();
			String tmp = "消息";
			switch (message.getType()) {
			case IMAGE:tmp = "[IMG]";break;
			case VOICE:tmp = "[VOICE]";break;
			case TXT:tmp = ((TextMessageBody)message.getBody()).getMessage();break;
			default:break;
			}
			ackWatings.put(uid, tmp);
			// After 10 seconds, if no ack removed the entry, the stored text goes to
			// UserApi.onNoAck and the entry is cleared.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					String txt = ackWatings.get(uid);
					if(txt != null){UserApi.onNoAck(uid, txt);ackWatings.remove(uid);}
					this.cancel();
				}
			}, 10*1000);
		}
		
		UAgent.raiseOnSendMsg(msgType);
		if(tarUsr.isYrql()){
			UAgent.raiseOnSendToLover(msgType);
		}else if("guideaoao".equals(tarUsr.getHuanXinId())){
			UAgent.raiseOnSendToAoao(msgType);
			String diaNum = null;
			String msgPost = null;
			if("TEXT".equals(msgType)){
				String msg = ((TextMessageBody)message.getBody()).getMessage();
				if(msg != null){
					// The first key whose phrase list has a substring of the message wins, and the
					// order depends on map iteration; e.g. if a key's list holds "pay", then "how
					// to pay" sets diaNum to that key and msgPost to the message.
					for(Map.Entry<String,String[]> enter : JsonLoginRsl.getAutoReplyKeyMap().entrySet()){
						String[] strs = enter.getValue();
						for(String str : strs){
							Log.e(TAG,"str:" + str + ",msg:" + msg);
							if(msg.indexOf(str) >= 0){
								diaNum = enter.getKey();
								msgPost = msg;
								Log.e(TAG,",key:" + diaNum);
								break;
							}
						}
						if(diaNum != null){break;}
					}
				}
			}
			// Without a keyword match, a persisted counter gives "1001" on the first ask, "1002"
			// on the second and "N" afterwards; msgPost stays null here.
			if(diaNum == null){
				String times = Core.getAttr2("sysHelperAskTimes");
				if(TextUtils.isEmpty(times) || "0".equals(times)){
					diaNum = "1001";
					Core.setAttr2("sysHelperAskTimes", "1");
				}else if("1".equals(times)){
					diaNum = "1002";
					Core.setAttr2("sysHelperAskTimes", "2");
				}else{
					diaNum = "N";
				}
			}
			final String dNum = diaNum;
			final String msgpost = msgPost;
			Core.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {UserApi.askSysHelper(dNum,msgpost);}
			});
		}else{
			Core.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.usrBtnAdapter.popUser(tarUsr.getHuanXinId());
				}
			});
		}
		// Plays the send-completed sound after every successful send.
		MainActivity.voice(MainActivity.myVoice.sendCompletedVoice);
		try {ChatActivity.onMessageCountChange(false);} catch (Exception e) {}
		if(cb != null){cb.onS(message);}
	}
	
	public static void sendTextMessage(JsonUser tarUsr,String txt, OnSendMessage onSend){
		if(beforeSendToUser(onSend)){
			// The blank check comes after beforeSendToUser, so a blank attempt still counts
			// against the limiter, and it does not call onE.
			if(txt == null || TextUtils.isEmpty(txt.trim())){
				Core.toastTry("不能发送空白信息");
			}else{
				EMConversation conversation = EMChatManager.getInstance().getConversation(tarUsr.getHuanXinId());
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		        TextMessageBody txtBody = new TextMessageBody(txt);
		        message.addBody(txtBody);
		        message.setReceipt(tarUsr.getHuanXinId());
		        // onBoxMsg runs before addMessage and sendMessage, so attributes the caller sets
		        // are stored locally and sent.
		        if(onSend != null){onSend.onBoxMsg(message);}
		        conversation.addMessage(message);
		        ChatActivity.onMessageCountChange(true);
		        final OnSendMessage onS = onSend;
		        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
					@Override
					public void onSuccess() {onSendMsgSucc(onS,tarUsr,message);	}
					@Override
					public void onProgress(int arg0, String arg1) {}
					@Override
					public void onError(int arg0, String arg1) {onSendMsgError(arg0, arg1,onS,tarUsr,message);}
				});
			}
		}
		
	}
	public static void sendGameInvite(JsonUser tarUsr,final String gameName,final String url){
		// The callbacks are empty, so failures fall back to the handler's own toast only when the
		// callback is null; here they are silently ignored.
		sendTextMessage(tarUsr, "敢跟我挑战一局'"+gameName+"'吗！(点击此消息，进入游戏)", new OnSendMessage() {
			@Override public void onS(Object result) {}
			@Override public void onE(Object error) {}
			@Override
			public void onBoxMsg(EMMessage message) {
				message.setAttribute("extendType", "gameInvite");
		        message.setAttribute("gameUrl",url);
			}
		});
	}
	public static void sendStickerMessage(JsonUser tarUsr,final String stickerName,final String stickerCode){
		sendTextMessage(tarUsr, "[表情]",new OnSendMessage() {
			@Override	public void onS(Object result) {}
			@Override	public void onE(Object error) {}
			@Override
			public void onBoxMsg(EMMessage message) {
				message.setAttribute("extendType", "sticker");
				message.setAttribute("stickerName", stickerName);
				message.setAttribute("stickerCode", stickerCode);
			}
		});
	}
	public static void sendImageMessage(JsonUser tarUsr,final File file,final String txt,OnSendMessage onSend){
		if(beforeSendToUser(onSend)){
			EMConversation conversation = EMChatManager.getInstance().getConversation(tarUsr.getHuanXinId());
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
			ImageMessageBody body = new ImageMessageBody(file);
	        message.addBody(body);
	        message.setReceipt(tarUsr.getHuanXinId());
	        message.setAttribute("text", txt);
	        if(onSend != null){onSend.onBoxMsg(message);}
	        // Only this path null-checks the conversation; the count change happens only if it was
	        // added.
	        if(conversation != null){conversation.addMessage(message);ChatActivity.onMessageCountChange(true);}
	        final OnSendMessage onS = onSend;
	        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
				@Override public void onSuccess() {onSendMsgSucc(onS,tarUsr,message);}
				@Override public void onProgress(int arg0, String arg1) {file.deleteOnExit();}
				@Override public void onError(int arg0, String arg1) {onSendMsgError(arg0, arg1,onS,tarUsr,message);}
			});
		}
	}
	/**
	 * Uploads an image by sending it to "hxaoao" and hands back the remote URL from the sent body;
	 * a failure or block gives callback.onError(null).
	 */
	public static void getTmpImage(final File file,final DmCallback callback){
		JsonUser tarUsr = new JsonUser();
		tarUsr.setHuanXinId("hxaoao");
		sendImageMessage(tarUsr, file, "", new OnSendMessage() {
			@Override public void onS(Object result) {EMMessage message = (EMMessage)result;ImageMessageBody body = (ImageMessageBody)message.getBody();callback.onSucc(body.getRemoteUrl());}
			@Override public void onE(Object error) {callback.onError(null);}
			@Override public void onBoxMsg(EMMessage message) {}
		});
	}
	public static void sendVoiceMessage(final JsonUser tarUsr,String voiceFilePath,String voiceFileName,String time,boolean isResend,OnSendMessage onSend){
		if(beforeSendToUser(onSend)){
			final File file = new File(voiceFilePath);
			// A missing file ends the call with no callback.
			if(file.exists()){
				try{
					final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
					message.setReceipt(tarUsr.getHuanXinId());
					// A non-numeric time throws NumberFormatException, caught below, so nothing is
					// sent and onSend is not told.
					int len = Integer.parseInt(time);
					VoiceMessageBody body = new VoiceMessageBody(new File(voiceFilePath), len);
					message.addBody(body);
					if(onSend != null){onSend.onBoxMsg(message);}
					EMConversation conversation = EMChatManager.getInstance().getConversation(tarUsr.getHuanXinId());
					conversation.addMessage(message);
					final OnSendMessage onS = onSend;
					ChatActivity.onMessageCountChange(true);
					EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
						@Override public void onSuccess() {onSendMsgSucc(onS,tarUsr,message);}
						@Override public void onProgress(int arg0, String arg1) {file.deleteOnExit();}
						@Override public void onError(int arg0, String arg1) {onSendMsgError(arg0, arg1,onS,tarUsr,message);}
					});
				}catch (Exception e) {e.printStackTrace();}
				
			}
		}
	}
	
	/**
	 * attrsMap holds alternating key and value; e.g. ("uid","42","type","x") sets uid=42 and
	 * type=x, and an odd count throws on the last key. No limiter or connection check applies
	 * here.
	 */
	public static void sendCmdMessage(String tarHxId,String cmd,final DmCallback cb,String ...attrsMap){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		CmdMessageBody cmdBody = new CmdMessageBody(cmd);
		cmdMsg.setReceipt(tarHxId);
		for(int i = 0 ; i < attrsMap.length; i+=2){
			cmdMsg.setAttribute(attrsMap[i], attrsMap[i+1]);
		}
		cmdMsg.addBody(cmdBody);
		EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {
			@Override public void onSuccess() {if(cb != null){cb.onSucc(null);}}
			@Override public void onProgress(int arg0, String arg1) {}
			@Override public void onError(int arg0, String arg1) {
				Log.e(TAG,"SendCmdError:" + arg1);
				if(cb != null){cb.onError(arg1);}
			}
		});
	}
	/**
	 * onBoxMsg gets the message before it is queued; onS gets the sent EMMessage; onE gets the SDK
	 * error text, or null when sending was blocked.
	 */
	public static interface OnSendMessage {
		void onBoxMsg(EMMessage boxMessage);
		void onS(Object result);
		void onE(Object error);
	}

}
