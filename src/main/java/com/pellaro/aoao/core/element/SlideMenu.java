package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SlideMenu extends HorizontalScrollView {
	public boolean hasInit = false;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isMainScreenShowing() {
		return true;
	}

	public void openMenu() {
	}

	public void closeMenu() {
	}
}
