/*
 * A horizontal scroll view whose single child row holds the menu and then the main screen.
 * onMeasure sizes both parts from the given width, layout snaps to the open or closed offset, and
 * a released drag settles on whichever is nearer. isOpen is the only open state kept; openMenu and
 * closeMenu set it and notify the main activity's slideMenuUI when both are present.
 */
package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.pellaro.aoao.core.base.Core;

/**
 * 主界面的侧滑菜单：唯一的子View是横向的LinearLayout，先放菜单（屏宽的0.75），再放主界面（一屏宽）。
 * 菜单关闭时滚动到菜单宽度处，只露出主界面。
 */
public class SlideMenu extends HorizontalScrollView {
	public boolean hasInit = false;
	private boolean isOpen = false;
	private int menuWidth = 0;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		ViewGroup wrapper = (ViewGroup) getChildAt(0);
		// Sizes are set only once the width is known and the row has exactly two children. For
		// example, a width of 1080 gives a menu 810 wide and a main screen 1080 wide.
		if (width > 0 && wrapper != null && wrapper.getChildCount() == 2) {
			menuWidth = (int) (width * 0.75);
			wrapper.getChildAt(0).getLayoutParams().width = menuWidth;
			wrapper.getChildAt(1).getLayoutParams().width = width;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// The jump has no animation and happens only when the layout changed, so a resize
			// keeps the menu fully open or fully closed.
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean rsl = super.onTouchEvent(ev);
		// 松手时停在菜单打开或关闭的位置
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// With menuWidth 810, a release at scrollX 300 (below 405) opens the menu and a
			// release at 500 closes it.
			if (getScrollX() < menuWidth / 2) {
				openMenu();
			} else {
				closeMenu();
			}
		}
		return rsl;
	}

	public boolean isMainScreenShowing() {
		return !isOpen;
	}

	public void openMenu() {
		isOpen = true;
		smoothScrollTo(0, 0);
		if (Core.mainActivity != null && Core.mainActivity.slideMenuUI != null) {
			Core.mainActivity.slideMenuUI.onOpenMenu(this);
		}
	}

	public void closeMenu() {
		isOpen = false;
		smoothScrollTo(menuWidth, 0);
		if (Core.mainActivity != null && Core.mainActivity.slideMenuUI != null) {
			Core.mainActivity.slideMenuUI.onCloseMenu();
		}
	}
}
