/*
 * Pans a wide welcome picture sideways behind the screen, scaled to the full screen height with
 * its aspect ratio kept. While the view is not touched, a Handler message every 30 ms moves the
 * scroll offset 3 px. changeLocation clamps the offset to the scrollable range and reverses
 * direction at either end, so the picture sweeps back and forth. A finger drag pans the picture
 * directly and pauses the timer. The timer restarts on release. Each scrollTo that changes the
 * offset redraws the view, and onDraw queues the next step.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import android.graphics.Point;
import com.cydedex.support.util.ScreenUtil;

public class StartBgView extends View implements View.OnTouchListener {
	private static final int STEP_LENGTH = 3;
	private static final int DELAY_TIME = 30;
	private int layoutWidth = 0;
	private int		viewWidth	= 0;
	private int 	viewHeight 	= 0;
	private Rect viewRect;
	private Rect pictureRect;
	private Point targetPoint = new Point();
	private float oldX = 0;
	private boolean isInTouch = false;
	private float derection = 0;
	
	// Auto-scrolls the background one step in the current direction
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Moves 3 px right when derection is zero or positive, otherwise 3 px left. getWidth()
			// is the measured, image-wide width, and it bounds the clamp.
			changeLocation(targetPoint.x += (derection >= 0 ? 1 : -1)*STEP_LENGTH, getWidth());
		};
	};
	private BitmapDrawable bitmapDrawable;
	
	public StartBgView(Context context) {
		this(context, null);
	}

	public StartBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Must run before the first measure and draw, because it fills pictureRect, viewRect,
		// viewWidth and viewHeight.
		getImageSize();
		bitmapDrawable = (BitmapDrawable)this.getResources().getDrawable(R.drawable.welcome);
		setOnTouchListener(this);
	}

	public StartBgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// pictureRect covers the whole bitmap, so the full image is stretched into viewRect.
		canvas.drawBitmap(bitmapDrawable.getBitmap(), pictureRect, viewRect, null);
		
		// Re-arming from every draw keeps the animation going, and the hasMessages check keeps at
		// most one step pending.
		if (!isInTouch && !mHandler.hasMessages(0))
			mHandler.sendEmptyMessageDelayed(0, DELAY_TIME);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's spec is ignored so that the view is as wide as the scaled image and can
		// scroll past the screen edge.
		setMeasuredDimension(viewWidth, viewHeight);
	}

	private void getImageSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are read and no pixels are
		// allocated.
		BitmapFactory.decodeResource(this.getResources(), R.drawable.welcome, options);
		pictureRect = new Rect(0, 0, options.outWidth, options.outHeight);
		
		layoutWidth = ScreenUtil.getScreenWidth(getContext());
	
		viewHeight	= ScreenUtil.getScreenHeight(getContext());
		double rate = (options.outWidth/(double)options.outHeight);
        // Example: a 1600x900 image on a 1920 px tall screen gives a rate of about 1.778 and a
        // viewWidth of 3413.
        viewWidth	= (int) (viewHeight * rate);
		viewRect = new Rect(0, 0, viewWidth, viewHeight);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isInTouch = true;
			oldX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			isInTouch = true;
			// The value is positive when the finger moves left, so after release the auto-scroll
			// keeps going the way the user dragged.
			derection = oldX - event.getX();
			changeLocation(targetPoint.x += (oldX-event.getX()), getWidth());
			oldX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isInTouch = false;
			if (!mHandler.hasMessages(0))
				mHandler.sendEmptyMessageDelayed(0, DELAY_TIME);
			break;
		default:
			break;
		}
		return true;
	}
	
	private void changeLocation(float x, int width) {
		// Clamps x to the range 0 to width-layoutWidth. For example, 3413 wide on a 1080 screen
		// allows 0 to 2333.
		if (x < 0) {
			targetPoint.x = 0;
		}else if (x > width-layoutWidth) {
			targetPoint.x = width-layoutWidth;
		}else {
			targetPoint.x = (int)x;
		}
		// When the picture is no wider than the screen, nothing can scroll and the offset stays at
		// 0.
		if (width <= layoutWidth) {
			targetPoint.x = 0;
		}
		// Reaching either end turns the direction around for the next timer step.
		if (targetPoint.x == 0 ) {
			derection = 1;
		}else if (targetPoint.x == (viewWidth-layoutWidth)) {
			derection = -1;
		}
		scrollTo(targetPoint.x, 0);
	}
	
	public void scrollToCenter() {
		// Adds a quarter of the scrollable range. For example, (3413-1080)/4 is 583.
		scrollTo(targetPoint.x += (viewWidth-layoutWidth)/4, 0);
	}
}
