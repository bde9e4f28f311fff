/*
 * Draws a square, percentage dial whose arc of 100 evenly spaced tick marks spans mDialTotalDegree
 * (300 by default), leaving a gap centred at the bottom. The first mPercent ticks are drawn again
 * with a colour blended linearly from the low colour to the high colour. Colours and sizes come
 * from the PercentDialView styleable, read by index in init, after which the paints are built.
 * setPercent either sets the value and redraws, or runs a 2-second decelerating animation that
 * writes mPercent and invalidates on each frame.
 */
package com.cydedex.support.widget.irrigation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

public class IrrigationPanel extends View {

	// 圆的画笔，画内部的圆
	private Paint mPaintCircle;
	// 刻度和进度条的画笔
	private Paint mPaintPercent;

	private ValueAnimator mProgressAnimator;

	private Paint mPaintBgDisk;

	private final float DIAL_TOTAL_DEGREEN_DEFAULT = 300;
	private float mDialTotalDegree = DIAL_TOTAL_DEGREEN_DEFAULT;

	// 钟表上的进度
	private int mPercent = 69;
	// 钟表上的刻度宽度
	private int mAllLineWidth = 8;
	// 进度的条的宽度
	private int mPercentLineWidth = 8;

	private int mLineHeight = 80;

	/**
	 * These defaults are replaced in init by the components of the two styled progress colours.
	 */
	private int mLowR = 0;
	private int mLowG = 255;
	private int mLowB = 0;
	private int mHighR = 225;
	private int mHighG = 0;
	private int mHighB = 0;
	private int titleMarginiBottom = 0;

	private int circleMargin=20;

	public IrrigationPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 初始化数据
	 */
	private void init(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.PercentDialView, defStyle, 0);

		// 下标为PercentDialView中属性的位置
		mPercent = a.getInt(9, 69);

		mAllLineColor = a.getColor(0, Color.GRAY);
		mPercentLineColorLow = a.getColor(11, Color.GREEN);
		mPercentLineColorHigh = a.getColor(10, Color.RED);
		mLineHeight = a.getDimensionPixelOffset(6, mLineHeight);
		mPercentLineWidth = a.getDimensionPixelOffset(7, mPercentLineWidth);
		bgDiskColor = a.getColor(1, Color.WHITE);
		titleMarginiBottom = a.getDimensionPixelOffset(
				13, titleMarginiBottom);

		circleMargin  = a.getDimensionPixelOffset(2,circleMargin);
		mDialBorderWidth = a.getDimension(5,mDialBorderWidth);

		// The RGB components are cached so onDraw can blend them per tick without unpacking
		// colours.
		mLowR = Color.red(mPercentLineColorLow);
		mLowG = Color.green(mPercentLineColorLow);
		mLowB = Color.blue(mPercentLineColorLow);
		mHighR = Color.red(mPercentLineColorHigh);
		mHighG = Color.green(mPercentLineColorHigh);
		mHighB = Color.blue(mPercentLineColorHigh);

		a.recycle();

		// Must come after the attributes are read, because the background paint takes bgDiskColor.
		initPaint();
	}

	private int bgDiskColor;
	private int mAllLineColor;
	private int mPercentLineColorLow;
	private int mPercentLineColorHigh;
	private float mDialBorderWidth = 15;


	/**
	 * 初始化画笔
	 */
	private void initPaint() {
		mPaintCircle = new Paint();
		mPaintCircle.setAntiAlias(true);
        mPaintCircle.setColor(Color.TRANSPARENT);
		mPaintCircle.setStyle(Paint.Style.FILL);

		mPaintPercent = new Paint();
		mPaintPercent.setAntiAlias(true);


		mPaintBgDisk = new Paint();
		mPaintBgDisk.setAntiAlias(true);
		mPaintBgDisk.setColor(bgDiskColor);
	}

	private void setAnimation(int maxProgress, int duration) {

		// Cancelling the old animator stops two animators from writing mPercent at the same time.
		if (mProgressAnimator != null) {
			mProgressAnimator.cancel();
		}
		mProgressAnimator = ValueAnimator.ofInt(0, maxProgress);
		mProgressAnimator.setDuration(duration);
		mProgressAnimator.setTarget(maxProgress);
		mProgressAnimator.setInterpolator(new DecelerateInterpolator());
		mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPercent = (Integer) animation.getAnimatedValue();
				invalidate();
			}
		});
		mProgressAnimator.start();
	}

	public int getPercent() {
		return mPercent;
	}

	public IrrigationPanel(Context context) {
		this(context, null);
	}

	public IrrigationPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int pointX = width / 2;
		int pointY = height / 2;

		canvas.save();

		canvas.drawCircle(pointX, pointY, pointX, mPaintCircle);


		// Inner radius leaves room for the ticks and twice the border; for example a width of 400
		// with a tick length of 80 and a border of 15 gives 200 - 80 - 30 = 90.
		float radius = pointX - mLineHeight - mDialBorderWidth * 2;

		canvas.save();

		canvas.drawCircle(pointX, pointY, radius, mPaintCircle);

		// The background disk is inset by circleMargin, so with the numbers above its radius is
		// 70.
		canvas.drawOval(new RectF(pointX - radius + circleMargin, pointY - radius + circleMargin,
				pointX + radius - circleMargin, pointY + radius - circleMargin), mPaintBgDisk);


		// Each of the 100 ticks is rotated by a hundredth of the arc, which is 3 degrees for the
		// 300-degree default.
		float degree = mDialTotalDegree / 100f;
		// For 300 degrees this is -60: the tick drawn at the left edge is turned 60 degrees
		// counterclockwise, to the lower left, and the clockwise sweep ends at the lower right.
		float startDegree = (360f - mDialTotalDegree)/2 - 90;

		mPaintPercent.setColor(
				mAllLineColor);
		mPaintPercent.setStrokeWidth(mAllLineWidth);

		canvas.save();
		// After the translate, (pointX, 0) is the view's centre, so each rotation pivots there.
		// Each tick runs inward from x = mDialBorderWidth along the horizontal radius.
		canvas.translate(0, pointY);
		canvas.rotate(startDegree , pointX, 0);
		for (int i = 0; i < 100; i++) {
			canvas.drawLine(mDialBorderWidth, 0, mDialBorderWidth + mLineHeight , 0, mPaintPercent);
			canvas.rotate(degree, pointX, 0);

		}
		canvas.restore();

		mPaintPercent.setStrokeWidth(mPercentLineWidth);
		canvas.save();
		canvas.translate(0, pointY);
		canvas.rotate(startDegree , pointX, 0);
		for (int i = 0; i < mPercent ; i++) {
			// Linear blend by tick index: with green (0,255,0) as low and red (255,0,0) as high,
			// tick 50 gets red 127 and green 128. Integer division truncates toward zero.
			Integer red = (mHighR - mLowR) * i / 100 + mLowR;
			Integer green = (mHighG - mLowG) * i / 100 + mLowG;
			Integer blue = (mHighB - mLowB) * i / 100 + mLowB;
			Integer color = Color.rgb(
					red, green, blue
			);
			mPaintPercent.setColor(color);

			canvas.drawLine(mDialBorderWidth, 0, mDialBorderWidth + mLineHeight , 0, mPaintPercent);
			canvas.rotate(degree, pointX, 0);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Both dimensions take the smaller spec size whatever the spec mode, so the dial is always
		// square.
		int size = widthSize < heightSize ? widthSize : heightSize;
		setMeasuredDimension(size, size);
	}

	public void setDialBorderWidth(float borderWidth) {
		this.mDialBorderWidth = borderWidth;
		invalidate();
	}
	public void setDialTotalDegree(float degree) {
		this.mDialTotalDegree = degree;
		invalidate();
	}
	/**
	 * The first argument becomes the colour at the end of the arc, and the second the colour at
	 * its start.
	 */
	public void setLineColor(int targeColor, int true_color){
		mLowR = Color.red(true_color);
		mLowG = Color.green(true_color);
		mLowB = Color.blue(true_color);
		mHighR = Color.red(targeColor);
		mHighG = Color.green(targeColor);
		mHighB = Color.blue(targeColor);
		invalidate();
	}
	public void setPercent(int targetPercent, boolean withAnimation) {
		if(withAnimation)
		{
			setAnimation(targetPercent, 2000);
		}
		else
		{
			this.mPercent = targetPercent;
			invalidate();
		}
	}

}
