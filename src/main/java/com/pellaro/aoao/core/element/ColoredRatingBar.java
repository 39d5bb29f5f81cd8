package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ColoredRatingBar extends View {

	public ColoredRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRating(float rating) {
	}
}
