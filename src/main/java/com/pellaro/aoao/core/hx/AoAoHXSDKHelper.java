/*
 * Holds the chat login id, password and contact map in memory, and sets up the chat SDK with one
 * new-message listener. onInit must run once with the application context before messages can be
 * handled. logout signs out, clears the stored state and reports success to the callback straight
 * away.
 */
package com.pellaro.aoao.core.hx;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.contrler.HxMsgHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 环信SDK的初始化、登录信息和新消息的接收
 */
public class AoAoHXSDKHelper {

	private Map<String, User> contactList = new HashMap<String, User>();
	private String hxId;
	private String password;

	/**
	 * 初始化环信SDK，并注册新消息监听：新消息交给HxMsgHandler（CMD消息由Core.cmdMessageReceiver接收）
	 */
	public void onInit(Context appContext) {
		EMChat.getInstance().init(appContext);
		EMChatManager.getInstance().registerEventListener(new EMEventListener() {
			@Override
			public void onEvent(EMMessage message) {
				// Without a page on screen the message only waits in its conversation.
				if (Core.getActivityOn() == null) {
					return;
				}
				// Sound and vibration play only while the main activity exists and the message is
				// not a command carried as text. The handler still gets every message while some
				// page is on screen.
				if (Core.mainActivity != null && !HxMsgHandler.isCmdByText(message)) {
					MainActivity.voice(MainActivity.myVoice.rcvVoice);
					MainActivity.Vibrate();
				}
				HxMsgHandler.HandleFrontMsg(message.getFrom(), message);
			}
		});
	}

	public Map<String, User> getContactList() {
		return contactList;
	}

	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}

	public String getHXId() {
		return hxId;
	}

	public void setHXId(String hxId) {
		this.hxId = hxId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void logout(EMCallBack cb) {
		EMChatManager.getInstance().logout();
		hxId = null;
		password = null;
		// The map is cleared in place, so callers holding it see it empty.
		contactList.clear();
		if (cb != null) {
			// onSuccess is called at once, right after the SDK logout call returns.
			cb.onSuccess();
		}
	}
}
