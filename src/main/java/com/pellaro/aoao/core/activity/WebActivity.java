package com.pellaro.aoao.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebActivity extends BaseActivity {

	public static void callWebApp(Activity a, String url) {
	}
}
