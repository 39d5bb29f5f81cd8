package com.pellaro.aoao.core.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pellaro.aoao.core.R;

/**
 * Five stars for a rating of 0 to 5 in halves. It only shows the rating, unless the layout makes
 * it clickable: then a touch sets the rating from where the finger is.
 */
public class ColoredRatingBar extends View {
	private static final int NUM_STARS = 5;
	private float rating = 0;
	private Drawable starFull;
	private Drawable starEmpty;

	public ColoredRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		starFull = context.getResources().getDrawable(R.drawable.star_full_44);
		starEmpty = context.getResources().getDrawable(R.drawable.star_empty_44);
	}

	/**
	 * Rounds to the nearest half inside 0..5, so 3.3 shows as 3.5 and 7 as 5.
	 */
	public void setRating(float rating) {
		this.rating = Math.max(0, Math.min(NUM_STARS, Math.round(rating * 2) / 2f));
		invalidate();
	}

	public float getRating() {
		return rating;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = resolveSize(starFull.getIntrinsicHeight(), heightMeasureSpec);
		setMeasuredDimension(resolveSize(size * NUM_STARS, widthMeasureSpec), size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = getHeight();
		// Each star gets a square cell as wide as the view is high, with a small margin around.
		int gap = size / 10;
		for (int i = 0; i < NUM_STARS; i++) {
			starEmpty.setBounds(i * size + gap, gap, (i + 1) * size - gap, size - gap);
			starEmpty.draw(canvas);
			// The part of this star the rating covers: all of it, half of it or none.
			float covered = Math.min(1, rating - i);
			if (covered > 0) {
				canvas.save();
				canvas.clipRect(i * size, 0, i * size + size * covered, size);
				starFull.setBounds(i * size + gap, gap, (i + 1) * size - gap, size - gap);
				starFull.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable() || getHeight() == 0) {
			return super.onTouchEvent(event);
		}
		// Each star takes the height as its width; a touch inside a star's left half gives a half.
		setRating((float) Math.ceil(event.getX() * 2 / getHeight()) / 2f);
		return true;
	}
}
