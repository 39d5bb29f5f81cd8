/*
 * Serves a fixed list of ready-made views as pager pages: instantiateItem adds the view for a
 * position and returns it as its key, isViewFromObject matches by identity, and destroyItem
 * removes it again.
 */
package com.pellaro.aoao.core.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the emoticon and sticker pagers: each page is a ready view.
 */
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
		// The key of a page is the view itself.
		return v == o;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
