// Stand-in for the EaseMob chat SDK's EMChat: starts the chat client for an application.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();
	private boolean appInited;

	public static EMChat getInstance() {
		return instance;
	}

	/** Starts afresh for this application: drops any earlier session, poller and listeners. */
	public void init(Context appContext) {
		appInited = false;
		EMChatManager.getInstance().init(appContext);
	}

	boolean isAppInited() {
		return appInited;
	}

	public void setAppInited() {
		appInited = true;
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().getCurrentUser() != null;
	}
}
