package com.pellaro.aoao.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemUtils {

	/** Today as "yyyy-MM-dd" (no ","; callers store it as "date,count"). */
	public static String getSysDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The API level. */
	public static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** A meta-data value of the application, or null when it is missing. */
	public static String getAppMetaData(Context c, String key) {
		try {
			ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get(key) != null) {
				return ai.metaData.get(key).toString();
			}
		} catch (Exception e) {
		}
		return null;
	}
}
