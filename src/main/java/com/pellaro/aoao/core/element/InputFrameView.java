package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

public class InputFrameView extends FrameLayout {

	public interface FlipperListener {
		boolean onShowPrevious();

		boolean onShowNext();
	}

	public InputFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTopLeftBtn(int res, View.OnClickListener l) {
	}

	public void lockEditText() {
	}

	public void unLockEditText() {
	}

	public EditText getEditText() {
		return null;
	}

	public void lockTouchFlip() {
	}

	public void setHint(String hint) {
	}

	public void lockEditTextColor(int color) {
	}

	public void setFlipperListener(FlipperListener l) {
	}

	public String getInputText() {
		return null;
	}

	public void Flip(boolean next) {
	}

	public View getCurrView() {
		return null;
	}

	public void setText(String s) {
	}
}
