/*
 * Draws a stroked ring around the padded area and a filled wedge inside it that starts at 12
 * o'clock and sweeps progress/max of 360 degrees. setProgress clamps the value, configureAttrs
 * recomputes the angle, and a redraw is requested; onDraw only reads mProgressAngle.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.AppResources;

/**
 * 表盘式进度显示View
 *
 */
public class PieChartProgressView extends View {
	private float mProgress = 0;
	private float mMaxProgress = 100;
	private int mColor = 0x80EDEEEF;

	private int mStrokeWidth = 8;
	private float mRadius = 0;
	private float mProgressAngle = 0;
	private RectF mRectProgress = null;

	public PieChartProgressView(Context context) {
		super(context);
	}

	public PieChartProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the color attribute is read; the one-argument constructor keeps the default color.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.PieChartProgressView);
		mColor = a.getColor(AppResources.styleable.PieChartProgressView_color, mColor);
		a.recycle();
		configureAttrs();
	}

	private void configureAttrs() {
		try {
			// Float division: a progress of 25 out of 100 gives 90 degrees.
			mProgressAngle = mProgress / mMaxProgress * 360;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		final int height = getHeight() - this.getPaddingTop() - this.getPaddingBottom();
		Paint paint = new Paint();
		RectF rect = new RectF();

		paint.setAntiAlias(true);
		paint.setColor(mColor);
		paint.setStrokeWidth(mStrokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		// Integer halving of the stroke width (8 gives 4) insets the ring so its stroke stays
		// inside the bounds.
		rect.left = mStrokeWidth / 2;
		rect.top = mStrokeWidth / 2;
		rect.right = width - mStrokeWidth / 2;
		rect.bottom = height - mStrokeWidth / 2;

		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());

		canvas.drawArc(rect, -90, 360, false, paint);

		// The wedge radius depends on the width only: width 200 gives 100 - 8 - 4 = 88, leaving a
		// gap inside the ring.
		mRadius = (float) (width / 2 - mStrokeWidth
				- (mStrokeWidth / 2));
		float cirX = width / 2;
		float cirY = height / 2;
		mRectProgress = new RectF(cirX - mRadius, cirY - mRadius, cirX
				+ mRadius, cirY + mRadius);
		Paint paintProgress = new Paint();
		paintProgress.setAntiAlias(true);
		paintProgress.setColor(mColor);
		canvas.drawArc(mRectProgress, -90, mProgressAngle, true,
				paintProgress);
		canvas.restore();
	}

	/**
	 * Negative values are ignored and values above the maximum are clamped to it. postInvalidate
	 * lets this be called from a thread other than the UI thread.
	 */
	public synchronized void setProgress(float progress) {
		if (progress < 0) {
			return;
		}
		if (progress > mMaxProgress) {
			mProgress = mMaxProgress;
		}
		if (progress <= mMaxProgress) {
			mProgress = progress;
		}
		configureAttrs();
		postInvalidate();
	}
}
