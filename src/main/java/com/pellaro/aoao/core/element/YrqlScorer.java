package com.pellaro.aoao.core.element;

import android.view.View;

import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.json.JsonUser;

public class YrqlScorer {

	public static View getCmmCntView(BaseActivity a, JsonUser user, String text, boolean scoreable) {
		return new View(a);
	}

	public static void doYrqlScore(JsonUser user, String action) {
	}
}
