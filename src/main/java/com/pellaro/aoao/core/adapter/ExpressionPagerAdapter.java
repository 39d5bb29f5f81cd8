package com.pellaro.aoao.core.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.List;

public class ExpressionPagerAdapter extends PagerAdapter {
	private List<View> views;

	public ExpressionPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}
}
