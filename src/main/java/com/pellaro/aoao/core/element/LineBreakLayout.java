package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LineBreakLayout extends LinearLayout {

	public LineBreakLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
