/*
 * Splash screen that, every time it resumes, initialises GValue, hands the app's manifest metadata
 * to the application through G, registers IntroduceActivity as the guide screen, and checks for an
 * update. When the update check reports success, it logs straight in with the stored phone number
 * and password if both exist. Otherwise it opens EntryActivity after a short delay.
 */
package com.pellaro.aoaoa;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.utils.UpdateManager;

public class SplashActivity extends BaseActivity {
	
	/**
	 * Resource ids for the guide pages in display order. IntroduceActivity reads this array for
	 * its pages and dots, so its length sets the page count.
	 */
	public static int[] introduceIds = new int[]{
		R.drawable.introduce_0,
		R.drawable.introduce_1,
		R.drawable.introduce_2,
		R.drawable.introduce_3,
		R.drawable.introduce_4
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//初始化 GValue
		GValue.init(this);
		
		
		//初始化ApplicationInfo
		ApplicationInfo appInfo;
		try {
			appInfo = getPackageManager()
			.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			
			// If the package lookup fails, the exception is only printed and no metadata is
			// stored, so getAppMeta keeps returning null.
			G.getAppIns().setAppInfo(appInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		G.introduceCls = IntroduceActivity.class;
		
		//检测版本更新
		UpdateManager um = new UpdateManager(this);
		um.checkUpdate(
			new DmCallback() {
				@Override
				public void onSucc(Object obj) {
					
					mask("");
					
					//检测缓存中是否有用户信息
					String userPhone = Core.getAttr(SplashActivity.this,"userPhone");//用户手机号
					String pwd = Core.getAttr(SplashActivity.this,"userPassword");// 用户密码
					
					// Both stored values must be non-empty to skip the entry screen.
					if(!userPhone.isEmpty()&&!pwd.isEmpty()){
						//当手机号与密码都不为空，则直接登录。
						EntryActivity.enterMainAct(userPhone, pwd,"N",null,SplashActivity.this);
					}else{
						//若没有手机号或者无密码，则进入EntryActivity进行注册或登录。
						new Handler().postDelayed(
							new Runnable() {
								@Override
								public void run() {
									// After 500 ms EntryActivity opens, and the splash finishes so
									// it is not left behind on the back stack.
									Intent intent = new Intent(SplashActivity.this,EntryActivity.class);
									startActivity(intent);
									finish();
								}
							}, 
						500);
					}
				}
				
				@Override
				public void onError(Object obj) {
				}
			}
		);
	}
}
