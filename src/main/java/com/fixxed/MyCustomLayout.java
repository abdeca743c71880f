package com.fixxed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can draw a dark layer over its background and under its children; the
 * layer darkens as the ratio goes from 0 to 1.
 */
public class MyCustomLayout extends RelativeLayout {

	/**
	 * Alpha at ratio 1, out of 255. For example, ratio 0.5 gives alpha 80.
	 */
	private static final int MAX_DARK_ALPHA = 160;

	private final Paint darkPaint = new Paint();
	private boolean darkPaintEnabled = false;
	private float ratio = 0;

	public MyCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		darkPaint.setColor(Color.BLACK);
	}

	public void setEnableDarkPaint(boolean enabled) {
		darkPaintEnabled = enabled;
		invalidate();
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The layer is painted before the children, so it darkens the background but not them. At
		// ratio 0 nothing is drawn.
		if (darkPaintEnabled && ratio > 0) {
			// The cast truncates, so ratio 0.25 gives alpha 40.
			darkPaint.setAlpha((int) (MAX_DARK_ALPHA * ratio));
			canvas.drawRect(0, 0, getWidth(), getHeight(), darkPaint);
		}
		super.dispatchDraw(canvas);
	}
}
