// Stand-in for the Tencent QQ SDK's Tencent (QQ sign-in), a plain one: login completes at once
// (on the main thread) with a fresh openid and access token.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private final QQToken token = new QQToken();

	public static Tencent createInstance(String appId, Context c) {
		return new Tencent();
	}

	/** Sign-in answers come straight to the listener here, so there is no activity result to read. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener l) {
		return false;
	}

	public boolean isSessionValid() {
		return token.accessToken != null;
	}

	public int login(Activity a, String scope, final IUiListener l) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					l.onComplete(new JSONObject().put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase())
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
