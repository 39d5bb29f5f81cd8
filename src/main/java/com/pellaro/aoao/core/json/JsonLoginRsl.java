package com.pellaro.aoao.core.json;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.pellaro.aoao.core.base.Attrs;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.utils.ImageUtil;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The row SJUSRLOGINV2 answers: my own user plus the login flags. Keys besides the JsonUser ones:
 * loginSuccs, pwd (chat password), isMeBeDeleted, isVersionAllow (a missing one allows),
 * yrqlMsgUrl / yrqlMsgText (my own yrql card) and autoReplyKeywords. The flags and the card are
 * static: there is one login at a time.
 */
public class JsonLoginRsl extends JsonUser {
	private static final String TAG = "DM_JsonLoginRsl";

	/** My avatar bitmap, loaded from my txImage at each login; null until it has loaded. */
	public static Bitmap myTxBitmap;
	public static String yrqlMsgUrl;
	public static String yrqlMsgText;
	public static boolean isMeBeDeleted;
	public static boolean isVersionAllow = true;
	/** Helper keywords per dialog number, as the JSON object {"1003":["kw1","kw2"],...}. */
	public static String autoReplyKeywords;

	// No initialisers: they would run after BaseJson has filled the fields.
	protected String pwd;
	public boolean loginSuccs;

	public JsonLoginRsl(JSONObject loginResult) {
		super(loginResult);
		if (loginResult != null) {
			isMeBeDeleted = loginResult.optBoolean("isMeBeDeleted", false);
			isVersionAllow = loginResult.optBoolean("isVersionAllow", true);
			yrqlMsgUrl = opt(loginResult, "yrqlMsgUrl");
			yrqlMsgText = opt(loginResult, "yrqlMsgText");
			autoReplyKeywords = opt(loginResult, "autoReplyKeywords");
			ImageUtil.loadBitmapImage(getTxImage(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					myTxBitmap = loadedImage;
				}
			});
		}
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
		if (TextUtils.isEmpty(autoReplyKeywords)) {
			return map;
		}
		try {
			JSONObject obj = new JSONObject(autoReplyKeywords);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray arr = obj.getJSONArray(key);
				String[] words = new String[arr.length()];
				for (int i = 0; i < words.length; i++) {
					words[i] = arr.getString(i);
				}
				map.put(key, words);
			}
		} catch (Exception e) {
			Log.e(TAG, "autoReplyKeywords:" + autoReplyKeywords);
		}
		return map;
	}
}
