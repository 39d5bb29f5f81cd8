// Stand-in for the Tencent QQ SDK's Tencent (QQ sign-in), a plain one: login completes at once
// (on the main thread) with the device's QQ openid (made once, then kept) and a fresh access token.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private final QQToken token = new QQToken();
	private SharedPreferences device;

	public static Tencent createInstance(String appId, Context c) {
		Tencent t = new Tencent();
		t.device = c.getSharedPreferences("qq_account", Context.MODE_PRIVATE);
		return t;
	}

	/** Sign-in answers come straight to the listener here, so there is no activity result to read. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener l) {
		return false;
	}

	public boolean isSessionValid() {
		return token.accessToken != null;
	}

	public int login(Activity a, String scope, final IUiListener l) {
		if (!device.contains("openid")) {
			device.edit().putString("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase()).commit();
		}
		final String openId = device.getString("openid", null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					l.onComplete(new JSONObject().put("openid", openId)
							.put("access_token", UUID.randomUUID().toString().replace("-", ""))
							.put("expires_in", "7776000"));
				} catch (Exception e) {
					l.onCancel();
				}
			}
		});
		return 0;
	}

	public void setOpenId(String openId) {
		token.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.accessToken = accessToken;
	}

	public QQToken getQQToken() {
		return token;
	}

	public String getOpenId() {
		return token.openId;
	}
}
