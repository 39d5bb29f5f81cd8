package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class XListView extends ListView {
	public View progressBar;

	public interface IXListViewListener {
		void onTouchEvent(MotionEvent e);

		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setXListViewListener(IXListViewListener l) {
	}

	public void onLoadMoreFinish() {
	}

	public boolean isHeaderMaxHeight() {
		return false;
	}
}
