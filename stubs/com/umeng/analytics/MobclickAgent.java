// Stand-in for Umeng's analytics MobclickAgent, a plain one: it writes each call to the log (tag
// MobclickAgent).
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void openActivityDurationTrack(boolean on) {
		Log.d(TAG, "activity duration track " + on);
	}

	public static void onResume(Context c) {
		Log.d(TAG, "resume " + c.getClass().getSimpleName());
	}

	public static void onPause(Context c) {
		Log.d(TAG, "pause " + c.getClass().getSimpleName());
	}

	public static void onPageStart(String page) {
		Log.d(TAG, "page start " + page);
	}

	public static void onPageEnd(String page) {
		Log.d(TAG, "page end " + page);
	}

	public static void onEvent(Context c, String event) {
		Log.i(TAG, "event " + event);
	}

	public static void onEvent(Context c, String event, Map<String, String> attrs) {
		Log.i(TAG, "event " + event + " " + attrs);
	}
}
