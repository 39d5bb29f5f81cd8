/*
 * Abstract Application that the rest of the code reaches through G.getAppIns(); Core.Logout uses
 * getEntryClass to pick the activity it starts after logging out.
 */
package com.pellaro.aoao.core.base;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.easemob.EMCallBack;

public abstract class AppBase extends Application {

	public abstract Class<?> getEntryClass();

	public abstract String getAppMeta(String name);

	public abstract void logout(EMCallBack eMCallBack);

	public abstract String getUserName();
	
	public abstract void setUserName(String userName);
	
	public abstract void setPassword(String password);

	public abstract void setAppInfo(ApplicationInfo appInfo);

}
