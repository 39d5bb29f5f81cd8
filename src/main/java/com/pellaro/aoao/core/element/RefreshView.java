/*
 * Draws a pull-to-refresh drop: a circle at the top centre that stretches into a teardrop as the
 * finger drags down. It calls listView.isHeaderMaxHeight once the drag passes a threshold.
 * onTouchEvent turns finger movement into offsetY through setOffsetY, which invalidates, and draw
 * then rebuilds the shape in update. The size constants are static, so every instance shares them,
 * and they are set on the first draw from GValue.getSW().
 */
package com.pellaro.aoao.core.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.GValue;

public class RefreshView extends View {
	private static final String TAG="DM_RefreshView";
	
	public XListView listView=null;
	Context context;
	public RefreshView(Context context) {
		super(context);
		this.context=context;
		init();
	}

	public RefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefreshView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 绘制贝塞尔曲线
	 * 
	 * @param path
	 *            绘制路径
	 * @param startX
	 *            起始x坐标
	 * @param startY
	 *            起始y坐标
	 * @param currentX
	 *            结束x坐标
	 * @param currentY
	 *            结束y坐标
	 * @param rate
	 *            拉伸系数
	 */
	static void addBcr(Path path, int startX, int startY, int currentX,
			int currentY, float rate) {
		// Only the midpoint uses startX and startY; the curve itself starts wherever the path's
		// pen is. Its control point is moved k = BEZIER_OFFSET * rate up and to the left of that
		// midpoint.
		int x3 = (startX + currentX) / 2;
		int y3 = (startY + currentY) / 2; // 中点

		// 处理控制点
		int k = (int) (BEZIER_OFFSET * rate);
		x3 -= k;
		y3 -= k;

		path.quadTo(x3, y3, currentX, currentY);

	}

	/**
	 * Same as addBcr, but the control point moves right instead of left, which mirrors the curve
	 * for the left side of the drop.
	 */
	static void addBcr2(Path path, int startX, int startY, int currentX,
			int currentY, float rate) {
		int x3 = (startX + currentX) / 2; // 中点
		int y3 = (startY + currentY) / 2;

		// 处理控制点
		int k = (int) (BEZIER_OFFSET * rate);
		x3 += k;
		y3 -= k;

		path.quadTo(x3, y3, currentX, currentY);
	}

	// 下拉高度
	static int Y_OFFSET = 0;

	// 球体半径
	static int R_2 = 0;

	// 曲线参数
	static int BEZIER_OFFSET = 0;

	private Path path;
	private Paint paint;
	int startX, startY, currentX, currentY;

	private boolean isReFreshed;

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Sizes are set once, on the first draw; with a value of 1080 they become BEZIER_OFFSET
		// 27, R_2 54 and Y_OFFSET 540.
		if (BEZIER_OFFSET == 0) {
			int sw = GValue.getSW();
			BEZIER_OFFSET = sw / 40;
			R_2 = sw / 20;
			Y_OFFSET = sw/2;
		}
		update(canvas);
	}

	void init() {
		path = new Path();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.aoao_blue));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed but ignored until the first draw has set Y_OFFSET.
		if (Y_OFFSET == 0) {
			return true;
		}
		currentX = (int) event.getX();
		currentY = (int) event.getY();
		int y;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = currentX;
			startY = currentY;
			break;

		case MotionEvent.ACTION_MOVE:
			y = currentY - startY;
			// Once the drag passes Y_OFFSET, listView (which must be set beforehand) is told, and
			// the drop snaps back; zeroing startY keeps later moves of the same gesture from
			// triggering this again.
			if (y > Y_OFFSET && startY > 0) {
				listView.isHeaderMaxHeight();
				setOffsetY(0);
				currentX = 0;
				currentY = 0;
				startY = 0;
				startX = 0;
			} else {
				setOffsetY(currentY - startY);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setOffsetY(0);
			currentX = 0;
			currentY = 0;
			startY = 0;
			startX = 0;
			break;
		default:
			break;
		}
		return true;
	}

	public boolean isReFreshed() {
		return isReFreshed;
	}

	private int offsetY;

	public void setOffsetY(int v) {
		offsetY = v;
		// A negative offset, from dragging upward, is stored but does not trigger a redraw.
		if (offsetY >= 0) {
			invalidate();
		}
	}

	void update(Canvas canvas) {
		path.reset();

		int w = getWidth();
		getHeight();

		float rate;
		int maxHeight = 730;
		// 拉伸系数
		rate = 1.0f * offsetY / maxHeight;

		// With R_2 54, offsetY 365 gives rate 0.5 and r 27; h2 is then 121, and for width 1080 the
		// bottom arc spans x 526 to 553 with r2 13 and its centre at y 148.
		int r = (int) (R_2 * (1.0f - rate));

		// 外侧的2个圆弧
		path.moveTo(w / 2, 0);
		// The outline runs from the top of the circle through its right quarter, curves down to
		// the bottom arc, crosses it through the lowest point, curves back up, and closes through
		// the left quarter.
		path.arcTo(new RectF(w / 2 - r, 0, w / 2 + r, r * 2), -90, 90);

		// 绳子的长度
		int h2 = (int) (9.0f * (r * rate));

		isReFreshed = false;
		int startX = (int) (w / 2 + r - r * rate);
		int startY = r + h2;
		int currentX = (int) (w / 2 - r + r * rate);
		int currentY = startY;

		addBcr(path, w / 2 + r, r, startX, startY, rate);

		int r2 = (startX - currentX) / 2;
		path.arcTo(new RectF(currentX, startY - r2, startX, startY + r2), 0,
				180);
		addBcr2(path, currentX, currentY, w / 2 - r, r, rate);

		path.arcTo(new RectF(w / 2 - r, 0, w / 2 + r, r * 2), 180, 90);
		path.setFillType(Path.FillType.WINDING);

		canvas.drawPath(path, paint);

	}
}
