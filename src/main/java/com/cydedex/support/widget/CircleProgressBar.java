/*
 * Draws a circular progress indicator whose colors, brush width, start angle, maximum and percent
 * text come from XML attributes or setters. A negative brushWidth draws a filled disc with a pie
 * wedge for progress. A non-negative brushWidth draws a ring and an arc of that stroke width.
 * setProgress is the only setter that triggers a redraw; the other setters take effect on the next
 * draw.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.AppResources;

public class CircleProgressBar extends View {

	/**
	 * These defaults are assigned before the constructor body runs, so they serve as fallbacks
	 * when an XML attribute is absent.
	 */
	private int fillColor = 0xffe9e9e9;
	private int progressColor = 0xffff0000;// red
	private int textColor = 0xff00ff00;// green
	private float textSize = 15;
	/**
	 * A negative value selects the filled pie style; zero or more selects the ring style with this
	 * stroke width.
	 */
	private float brushWidth = -1;

	private int maxProgress = 100;// 1 hundred percent
	private int progress = 0;// no progress at the beginning
	/**
	 * Canvas angles run clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
	 */
	private int startAngle = -90;
	private boolean showPercent = false;

	private Paint paint = new Paint();

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public float getBrushWidth() {
		return brushWidth;
	}

	public int getFillColor() {
		return fillColor;
	}

	public synchronized int getMaxProgress() {
		return maxProgress;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public int getProgressColor() {
		return progressColor;
	}

	public boolean getShowPercent() {
		return showPercent;
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
		// The radius uses the smaller padded side so the circle fits; when padding leaves no room,
		// nothing is drawn.
		int radius = Math.min(width, height) / 2;
		if (radius <= 0) return;
		int center_x = this.getPaddingLeft() + width / 2;
		int center_y = this.getPaddingTop() + height / 2;

		paint.setAntiAlias(true);
		if (brushWidth < 0) {
			paint.setColor(fillColor);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			canvas.drawCircle(center_x, center_y, radius, paint);

			if (progress > 0) {
				RectF oval = new RectF(center_x - radius, center_y - radius, center_x + radius, center_y + radius);

				paint.setColor(progressColor);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				// The sweep uses integer math: progress 25 of 100 gives 25*360/100 = 90 degrees, a
				// quarter wedge starting at startAngle.
				canvas.drawArc(oval, startAngle, progress * 360 / maxProgress, true, paint);
			}
		} else {
			// The path radius shrinks by the brush width. A stroke is centered on its path, so
			// radius 50 and width 10 put the ring between 35 and 45 px from the center.
			radius = (int)(radius - brushWidth);
			paint.setColor(fillColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(brushWidth);
			canvas.drawCircle(center_x, center_y, radius, paint);

			if (progress > 0) {
				RectF oval = new RectF(center_x - radius, center_y - radius, center_x + radius, center_y + radius);
				paint.setColor(progressColor);
				// With useCenter false only the arc along the ring is drawn, not a wedge back to
				// the center.
				canvas.drawArc(oval, startAngle, progress * 360 / maxProgress, false, paint);
			}
		}

		if (showPercent) {
			// The stroke width is reset to 0 because the ring branch leaves it at brushWidth on
			// the shared paint.
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			// Casting to float first keeps the ratio from truncating to zero: progress 1 of 3
			// gives 33%.
			int percent = (int) ((float) progress / maxProgress * 100);
			float textWidth = paint.measureText(percent + "%");
			// The text is centered horizontally by its measured width; adding half the text size
			// to the baseline roughly centers it vertically.
			canvas.drawText(percent + "%", center_x - textWidth / 2, center_y + textSize / 2, paint);
		}
	}

	public void setBrushWidth(float brushWidth) {
		this.brushWidth = brushWidth;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public synchronized void setMaxProgress(int maxProgress) {
		if (this.maxProgress < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.maxProgress = maxProgress;
	}

	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > maxProgress) {
			// Values above the maximum are clamped rather than rejected, while negative values
			// throw.
			progress = maxProgress;
		}

		if (progress <= maxProgress) {
			if (this.progress != progress) {
				this.progress = progress;
				// Redraws only when the value changes; postInvalidate lets this be called from a
				// thread other than the UI thread.
				postInvalidate();
			}
		}
	}

	public void setShowPercent(boolean showPercent) {
		this.showPercent = showPercent;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setpProgressColor(int progressColor) {
		this.progressColor = progressColor;
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			// Shape and progress settings come from the CricleProgress styleable, and text color
			// and size come from the separate cydedex one. Each TypedArray is recycled after it is
			// read.
			final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, AppResources.styleable.CricleProgress);

			fillColor = styledAttributes.getColor(AppResources.styleable.CricleProgress_fillColor, fillColor);
			progressColor = styledAttributes.getColor(AppResources.styleable.CricleProgress_progressColor, progressColor);
			brushWidth = styledAttributes.getDimension(AppResources.styleable.CricleProgress_brushWidth, brushWidth);
			startAngle = styledAttributes.getInteger(AppResources.styleable.CricleProgress_startAngle, startAngle);
			maxProgress = styledAttributes.getInteger(AppResources.styleable.CricleProgress_maxProgress, maxProgress);
			showPercent = styledAttributes.getBoolean(AppResources.styleable.CricleProgress_showPercent, showPercent);

			styledAttributes.recycle();

			final TypedArray cydedexAttributes = context.obtainStyledAttributes(attrs, AppResources.styleable.cydedex);
			textColor = cydedexAttributes.getColor(AppResources.styleable.cydedex_text_color, textColor);
			textSize = cydedexAttributes.getDimension(AppResources.styleable.cydedex_text_size, textSize);
			cydedexAttributes.recycle();
		}
	}

}
