/*
 * Wraps an inflated layout that holds a view flipper, an edit text and a top-left image button,
 * and flips frames either from code through Flip or from a horizontal fling. onInterceptTouchEvent
 * passes every touch to the gesture detector without taking it from the children, so the edit text
 * still gets its taps while a fling is still seen. onTouchEvent feeds the same detector for
 * touches that no child consumed. Flip asks the FlipperListener, which can prepare the hidden
 * frame or refuse the flip; with no listener every flip goes through. lockTouchFlip turns off both
 * touch paths, and nothing here turns them back on.
 */
package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.pellaro.aoao.core.R;

/**
 * A picture frame with a line of text on it: two flipper frames (inputFrmFlipperA/B) that take
 * turns, an edit text over them and a button at the top left. A flip asks the listener first: it
 * fills the hidden frame and answers whether to flip. A sideways swipe flips unless locked.
 */
public class InputFrameView extends FrameLayout {

	/**
	 * Each method runs before the matching flip, and returning false cancels it.
	 */
	public interface FlipperListener {
		boolean onShowPrevious();

		boolean onShowNext();
	}

	private ViewFlipper flipper;
	private EditText editText;
	private ImageView topBtnLeft;
	private FlipperListener flipperListener;
	private boolean touchFlip = true;
	private GestureDetector gestureDetector;

	public InputFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.el_input_frame_view, this, true);
		flipper = (ViewFlipper) findViewById(R.id.inputFrmFlipper);
		editText = (EditText) findViewById(R.id.inputFrmEditText);
		topBtnLeft = (ImageView) findViewById(R.id.inputFrmTopBtnLeft);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a mostly horizontal fling counts, and vertical ones return false so they
				// are not consumed. For example, velocityX -900 and velocityY 300 flip to the next
				// frame, because a leftward swipe gives a negative velocityX.
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				Flip(velocityX < 0);
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchFlip) {
			gestureDetector.onTouchEvent(ev);
		}
		// Returning false means the frame only watches here and never takes the gesture away from
		// its children.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!touchFlip) {
			return false;
		}
		gestureDetector.onTouchEvent(ev);
		// Returning true for the down event keeps the rest of the gesture coming here, so the
		// detector sees the whole fling.
		return true;
	}

	public void setTopLeftBtn(int res, View.OnClickListener l) {
		topBtnLeft.setImageResource(res);
		topBtnLeft.setOnClickListener(l);
		topBtnLeft.setVisibility(View.VISIBLE);
	}

	public void lockEditText() {
		// Clearing both focus flags stops the text from being edited by touch or by keys, while it
		// stays visible.
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
	}

	public void unLockEditText() {
		editText.setFocusableInTouchMode(true);
		editText.setFocusable(true);
	}

	public EditText getEditText() {
		return editText;
	}

	public void lockTouchFlip() {
		touchFlip = false;
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}

	public void lockEditTextColor(int color) {
		editText.setTextColor(color);
	}

	public void setFlipperListener(FlipperListener l) {
		flipperListener = l;
	}

	public String getInputText() {
		return editText.getText().toString();
	}

	/**
	 * The listener is asked before the flipper moves, so it can fill the frame that is about to
	 * appear.
	 */
	public void Flip(boolean next) {
		if (next) {
			if (flipperListener == null || flipperListener.onShowNext()) {
				flipper.showNext();
			}
		} else if (flipperListener == null || flipperListener.onShowPrevious()) {
			flipper.showPrevious();
		}
	}

	/**
	 * Returns the frame on screen now, which is the new one after a flip.
	 */
	public View getCurrView() {
		return flipper.getCurrentView();
	}

	public void setText(String s) {
		editText.setText(s);
	}
}
