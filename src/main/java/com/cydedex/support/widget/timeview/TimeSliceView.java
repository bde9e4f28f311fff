/*
 * Draws one day as a horizontal strip. A sky-blue band fills the middle two-thirds of the height
 * (h/6 to 5h/6), and slices from two lists are painted over it as blocks scaled from seconds of
 * the day to pixels. Gray and white lines then mark the left edge, each sixth of the width and
 * optionally the bottom. onDraw reads the measured size on every frame and draws these layers in
 * order, so pink camera slices cover gray notification slices where they overlap, and the lines
 * sit on top of both. Line options come from XML attributes, and the slice lists are held by
 * reference.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.AppResources;

import java.util.List;

import app.util2.DisplayUtil;

public class TimeSliceView extends View {
	// constants
	private static final String STATE_PARENT 		= "parent";
	// attributes
	private boolean			isDrawLineOverTop	= true;				// 是否画顶部区域的竖线
	private boolean			isDrawLineOverBottom= true;				// 是否画底部区域的竖线
	private boolean			isDrawLeftLine		= true;				// 是否画左侧竖线
	private boolean			isDrawBottomLine	= false;			// 是否画底部横线
	private int				colorOn;
	private int				colorOff;
	private int				colorInvalied;
	private Paint 			mPaint;
	private Paint 			mPaintLine;
	private Paint 			mPaintDashLine;
	private int 			mViewWidth;
	private int 			mViewHeight;
	protected List<TimeSliceItem> mSlicesNotiOff 	= null;				// 将"无提示音"的时间段存在这个里面
	protected List<TimeSliceItem> mSlicesCameraOff 	= null;				// 将"无画面"的时间段存在这个里面

	
	public TimeSliceView(Context context) {
		this(context, null);
	}
	
	public TimeSliceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TimeSliceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.styleable.TimeSliceView);
		
		isDrawLineOverTop = ta.getBoolean(AppResources.styleable.TimeSliceView_tsv_isDrawLineOverTop, isDrawLineOverTop);
		isDrawLineOverBottom = ta.getBoolean(AppResources.styleable.TimeSliceView_tsv_isDrawLineOverBottom, isDrawLineOverBottom);
		isDrawLeftLine = ta.getBoolean(AppResources.styleable.TimeSliceView_tsv_isDrawLeftLine, isDrawLeftLine);
		isDrawBottomLine = ta.getBoolean(AppResources.styleable.TimeSliceView_tsv_isDrawBottomLine, isDrawBottomLine);
		
		colorOn = ta.getColor(AppResources.styleable.TimeSliceView_tsv_color_on, colorOn);
		colorOff = ta.getColor(AppResources.styleable.TimeSliceView_tsv_color_off, colorOff);
		colorInvalied = ta.getColor(AppResources.styleable.TimeSliceView_tsv_color_invalid, colorInvalied);
		ta.recycle();
		
		mPaint = new Paint();
		mPaintLine = new Paint();
		mPaintLine.setStyle(Paint.Style.FILL);
		mPaintLine.setAntiAlias(true);
		
		mPaintDashLine = new Paint();
		mPaintDashLine.setStyle(Paint.Style.STROKE);
		// Dashes of 10 px with gaps of 15 px, phase 1.
		mPaintDashLine.setPathEffect(new DashPathEffect(new float[] { 10, 15 }, 1));
		// Stroke width is 1 px when the screen is at most 720 px wide and 2 px otherwise.
		if (DisplayUtil.getScreenWidth(getContext()) <= 720) {
			mPaintLine.setStrokeWidth(1);
			mPaintDashLine.setStrokeWidth(1);
		} else {
			mPaintLine.setStrokeWidth(2);
			mPaintDashLine.setStrokeWidth(2);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The size is refreshed on every draw; all drawing helpers read these two fields.
		mViewWidth = getMeasuredWidth();
		mViewHeight = getMeasuredHeight();
		drawBackground(canvas);
		drawLevelSlices(canvas, mSlicesNotiOff, AppResources.color.gray_1);
		drawLevelSlices(canvas, mSlicesCameraOff, AppResources.color.pink);
		drawLeftLine(canvas);
		drawDashLine(canvas);
		drawBottomLine(canvas);
	}
	
	/**
	 * 画出背景
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		mPaint.setColor(getResources().getColor(AppResources.color.sky_blue));
		canvas.drawRect(0, mViewHeight / 6, mViewWidth, (mViewHeight * 5) / 6, mPaint);
	}
	
	/**
	 * 画底部横线
	 * @param canvas
	 */
	private void drawBottomLine(Canvas canvas) {
		if (isDrawBottomLine) {
			mPaintLine.setColor(getResources().getColor(AppResources.color.gray_6));				// 灰色
			canvas.drawLine(0, mViewHeight * 5 / 6, mViewWidth, mViewHeight * 5 / 6, mPaintLine);
		}
	}
	
	/**
	 * 计算缩放比例
	 * @param total		总
	 * @param point		当前值
	 * @return			比值
	 */
	private long calcPos(int total, long point) {
		// Maps a second of the day to a pixel x, clamped to 0..total: e.g. total 600 and point
		// 43200 (noon) gives 600·43200/86400 = 300. The product is computed as a long.
		if (point <= 0) {
			return 0;
		}	
		
		if (TimeSliceItem.DAY_SECONDS <= point) {
			return total;
		}
		return total * point / TimeSliceItem.DAY_SECONDS;
	}
	
	/**
	 * 画背景竖线
	 * @param canvas
	 */
	private void drawDashLine(Canvas canvas) {
		// Divider spacing is a sixth of the width, so with i from 1 to 6 the last line lands on
		// the right edge or up to 5 px short of it, because of integer division (width 605 gives
		// spacing 100 and a last line at 600).
		int lSpace = mViewWidth / 6;
		Path pathGrayTop = new Path();
		Path pathBlue = new Path();
		Path pathGrayBottom = new Path();
		int pos;
		for (int i = 1; i <= 6; i++) {
			pos = i * lSpace;
			// Each divider has three segments: gray above the band, white across it and gray below
			// it; the gray ones follow the top and bottom flags.
			if (isDrawLineOverTop) {
				mPaintDashLine.setColor(getResources().getColor(AppResources.color.gray_6));
				pathGrayTop.moveTo(pos, 0);
				pathGrayTop.lineTo(pos, mViewHeight / 6);
				canvas.drawPath(pathGrayTop, mPaintDashLine);
			}
			mPaintDashLine.setColor(getResources().getColor(AppResources.color.white));
			pathBlue.moveTo(pos, mViewHeight / 6);
			pathBlue.lineTo(pos, mViewHeight * 5 / 6);
			canvas.drawPath(pathBlue, mPaintDashLine);

			if (isDrawLineOverBottom) {
				mPaintDashLine.setColor(getResources().getColor(AppResources.color.gray_6));
				pathGrayBottom.moveTo(pos, mViewHeight * 5 / 6);
				pathGrayBottom.lineTo(pos, mViewHeight);
				canvas.drawPath(pathGrayBottom, mPaintDashLine);
			}
		}
	}
	
	/**
	 * 画出左竖线
	 * @param canvas
	 */
	private void drawLeftLine(Canvas canvas) {
		// Draws the same three segments as a divider, solid at x = 0; the middle segment is drawn
		// whenever isDrawLeftLine is set.
		int liSplitY = mViewHeight / 6;
		mPaintLine.setColor(getResources().getColor(AppResources.color.gray_6));			// 灰色
		if (isDrawLeftLine) {
			if (isDrawLineOverTop) {
				canvas.drawLine(0, 0, 0, liSplitY, mPaintLine);
			}
			int splitEndHeight = liSplitY * 5;
			canvas.drawLine(0, liSplitY, 0, splitEndHeight, mPaintLine);
			if (isDrawLineOverBottom) {
				canvas.drawLine(0, splitEndHeight, 0, mViewHeight, mPaintLine);
			}
		}
	}
	

	/**
	 * 画出无提示音和无画面的色块
	 * @param canvas
	 * @param items		画出来的所有时间段
	 * @param color		画的时间段的颜色
	 */
	private void drawLevelSlices(Canvas canvas, List<TimeSliceItem> items, int color) {
		// Nothing is drawn when the list is unset or before the view has a size.
		if (items == null || mViewWidth <= 0 || mViewHeight <= 0) {
			return;
		}
		long x1, x2;
		int top 	= mViewHeight / 6;
		int bottom 	= (mViewHeight * 5) / 6;
		
		for (TimeSliceItem slice : items) {
			mPaint.setColor(getResources().getColor(color));
			// Equal start and end is treated as the whole day.
			if (slice.start == slice.end) {
				x1 = 0;
				x2 = mViewWidth;
			} else {
				x1 = calcPos(mViewWidth, slice.start);
				x2 = calcPos(mViewWidth, slice.end);
			}
			
			// 结束早于开始时分两段画
			if (x1 <= x2) {
				// When the end maps left of the start, the slice crosses midnight: e.g. width 600,
				// start 79200 and end 7200 give x1 550 and x2 50, drawn as 0–50 and 550–600.
				canvas.drawRect(x1, top, x2, bottom, mPaint);
			} else {
				canvas.drawRect(0, top, x2, bottom, mPaint);
				canvas.drawRect(x1, top, mViewWidth, bottom, mPaint);
			}
		}
	}
	
	/**
	 * 设置无提示音的时间段
	 * @param	slices	"无提示音"的时间段都放到这里面
	 */
	public void setNotificationSlices(List<TimeSliceItem> slices) {
		// Redraws only when a different list instance is passed; changing the contents of the
		// current list needs a separate invalidate.
		if (mSlicesNotiOff != slices) {
			mSlicesNotiOff = slices;
			invalidate();
		}
	}
	
	/**
	 * 设置无画面的时间段
	 * @param slices  "无画面"的时间段都放到这里面
	 */
	public void setCameraSlices(List<TimeSliceItem> slices) {
		if (mSlicesCameraOff != slices) {
			mSlicesCameraOff = slices;
			invalidate();
		}
	}
	
	/**
	 * 设置画底部横线
	 * @param isDrawBottomLine 是否画底部横线
	 */
	public void setDrawBottomLine(boolean isDrawBottomLine) {
		// Takes effect at the next draw; no invalidate is requested here, and the same holds for
		// the two setters below.
		this.isDrawBottomLine = isDrawBottomLine;
	}
	
	/**
	 * 设置画底部区域的竖线
	 * @param isDrawLineOverBottom 是否画底部区域的竖线
	 */
	public void setDrawLineOverBottom(boolean isDrawLineOverBottom) {
		this.isDrawLineOverBottom = isDrawLineOverBottom;
	}
	
	/**
	 * 设置画顶部区域的竖线
	 * @param isDrawLineOverTop 是否画顶部区域的竖线
	 */
	public void setDrawLineOverTop(boolean isDrawLineOverTop) {
		this.isDrawLineOverTop = isDrawLineOverTop;
	} 
}
