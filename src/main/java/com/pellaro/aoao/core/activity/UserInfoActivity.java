package com.pellaro.aoao.core.activity;

import android.app.Activity;
import android.content.Intent;

import com.pellaro.aoao.core.json.InterfaceUser;
import com.pellaro.aoao.core.json.JsonUser;

public class UserInfoActivity extends BaseActivity {

	public static void open(Activity a) {
		a.startActivity(new Intent(a, UserInfoActivity.class));
	}

	public static void open(Activity a, InterfaceUser user) {
		open(a);
	}

	public static void open(Activity a, JsonUser user, int unlockStep) {
		open(a);
	}
}
