/*
 * Draws a circular dial gauge made of a translucent disk, an inner colored disk, centered title,
 * value and unit text, and a ring of 100 radial ticks, of which the first mPercent are recolored
 * along a gradient from the low color to the high color. init reads the attributes into the
 * fields, and initPaint copies them into the paints. onMeasure forces the view square, so
 * (width/2, height/2) is the center. setPercent and setTextValue each start a ValueAnimator that
 * counts up from 0, writes mPercent or mTextValue, and calls invalidate, so onDraw repaints from
 * those fields on every frame.
 */
package com.cydedex.support.widget;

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

import com.cydedex.AppResources;

public class PercentDialView extends View {
	private static final int TYPE_TEXT = 1;
	private static final int TYPE_PERCENT = 2;
	
	private final float DIAL_TOTAL_DEGREEN_DEFAULT = 300;// 仪表盘默认总角度

	private String mTextTitle = "";// 绘制的标题
	private String mTextValue = "";// 绘制的数值
	private String mTextUnit = "";// 绘制的单位

	private int mTextTitleSize = 64;    // 标题文字大小
	private int mTextValueSize = 144;   // 数值文字大小
	private int mTextUnitSize = 64;     // 单位文字大小

	/**
	 * Sweep of the tick ring in degrees; onDraw spaces the 100 ticks by this value divided by 100,
	 * so 300 gives 3 degrees per tick.
	 */
	private float mDialTotalDegree = DIAL_TOTAL_DEGREEN_DEFAULT;// 仪表盘总角度
	/**
	 * Count of colored ticks drawn, one per percent point; written on each frame by the percent
	 * animator.
	 */
	private int mPercent = 0;          // 占仪表盘总角度的百分比
	private int mAllLineWidth = 3;     // 背景宽度
	private int mPercentLineWidth = 3; // 百分比填充宽度
	/**
	 * Radial length of each tick in pixels; it also shrinks the inner disk radius in onDraw.
	 */
	private int mLineHeight = 80;      // 刻度高度

	/**
	 * These channel values are overwritten in init from the low and high colors.
	 */
	private int mLowR = 0, mLowG = 255, mLowB = 0;        // 低值的RGB数值
	private int mHighR = 225, mHighG = 0, mHighB = 0;       // 高值的RGB数值

	private int mAllLineColor;  // 背景颜色
	private int mPercentLineColorLow;  // 填充颜色
	private int mPercentLineColorHigh;  // 填充颜色
	private int titleColor;  // 标题文字颜色
	private int dataColor; // 数值文字颜色
	private int bgDiskColor; // 背景颜色

	private Paint mPaintCircle;
	private Paint mPaintPercent;
	private Paint mPaintTextTitle;
	private Paint mPaintTextValue;
	private Paint mPaintTextUnit;
	private Paint mPaintBgDisk;

	private int titleMarginiBottom = 0; // 标题文字与进度数据距离
	private int circleMargin = 20; // 圆与内圈背景距离
	private float mDialBorderWidth = 15; // 表盘边距宽度(px)

	private ValueAnimator mProgressAnimator;
	private ValueAnimator mPercentAnimator;
	private ValueAnimator mTextAnimator;

	public PercentDialView(Context context) {
		this(context, null);
	}

	public PercentDialView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PercentDialView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs, defStyleAttr);
	}

	/**
	 * Each dimension falls back to its field's current value, so the field initializers act as
	 * defaults. A missing title becomes "" because onDraw measures and draws it.
	 */
	private void init(AttributeSet attrs, int defStyleAttr) {
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, AppResources.styleable.PercentDialView, defStyleAttr, 0);
		// 赋值部分属性
		mTextTitle = a.getString(AppResources.styleable.PercentDialView_pd_title);
		if (mTextTitle == null) {
			mTextTitle = "";
		}
		mPercent = a.getInt(AppResources.styleable.PercentDialView_percent, 0);
		mAllLineColor = a.getColor(AppResources.styleable.PercentDialView_allLineColor, Color.GRAY);
		mPercentLineColorLow = a.getColor(AppResources.styleable.PercentDialView_percentLineColorLow, Color.GREEN);
		mPercentLineColorHigh = a.getColor(AppResources.styleable.PercentDialView_percentLineColorHigh, Color.RED);
		mTextTitleSize = a.getDimensionPixelSize(AppResources.styleable.PercentDialView_title_size, mTextTitleSize);
		mTextValueSize = a.getDimensionPixelSize(AppResources.styleable.PercentDialView_data_size, mTextValueSize);
		mTextUnitSize = a.getDimensionPixelSize(AppResources.styleable.PercentDialView_unit_size, mTextUnitSize);
		titleColor = a.getColor(AppResources.styleable.PercentDialView_title_color, Color.GRAY);
		dataColor = a.getColor(AppResources.styleable.PercentDialView_data_color, Color.BLACK);
		mLineHeight = a.getDimensionPixelOffset(AppResources.styleable.PercentDialView_line_height, mLineHeight);
		mPercentLineWidth = a.getDimensionPixelOffset(AppResources.styleable.PercentDialView_line_width, mPercentLineWidth);
		bgDiskColor = a.getColor(AppResources.styleable.PercentDialView_bg_disk_color, Color.GRAY);
		titleMarginiBottom = a.getDimensionPixelOffset(AppResources.styleable.PercentDialView_title_margin_bottom, titleMarginiBottom);
		circleMargin = a.getDimensionPixelOffset(AppResources.styleable.PercentDialView_circle_margin, circleMargin);
		mDialBorderWidth = a.getDimension(AppResources.styleable.PercentDialView_dial_border_width, mDialBorderWidth);

		// 初始化值
		mLowR = Color.red(mPercentLineColorLow);
		mLowG = Color.green(mPercentLineColorLow);
		mLowB = Color.blue(mPercentLineColorLow);

		mHighR = Color.red(mPercentLineColorHigh);
		mHighG = Color.green(mPercentLineColorHigh);
		mHighB = Color.blue(mPercentLineColorHigh);

		a.recycle();

		//初始化画笔
		initPaint();
	}

	/**
	 * Runs after init has read sizes and colors, because each paint copies those values once;
	 * later size setters must update the paints themselves.
	 */
	private void initPaint() {
		//圆形
		mPaintCircle = new Paint();
		mPaintCircle.setAntiAlias(true);           //抗锯齿
		mPaintCircle.setColor(Color.WHITE);
		// setColor also sets alpha, so this call must follow it to make the white disks half
		// transparent.
		mPaintCircle.setAlpha(127);
		mPaintCircle.setStyle(Paint.Style.FILL);

		//百分比
		mPaintPercent = new Paint();
		// Color and stroke width are reset in onDraw, first for the background ticks and then for
		// each colored tick.
		mPaintPercent.setAntiAlias(true);

		//标题
		mPaintTextTitle = new Paint();
		mPaintTextTitle.setTextSize(mTextTitleSize);
		mPaintTextTitle.setAntiAlias(true);        //抗锯齿
		mPaintTextTitle.setColor(titleColor);

		//数值
		mPaintTextValue = new Paint();
		mPaintTextValue.setTextSize(mTextValueSize);
		mPaintTextValue.setAntiAlias(true);
		mPaintTextValue.setColor(dataColor);

		//单位
		mPaintTextUnit = new Paint();
		mPaintTextUnit.setTextSize(mTextUnitSize);
		// No color is set, so the unit text uses Paint's default black.
		mPaintTextUnit.setAntiAlias(true);

		//背景圆
		mPaintBgDisk = new Paint();
		mPaintBgDisk.setAntiAlias(true);           //抗锯齿
		mPaintBgDisk.setColor(bgDiskColor);
		// Comes after setColor, so alpha 180 replaces whatever alpha bgDiskColor carried.
		mPaintBgDisk.setAlpha(180);
	}

	/**
	 * Cancels only the running animator of the same type, so percent and value can animate
	 * together while a repeated call of one type restarts it. Every run counts from 0 to the
	 * target over during ms with deceleration, and mProgressAnimator holds the latest animator of
	 * either type.
	 */
	private void setAnimation(int percent, int during, int type) {
		ValueAnimator previous = type == TYPE_PERCENT ? mPercentAnimator : mTextAnimator;
		if (previous != null) {
			previous.cancel();
		}
		mProgressAnimator = ValueAnimator.ofInt(0, percent);
		if (type == TYPE_PERCENT) {
			mPercentAnimator = mProgressAnimator;
		} else {
			mTextAnimator = mProgressAnimator;
		}
		mProgressAnimator.setDuration(during);
		mProgressAnimator.setTarget(percent);
		// 设置速度插值器
		mProgressAnimator.setInterpolator(new DecelerateInterpolator());
		mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				// The captured type picks the field; for text, 42 becomes "42".
				if(type == TYPE_PERCENT){
					mPercent = (int) animator.getAnimatedValue();
				}else {
					mTextValue = "" + (int) animator.getAnimatedValue();
				}
				invalidate();
			}
		});
		mProgressAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getMeasuredWidth();         //获取View的宽度
		int height = getMeasuredHeight();       //获取View的高度
		// Half the width is both the center x and the outer disk radius; after onMeasure the
		// height equals the width, so padingHeight is the center y.
		int padding = width / 2;
		int padingHeight = height / 2;
		float currR = 0;                        //当前刻度颜色的红色分量

		canvas.save();
		//绘制仪表盘区域
		canvas.drawCircle(padding, padingHeight, padding, mPaintCircle);
		// Leaves room for the ticks and twice the border: width 600, tick 80 and border 15 give
		// 300 - 80 - 30 = 190.
		float dialRadius = padding - mLineHeight - mDialBorderWidth * 2;
		// 绘制仪表盘背景
		canvas.save();
		canvas.drawCircle(padding, padingHeight, dialRadius, mPaintCircle);
		//绘制背景圆：
		RectF rectBgOval = new RectF(padding - dialRadius + circleMargin, padingHeight - dialRadius + circleMargin,
				padding + dialRadius - circleMargin, padingHeight + dialRadius - circleMargin);
		canvas.drawOval(rectBgOval, mPaintBgDisk);


		float mTextTitleWidth = mPaintTextTitle.measureText(mTextTitle);
		float textValueWidth = mPaintTextValue.measureText(mTextValue);
		Paint.FontMetrics fm = mPaintTextTitle.getFontMetrics();
		// Text height from the font metrics minus leading; the title and value heights together
		// decide how far each sits from the center.
		float fontHeight = fm.bottom - fm.top - fm.leading;
		Paint.FontMetrics fmPercent = mPaintTextValue.getFontMetrics();
		float fontPercentHeight = fmPercent.bottom - fmPercent.top - fmPercent.leading;
		// The title baseline sits above the center and the value baseline below it by ((fontHeight
		// + fontPercentHeight) / 2 + circleMargin) / 2; titleMarginiBottom lifts the title
		// further.
		canvas.drawText(mTextTitle, padding - mTextTitleWidth / 2,
				padingHeight - (fontPercentHeight - (fontHeight + fontPercentHeight) / 2 + circleMargin) / 2 - titleMarginiBottom, mPaintTextTitle);
		canvas.drawText(mTextValue, padding - textValueWidth / 2,
				padingHeight + ((fontHeight + fontPercentHeight) / 2 + circleMargin) / 2, mPaintTextValue);
		// The unit starts where the value text ends, on the same baseline.
		canvas.drawText(mTextUnit, padding - textValueWidth / 2 + mPaintTextValue.measureText(mTextValue),
				padingHeight + ((fontHeight + fontPercentHeight) / 2 + circleMargin) / 2, mPaintTextUnit);


		// With 300 degrees, alline is 3 and start is (360 - 300) / 2 - 90 = -60.
		float alline = mDialTotalDegree / 100;         //绘制所有直线的间隔角度
		float start = (360 - mDialTotalDegree) / 2 - 90; //开始旋转的角度起点

		//设置背景直线宽度、颜色
		mPaintPercent.setColor(mAllLineColor);
		mPaintPercent.setStrokeWidth(mAllLineWidth);

		canvas.save();                          //保存当前画布，以便后续恢复
		//移动画布
		canvas.translate(0, height / 2);
		//旋转画布到起始位置的角度，为了对称，这里参与start变量
		canvas.rotate(start, padding, 0);

		//绘制100条背景线
		for (int i = 0; i < 100; i++) {
			canvas.drawLine(mDialBorderWidth, 0f, mLineHeight + mDialBorderWidth, 0f, mPaintPercent);

			//绘制完一条直线，将画布旋转一个间隔角度
			canvas.rotate(alline, padding, 0);
		}

		// Dropping the accumulated rotations lets the colored ticks restart from the same first
		// angle and cover the background ticks exactly.
		canvas.restore();//还原画布，弹出一个保存的画布
		mPaintPercent.setStrokeWidth(mPercentLineWidth);
		//绘制百分比：算法是位移画布原理。根据滑动的百分比画指定数量的线
		canvas.save();
		canvas.translate(0, height / 2);
		canvas.rotate(start, padding, 0);
		for (int i = 0; i < mPercent; i++) {
			// Integer math runs before the float assignment: green going from 255 to 0 at i = 50
			// gives 255 + (-12750 / 100) = 255 - 127 = 128.
			currR = mLowR + (mHighR - mLowR) * i / 100;
			float currG = mLowG + (mHighG - mLowG) * i / 100;
			float currB = mLowB + (mHighB - mLowB) * i / 100;
			//设置当前颜色的画笔
			int color = Color.rgb((int) currR, (int) currG, (int) currB);
			mPaintPercent.setColor(color);
			canvas.drawLine(mDialBorderWidth, 0f, mLineHeight + mDialBorderWidth, 0f, mPaintPercent);

			canvas.rotate(alline, padding, 0);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);//获取布局文件中设置的宽度
		int height = MeasureSpec.getSize(heightMeasureSpec);//获取布局文件中设置的高度

		// Takes the smaller of the two spec sizes and ignores the spec modes, which makes the view
		// square.
		int mWidth = width >= height ? height : width;
		setMeasuredDimension(mWidth, mWidth);//必须重新设置成正方形
	}

	public void setTextUnit(CharSequence text) {
		// text must not be null, since toString is called on it.
		this.mTextUnit = text.toString();
		invalidate();
	}

	/**
	 * 设置仪表盘总角度
	 * @param mDialTotalDegree
	 */

	public void setDialTotalDegree(float mDialTotalDegree) {
		// Changes both the tick spacing and the start angle on the next draw.
		this.mDialTotalDegree = mDialTotalDegree;
		invalidate();
	}

	/**设置仪表盘边框宽度
	 * @param mDialBorderWidth
	 */
	public void setDialBorderWidth(float mDialBorderWidth){
		// A larger border pushes the ticks inward and shrinks the inner disk by twice this value.
		this.mDialBorderWidth = mDialBorderWidth;
		invalidate();
	}

	/**
	 * 设置文字单位大小
	 * @param size
	 */
	public void setTextUnitSize(int size){
		mTextUnitSize = size;
		// The paint copied the size only once in initPaint, so it has to be updated here as well.
		mPaintTextUnit.setTextSize(size);
		invalidate();
	}

	/**
	 * 设置文字数值大小
	 * @param size
	 */
	public void setTextValueSize(int size){
		mTextValueSize = size;
		mPaintTextValue.setTextSize(size);
		invalidate();
    }

	/**
	 * 设置百分比
	 * @param percent
	 */
	public void setPercent(int percent){
		// The shown tick count passes through every value from 0 to percent over 2000 ms.
		setAnimation(percent, 2000, TYPE_PERCENT);
	}

	/**
	 * 设置数值
	 * @param value
	 */
	public void setTextValue(int value){
		// The text counts up from "0" to the value over 2000 ms as integer strings.
		setAnimation(value, 2000, TYPE_TEXT);
	}

}
