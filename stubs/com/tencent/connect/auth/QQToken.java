// Stand-in for the Tencent QQ SDK's QQToken: the signed-in user's openid and access token.
package com.tencent.connect.auth;

public class QQToken {
	public String openId, accessToken;
}
