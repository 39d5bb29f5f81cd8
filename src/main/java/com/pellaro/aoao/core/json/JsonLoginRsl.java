package com.pellaro.aoao.core.json;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.pellaro.aoao.core.base.Attrs;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The row SJUSRLOGINV2 answers: my own user plus the login flags. Keys besides the JsonUser ones:
 * success ("Y"/"N") or loginSuccs, pwd (chat password), isMeBeDeleted, isVersionAllow (flags as
 * true/false or "Y"/"N"; a missing isVersionAllow allows), yrqlMsgUrl / yrqlMsgText (my own yrql
 * card) and autoReplyKeywords. The flags and the card are static: there is one login at a time.
 */
public class JsonLoginRsl extends JsonUser {
	private static final String TAG = "DM_JsonLoginRsl";

	/** My avatar bitmap; nothing loads it, so it may stay null. */
	public static Bitmap myTxBitmap;
	public static String yrqlMsgUrl;
	public static String yrqlMsgText;
	public static boolean isMeBeDeleted;
	public static boolean isVersionAllow = true;
	/**
	 * Helper keywords per dialog number, either a JSON object {"1003":"kw1,kw2"} (or with arrays as
	 * values) or the text "1003:kw1,kw2;1004:kw3".
	 */
	public static String autoReplyKeywords;

	// No initialisers: they would run after BaseJson has filled the fields.
	protected String pwd;
	public boolean loginSuccs;

	public JsonLoginRsl(JSONObject loginResult) {
		super(loginResult);
		if (loginResult != null) {
			loginSuccs = flag(loginResult, "loginSuccs", "Y".equals(loginResult.optString("success")));
			isMeBeDeleted = flag(loginResult, "isMeBeDeleted", false);
			isVersionAllow = flag(loginResult, "isVersionAllow", true);
			yrqlMsgUrl = opt(loginResult, "yrqlMsgUrl");
			yrqlMsgText = opt(loginResult, "yrqlMsgText");
			autoReplyKeywords = opt(loginResult, "autoReplyKeywords");
		}
	}

	/** true/"Y"/"true"/"1" or false/"N"/"false"/"0"; anything else gives def. */
	private static boolean flag(JSONObject obj, String key, boolean def) {
		String s = obj.isNull(key) ? "" : obj.optString(key);
		if ("Y".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s)) {
			return true;
		}
		if ("N".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || "0".equals(s)) {
			return false;
		}
		return def;
	}

	private static String opt(JSONObject obj, String key) {
		return obj.isNull(key) ? null : obj.optString(key);
	}

	public String getPwd() {
		return pwd;
	}

	/**
	 * Rebuilds my info from the login row saved under Attrs.SYS_MY_LOGIN_INFO. False when nothing
	 * usable is saved.
	 */
	public static boolean initFromSysAttrs(Activity a) {
		String str = Core.getAttr(a, Attrs.SYS_MY_LOGIN_INFO);
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		try {
			JsonLoginRsl rsl = new JsonLoginRsl(new JSONObject(str));
			if (rsl.getUserId() == null) {
				return false;
			}
			G.setMyInfo(rsl);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "initFromSysAttrs:" + e.getMessage());
			return false;
		}
	}

	/** Dialog number to its keywords, parsed from autoReplyKeywords; empty when there are none. */
	public static Map<String, String[]> getAutoReplyKeyMap() {
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		String str = autoReplyKeywords == null ? "" : autoReplyKeywords.trim();
		try {
			if (str.startsWith("{")) {
				JSONObject obj = new JSONObject(str);
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONArray arr = obj.optJSONArray(key);
					if (arr != null) {
						String[] words = new String[arr.length()];
						for (int i = 0; i < words.length; i++) {
							words[i] = arr.optString(i);
						}
						put(map, key, words);
					} else {
						put(map, key, obj.optString(key).split(","));
					}
				}
			} else {
				for (String item : str.split(";")) {
					int i = item.indexOf(":");
					if (i > 0) {
						put(map, item.substring(0, i), item.substring(i + 1).split(","));
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "autoReplyKeywords:" + str);
		}
		return map;
	}

	/** Blank keywords are dropped, since every message contains "". */
	private static void put(Map<String, String[]> map, String key, String[] words) {
		List<String> list = new ArrayList<String>();
		for (String w : words) {
			if (w != null && w.trim().length() > 0) {
				list.add(w.trim());
			}
		}
		if (list.size() > 0) {
			map.put(key.trim(), list.toArray(new String[list.size()]));
		}
	}
}
