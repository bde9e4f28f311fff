/*
 * Draws a square, self-animating download indicator made of a gray ring, a translucent accent arc
 * that sweeps around repeatedly, an accent progress arc and a centered title. startTimer launches
 * three CountdownTimers. Two of them advance mBgProgress and mProgress and send MSG_TIMER to
 * mHandler, which invalidates the view. The third, started with startTimeout, cancels those two
 * animating timers. setProgress and setText overwrite the drawn values directly. stopTimer cancels
 * the timers, and detaching from the window also clears pending messages.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.AppResources;

import app.util2.CountdownTimer;

public class CircleProgressView extends View {

	private static final int TOTAL_ANGLES = 360;
	private static final int TIMER_INTERVAL_BG = 50;
	private static final int TIMER_INTERVAL = 1000;
	private static final int MSG_TIMER = 1;
	/**
	 * Equals 540 TIMER_INTERVAL periods; at 0.6 degrees per tick the progress arc has grown about
	 * 324 degrees, roughly 90% of the circle, by the time both animations stop.
	 */
	private static final int TIMER_OUT_INTERVAL = 540000;
	private Context mContext;
	private String mTitleText = "Downloading";
	private Paint mPaintTextTitle;
	private int mTextTitleSize = 32;
	private int mTextTitleColor = 0xff888888;
	private int mCircleFillColor;
	/**
	 * Stroke width in pixels; onDraw insets the arc bounds by half of it.
	 */
	private int mStrokeWidth = 30;//circle width
	/**
	 * Sweep of the background animation in degrees, cycling from 0 to 720 in 10-degree steps.
	 */
	private float mBgProgress = 0;
	/**
	 * Sweep of the progress arc in degrees; it is drawn only while it is at most 360.
	 */
	private float mProgress = 0;
	private CountdownTimer mUpdateBgProgressTimer = null;
	private CountdownTimer mUpdateProgressTimer = null;
	private CountdownTimer mUpdateProgressTimeoutTimer = null;

	private CountdownTimer.TimerCallback onUpdateBgProgressTimerListener = new CountdownTimer.TimerCallback() {

		@Override
		public void onTimer(int stage) {
			// update UI
			mBgProgress =  mBgProgress+(float)10;
			mHandler.sendEmptyMessage(MSG_TIMER);

			// When the sweep reaches 720 degrees, after 72 ticks, it wraps to 0, so one cycle is a
			// filling lap followed by an emptying lap.
			if(mBgProgress/360 == 2){
				mBgProgress = 0;
			}
		}
	};


	private CountdownTimer.TimerCallback onUpdateProgressTimerListener = new CountdownTimer.TimerCallback() {

		@Override
		public void onTimer(int stage) {
			// update UI
			mProgress =  (float) (mProgress+0.6);
			mHandler.sendEmptyMessage(MSG_TIMER);

		}
	};

	private CountdownTimer.TimerCallback onUpdateProgressTimeoutListener = new CountdownTimer.TimerCallback() {

		@Override
		public void onTimer(int stage) {
			// Stops both animations but keeps the last sweep values, so the view goes on showing
			// its final frame.
			if (mUpdateBgProgressTimer != null) {
				mUpdateBgProgressTimer.cancel();
				mUpdateBgProgressTimer = null;
			}
			if (mUpdateProgressTimer != null) {
				mUpdateProgressTimer.cancel();
				mUpdateProgressTimer = null;
			}
		}
	};


	/**
	 * Created without a Looper argument, so invalidate runs on the thread that built the view,
	 * whatever thread the timer callbacks use.
	 */
	Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TIMER) {
				//refresh view
				invalidate();
			}
		}
	};

	public CircleProgressView(Context context){
		this(context, null);
	}

	public CircleProgressView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext =  context;
		// The background arc color is read once here, while the progress arc reads the same
		// resource again on every draw.
		mCircleFillColor = mContext.getResources().getColor(AppResources.color.color_accent);
		init(attrs, defStyle);
	}
	
	private void init(AttributeSet attrs, int defStyle) {
		// load the styled attributes and set their properties
		TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.styleable.CircleProgressView, defStyle, 0);
		
		// The title is replaced only when the attribute exists; size and color fall back to the
		// field defaults.
		if (a.hasValue(AppResources.styleable.CircleProgressView_cp_title_text)) {
			mTitleText = a.getString(AppResources.styleable.CircleProgressView_cp_title_text);
		}
		mTextTitleSize = a.getDimensionPixelSize(AppResources.styleable.CircleProgressView_cp_title_size, mTextTitleSize);
		mTextTitleColor = a.getColor(AppResources.styleable.CircleProgressView_cp_title_color, mTextTitleColor);

		a.recycle();
		
		// Set up a default TextPaint object
		initPaint();
	}
	
	private void initPaint(){
		mPaintTextTitle = new Paint();
		mPaintTextTitle.setTextSize(mTextTitleSize);
		mPaintTextTitle.setAntiAlias(true);
		mPaintTextTitle.setColor(mTextTitleColor);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopTimer();
		// Clearing queued messages keeps a pending MSG_TIMER from invalidating the detached view.
		if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int radian = 360;
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		Paint	paint = new Paint();
		RectF oval = new RectF();

		paint.setAntiAlias(true); 	// 设置画笔为抗锯齿
		paint.setColor(Color.rgb(233, 233, 233)); 	// 设置颜色
		canvas.drawColor(Color.TRANSPARENT);

		paint.setStrokeWidth(mStrokeWidth); 	// 线宽
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);

		// Insetting by half the stroke keeps the 30 px stroke inside the view: with a width of 300
		// the arc path spans 15 to 285.
		oval.left = mStrokeWidth/2; 	// 左上角x
		oval.top = mStrokeWidth/2; 	// 左上角y
		oval.right = width-mStrokeWidth/2; 	// 右下角x
		oval.bottom = height-mStrokeWidth/2; 	// 右下角y

		canvas.save();
		// A full gray circle forms the track under both arcs.
		canvas.drawArc(oval, -90, radian, false, paint);  	//绘制圆圈，进度条背景
		// First lap: the translucent accent arc grows clockwise from 12 o'clock.
		if (mBgProgress<=360) {
			paint.setColor(mCircleFillColor);
			paint.setAlpha(50);
			canvas.save();
			canvas.drawArc(oval, -90, mBgProgress, false, paint);
		}else {
			if (mBgProgress<720) {
				paint.setColor(mCircleFillColor);
				paint.setAlpha(50);
				canvas.save();
				// Second lap: the start of the arc moves forward while its end stays at 12
				// o'clock. For example, 450 starts at 0 degrees and sweeps 270.
				canvas.drawArc(oval, -90+(mBgProgress%360), 360-(mBgProgress%360), false, paint);
			}
			paint.setColor(Color.rgb(233, 233, 233));
			paint.setAlpha(0);
			canvas.save();
			canvas.drawArc(oval, -90, mBgProgress%360, false, paint);
		}

		if (mProgress<=360) {
			paint.setColor(mContext.getResources().getColor(AppResources.color.color_accent));
			canvas.save();
			canvas.drawArc(oval, -90, mProgress, false,paint);
		}

		Paint textTitlePaint = new Paint();
		textTitlePaint.setAntiAlias(true);
		textTitlePaint.setTextSize(mTextTitleSize);
		textTitlePaint.setColor(mTextTitleColor);
		float titleWidth = textTitlePaint.measureText(mTitleText);
		canvas.save();
		// The title is centered horizontally, and a baseline at half height plus half the text
		// size roughly centers it vertically.
		canvas.drawText(mTitleText, (width-titleWidth)/2, height/2+mTextTitleSize/2, textTitlePaint);
		canvas.restore();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Both sides use the smaller spec size, which makes the view square so the oval is a
		// circle; the spec modes are ignored.
		width = width < height ? width : height;
		setMeasuredDimension(width, width);
	}


	/**
	 * setProgress
	 * 
	 * @param progress	Scope of 1--100,
	 * 
	 * */
	public void setProgress(int progress){
		// Integer math maps 0–100 to degrees: 50 gives 180, and 33 gives 11880/100 = 118. A
		// running progress timer keeps adding to this value.
		mProgress =  progress * 360/100;
		invalidate();
	}
	
	/** setText */
	public void setText(String text){
		mTitleText = text;
		invalidate();
	}

	/**
	 * Each call creates three new timers. Their callbacks change state only and leave drawing to
	 * mHandler.
	 */
	public void startTimer() {
		mUpdateBgProgressTimer = new CountdownTimer();
		mUpdateBgProgressTimer.start(onUpdateBgProgressTimerListener, 500,TIMER_INTERVAL_BG );

		mUpdateProgressTimer = new CountdownTimer();
		mUpdateProgressTimer.start(onUpdateProgressTimerListener, TIMER_INTERVAL,TIMER_INTERVAL );

		mUpdateProgressTimeoutTimer = new CountdownTimer();
		mUpdateProgressTimeoutTimer.startTimeout(onUpdateProgressTimeoutListener, TIMER_OUT_INTERVAL );
	}

	/**
	 * Unlike the timeout callback, this cancels all three timers.
	 */
	public void stopTimer() {
		if (mUpdateBgProgressTimer != null) {
			mUpdateBgProgressTimer.cancel();
			mUpdateBgProgressTimer = null;
		}
		if (mUpdateProgressTimer != null) {
			mUpdateProgressTimer.cancel();
		}
		if (mUpdateProgressTimeoutTimer != null) {
			mUpdateProgressTimeoutTimer.cancel();
		}
	}
}
