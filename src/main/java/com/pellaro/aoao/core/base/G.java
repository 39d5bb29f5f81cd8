/*
 * Process-wide static state: the running AppBase, the logged-in user's login result, the id of the
 * current chat and other shared values. The user getters read myInfo and, while it is unset, log
 * an error and return null, or 0 for sex, instead of throwing.
 */
package com.pellaro.aoao.core.base;

import android.util.Log;

import com.pellaro.aoao.core.json.JsonLoginRsl;

public class G {
	private static final String TAG = "DM_G";
	private static JsonLoginRsl myInfo = null;
	private static String curChatHxId = null;
	public static Class<?> introduceCls;
	private static AppBase appIns = null;
	
	public static String lockChatHint = null;

	public static AppBase getAppIns() {
		return appIns;
	}

	public static void setAppIns(AppBase ins) {
		appIns = ins;
	}

	public static JsonLoginRsl getMyInfo() {
		return myInfo;
	}

	/**
	 * A null argument is logged and ignored, so the earlier info stays; myInfo cannot be cleared
	 * through this method.
	 */
	public static void setMyInfo(JsonLoginRsl userInfo) {
		if (userInfo == null) {
			Log.e(TAG, "setMyInfo null");
		} else {
			myInfo = userInfo;
		}
	}

	public static void setCurChatHxId(String hxId) {
		G.curChatHxId = hxId;
	}

	public static String getCurChatHxId() {
		return curChatHxId;
	}

	public static String getUserId() {
		if (myInfo == null) {
			Log.e(TAG, "getUserId null");
			return null;
		}
		return myInfo.getUserId();
	}

	/**
	 * Core.login2HX uses this as the chat user name and skips the SDK login when it is null or
	 * empty.
	 */
	public static String getHxId() {
		if (myInfo == null) {
			Log.e(TAG, "getHxId null");
			return null;
		}
		return myInfo.getHuanXinId();
	}

	public static int getUserSex() {
		if (myInfo == null) {
			Log.e(TAG, "getUserSex null");
			return 0;
		}
		return myInfo.getUserSex();
	}

	public static String getUserName() {
		if (myInfo == null) {
			Log.e(TAG, "getUserName null");
			return null;
		}
		return myInfo.getUserName();
	}
}
