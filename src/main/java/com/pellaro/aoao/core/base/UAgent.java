/*
 * Wraps the Umeng MobclickAgent analytics API. Lifecycle and page calls are logged and forwarded,
 * and events are sent with optional string attributes. Overloads without a Context report against
 * Core.mainActivity.
 */
package com.pellaro.aoao.core.base;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UAgent {
	private static final String TAG = "DM_UAgent";

	public static void Start(Context context) {
		// Turns off automatic activity duration tracking, so page timing comes only from
		// onPageStart and onPageEnd.
		MobclickAgent.openActivityDurationTrack(false);
	}

	public static void onResume(Context context) {
		Log.v(TAG, "onResume");
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		Log.v(TAG, "onPause");
		MobclickAgent.onPause(context);
	}

	public static void onPageStart(String tag) {
		Log.v(TAG, "onPageStart:" + tag);
		MobclickAgent.onPageStart(tag);
	}

	public static void onPageEnd(String tag) {
		Log.v(TAG, "onPageEnd:" + tag);
		MobclickAgent.onPageEnd(tag);
	}

	public static void raise(String eventCode) {
		MobclickAgent.onEvent(Core.mainActivity, eventCode);
	}

	public static void raise(Context context, String eventCode) {
		MobclickAgent.onEvent(context, eventCode);
	}

	/**
	 * attrs must come in name/value pairs, so its length must be even; for example
	 * ("loginHxError", "eMsg", "timeout10s") sends {eMsg=timeout10s}, and a repeated name keeps
	 * its later value.
	 */
	public static void raise(String eventCode, String... attrs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < attrs.length; i = i + 2) {
			String name = attrs[i];
			String val = attrs[i + 1];
			map.put(name, val);
		}
		MobclickAgent.onEvent(Core.mainActivity, eventCode, map);
	}

	/**
	 * Same pairing rule as the overload above, but reported against the given context.
	 */
	public static void raise(Context context, String eventCode,
			String... attrs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < attrs.length; i = i + 2) {
			String name = attrs[i];
			String val = attrs[i + 1];
			map.put(name, val);
		}
		MobclickAgent.onEvent(context, eventCode, map);
	}

	/**
	 * This and the next two methods each send one fixed event name with msgType as the only
	 * attribute.
	 */
	public static void raiseOnSendMsg(String msgType) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("msgType", msgType);
		MobclickAgent.onEvent(Core.mainActivity, "sendMsg", map);
	}

	public static void raiseOnSendToAoao(String msgType) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("msgType", msgType);
		MobclickAgent.onEvent(Core.mainActivity, "sendToAoao", map);
	}

	public static void raiseOnSendToLover(String msgType) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("msgType", msgType);
		MobclickAgent.onEvent(Core.mainActivity, "sendToLover", map);
	}

}
