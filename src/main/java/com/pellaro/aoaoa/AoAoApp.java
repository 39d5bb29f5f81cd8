/*
 * Application class that, at process start, stores itself in static fields, initialises the
 * HuanXin helper and the global image loader, and then registers itself with G. Account, contact
 * and logout calls all delegate to the single static hxSDKHelper. That helper is created when the
 * class loads, so it already exists before onCreate runs. Manifest metadata becomes available only
 * after setAppInfo is called; until then getAppMeta returns null.
 */
package com.pellaro.aoaoa;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.easemob.EMCallBack;
import com.pellaro.aoao.core.base.AppBase;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.hx.AoAoHXSDKHelper;
import com.pellaro.aoao.core.hx.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Map;

public class AoAoApp extends AppBase{

	public static Context applicationContext;
	private static AoAoApp instance;
	// login user name
	public final String PREF_USERNAME = "username";
	
	public static String currentUserNick = "";
	public static AoAoHXSDKHelper hxSDKHelper = new AoAoHXSDKHelper();
	
	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		instance = this;
		
		// initialize the HuanXin SDK
		hxSDKHelper.onInit(applicationContext);
		
		//初始化GlobalImageLoader
		initImageLoader();
		//初始化G
		G.setAppIns(instance);
	}

	public static AoAoApp getInstance() {
		return instance;
	}
	
	/**
	 * init image loader
	 */
	private void initImageLoader() {
		// Images are cached in memory and on disk and show a loading drawable while they load.
		// They fade in over 200 ms only when loaded from the network.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageOnLoading(com.pellaro.aoao.core.R.drawable.aoao_img_loading)
				.displayer(new FadeInBitmapDisplayer(200,true,false,false))
				.build();
		
		
		// ImageLoader must be initialised once with this configuration before any display call,
		// and the options above become the default for every load.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this
				.getApplicationContext())
				.defaultDisplayImageOptions(options)
				.build();
		
		
		
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	
	public Map<String, User> getContactList() {
		return hxSDKHelper.getContactList();
	}

	public void setContactList(Map<String, User> contactList) {
		hxSDKHelper.setContactList(contactList);
	}

	@Override
	public String getUserName() {
		return hxSDKHelper.getHXId();
	}
	
	public String getPassword() {
		return hxSDKHelper.getPassword();
	}
	
	@Override
	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}

	@Override
	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}
	
	@Override
	public void logout(EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}
	
	private ApplicationInfo appInfo;
	
	@Override
	public void setAppInfo(ApplicationInfo appInfo) {
		this.appInfo = appInfo;		
	}
	
	@Override
	public Class<?> getEntryClass() {
		return EntryActivity.class;
	}
	

	

	@Override
	public String getAppMeta(String key) {
		if(appInfo == null){
			return null;
		}
		// Returns null when the metadata bundle or the key is absent. Any other value, for example
		// an integer, is returned in its toString() form.
		Object value = appInfo.metaData == null ? null : appInfo.metaData.get(key);
		return value == null ? null : value.toString();
	}
	
	
}
