package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Message list that loads older messages when pulled down at its top. Its touches go to the
 * listener (which draws the pull), and a pull long enough calls isHeaderMaxHeight(): that shows
 * progressBar and asks the listener to load more, until onLoadMoreFinish().
 */
public class XListView extends ListView {
	public View progressBar;
	private IXListViewListener listener;
	private boolean isLoading = false;

	public interface IXListViewListener {
		void onTouchEvent(MotionEvent e);

		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only a pull from the top of the list counts; an up or cancel always ends the pull.
		boolean atTop = getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
		int action = ev.getAction();
		if (listener != null && (atTop || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			listener.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	public void onLoadMoreFinish() {
		isLoading = false;
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The pull reached its full height: starts loading, unless a load is running. Returns whether it
	 * started.
	 */
	public boolean isHeaderMaxHeight() {
		if (isLoading || listener == null) {
			return false;
		}
		isLoading = true;
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		listener.onLoadMore();
		return true;
	}
}
