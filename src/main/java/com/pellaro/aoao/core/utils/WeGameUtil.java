/*
 * Supplies one lazily built GameActivity.weGameInterface whose methods read the current user's
 * sex, name, avatar and id from G, return a fixed app id, and pass game invites on to the chat
 * screen.
 */
package com.pellaro.aoao.core.utils;

import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.GameActivity;
import com.pellaro.aoao.core.base.G;

/**
 * 微游回调
 * */
public class WeGameUtil {

	private static GameActivity.weGameInterface iface ;
	
	public static GameActivity.weGameInterface getIface(){
		if(iface == null){
			// Built on the first call and returned unchanged afterwards. Each getter reads G when
			// it is called, so the values reflect the current user.
			iface = new GameActivity.weGameInterface() {
				
				@Override
				public String getUserSex() {
					return G.getUserSex()+"";
				}
				
				@Override
				public String getUserName() {
					return G.getUserName();
				}
				
				@Override
				public String getUserImage() {
					return G.getMyInfo().getTxImage();
				}
				
				@Override
				public String getUserId() {
					return G.getUserId();
				}
				
				@Override
				public String getAppId() {
					return "1";
				}

				@Override
				public void onInvite(String gameName, String url) {
					// Relies on the static ChatActivity.chatActivity being set when an invite
					// arrives.
					ChatActivity.chatActivity.doGameInvite(gameName,url);
				}
			};			
		}
		return iface;
	}
	
}
