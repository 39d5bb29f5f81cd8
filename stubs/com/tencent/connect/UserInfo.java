// Stand-in for the Tencent QQ SDK's UserInfo, a plain one: answers (on the main thread) a nickname
// made from the openid and a gender.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context c, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener l) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (token.openId == null || token.accessToken == null) {
					UiError e = new UiError();
					e.errorCode = 100016;
					e.errorMessage = "access token invalid";
					l.onError(e);
					return;
				}
				try {
					l.onComplete(new JSONObject().put("ret", 0).put("nickname", "QQ" + token.openId.substring(0, 6))
							.put("gender", (token.openId.hashCode() & 1) == 0 ? "男" : "女"));
				} catch (Exception e) {
					l.onCancel();
				}
			}
		});
	}
}
