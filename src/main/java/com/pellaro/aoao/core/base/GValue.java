/*
 * Caches screen size and the app version name for the process and gives sizes as fractions of the
 * screen. init also clears the image loader's disk and memory caches once the stored last-clear
 * time is more than 30 days old, storing the current time on first run and after each clear. getSW
 * and getSH return 0 until init or initScreenWH has run.
 */
package com.pellaro.aoao.core.base;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pellaro.aoao.core.activity.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GValue {

	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static String appVersion = null;

	public static void init(BaseActivity activity) {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		GValue.screenWidth = display.getWidth();
		GValue.screenHeight = display.getHeight();
		
		long now = System.currentTimeMillis();
		String lastClearImgTime = Core.getAttr(activity, Attrs.LAST_CLEAR_IMG_CACHE_TIME);
		if(TextUtils.isEmpty(lastClearImgTime)){
			Core.setAttr(activity,Attrs.LAST_CLEAR_IMG_CACHE_TIME, ""+now);
		}else{
			// The stored text must be the millisecond string written by this method; anything else
			// makes parseLong throw NumberFormatException.
			long last = Long.parseLong(lastClearImgTime);
			// clear the image caches every 30 days
			if(now-last>1000L*60L*60L*24L*30L){
				ImageLoader.getInstance().clearDiscCache();
				ImageLoader.getInstance().clearMemoryCache();
				Core.setAttr(activity,Attrs.LAST_CLEAR_IMG_CACHE_TIME, ""+now);
			}
		}
		// 版本号
		PackageManager packageManager = activity.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					activity.getPackageName(), 0);
			// appVersion stays null when the package lookup fails.
			appVersion = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void initScreenWH(BaseActivity activity) {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		GValue.screenWidth = display.getWidth();
		GValue.screenHeight = display.getHeight();
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static int getSW() {
		return GValue.screenWidth;
	}

	public static int getSH() {
		return GValue.screenHeight;
	}

	/**
	 * Truncates toward zero: with a 1080 px width, getSW(0.12) gives 129.
	 */
	public static int getSW(double s) {
		return (int) (GValue.screenWidth * s);
	}

	public static int getSH(double s) {
		return (int) (GValue.screenHeight * s);
	}

	/**
	 * size and margin are computed from the screen width on the first call only and then reused;
	 * the view must have FrameLayout params or the cast fails. With a width of 1080, size is 129
	 * and margin 54; with genSize false only the margins are set.
	 */
	public static void setBannerBtnLps(View btn, boolean genSize) {
		FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) btn
				.getLayoutParams();
		if (size < 0) {
			size = (int) (GValue.getSW() * 0.12);
			margin = (int) (GValue.getSW() * 0.05);
		}
		if (genSize) {
			lps.width = size;
			lps.height = size;
		}
		lps.setMargins(margin, margin, margin, margin);
		btn.setLayoutParams(lps);
	}

	private static int size = -1;

	private static int margin = -1;

}
