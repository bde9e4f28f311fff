/*
 * Shows a horizontally scrolling time axis whose drawing and time-to-pixel mapping are handed to a
 * TimeAxisController, while the view itself owns the scroll offset through a Scroller. Touch
 * events set a mode flag (none, drag or zoom) that decides which listener is called. Single-finger
 * scrolls from the GestureDetector become smoothScrollBy calls, clamped to the range from
 * mMinScroll to mMaxScroll. Multi-touch events go to the zoom listener and suppress scrolling and
 * scroll notifications. mMaxScroll is recomputed from the controller's end time only in
 * setTimeRange and setStretchScale, so one of them must run before clamping reflects the real
 * range.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import java.util.List;

public class TimeAxisScroll extends View {
	
	public static final int DEF_BOUND_COLOR = 0xFFD0D0D0;
	public static final int DEF_BKG_FILL_COLOR = 0xFF181B1C;
	public static final int DEF_PADDING_TOP = 0;
	public static final int DEF_PADDING_BOTTOM = 0;
	
	public interface OnTouchZoomListener {
		
		void onZoomStart(MotionEvent event);
		void onZoomFinish(MotionEvent event);
		void onZoomMove(MotionEvent event);
	}
	
	public interface OnTouchDragListener {
		
		void onTouchStart(MotionEvent event);
		void onDragFinish(MotionEvent event);
	}
	
	public interface OnScrollListener {
		
		void onScrollChanged(int l, int oldl);
	}

    public interface OnArrivedEdgeListener {
        void onArrived(boolean bEnd, long timeStamp);
    }

	//------------------
	private static final int ACTION_POINTER_UP_DELAY_INTERVAL = 1000;
	/**
	 * Top and bottom padding in pixels, pushed into the view's own padding by setPaddingTB; onDraw
	 * shifts the canvas down by mPaddingTop.
	 */
	protected float mPaddingTop = 0;
	protected float mPaddingBottom = 0;
	protected int mBoundColor = DEF_BOUND_COLOR;
	protected int mBkgColor = DEF_BKG_FILL_COLOR;
	/**
	 * Scroll-X bounds in pixels for smoothScrollBy; mMinScroll stays 0 here, and mMaxScroll is the
	 * controller position of the end time.
	 */
	protected int mMinScroll = 0;
	protected int mMaxScroll = 0;
	
	private Scroller mScroller;
	private GestureDetector mGesDetector;
	private TimeAxisController mTimeAxisController;
	private Paint mBoundPaint;
	/**
	 * One of the MODE_ constants; while it is MODE_ZOOM, onScroll ignores movement and
	 * onScrollChanged sends no notifications.
	 */
	private int mTouchMode = MODE_NULL;
	private OnScrollListener mOnScrollListener = null;
	private OnTouchDragListener mOnDragListener = null;
	private OnTouchZoomListener mOnZoomListener = null;
    private OnArrivedEdgeListener mEdgeListener = null;

    private final static int MODE_NULL = 0;
	private final static int MODE_DRAG = 1;
	private final static int MODE_ZOOM = 2;
	
	public TimeAxisScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs);
		
		mScroller = new Scroller(context);
		mGesDetector = new GestureDetector(context, new CustomGestureListener());
		
		// The view has no size yet, so the controller's side padding starts at half the screen
		// width; onSizeChanged replaces it with half the real view width.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);  
		int screenWidth = wm.getDefaultDisplay().getWidth();
		
		mTimeAxisController = new TimeAxisController(context, attrs);
		mTimeAxisController.setPadding(screenWidth / 2, screenWidth / 2);
	}
	
	public void addSectionByOfftime(List<TimeSliceItem> listItems) {
		
		mTimeAxisController.addRegionOfftime(listItems);
		invalidate();
	}

	@Override
	public void computeScroll() {
		
		// While the scroller is animating, each frame jumps to its current position and posts
		// another invalidate, which leads back here; once computeScrollOffset returns false the
		// loop stops.
		if (mScroller.computeScrollOffset()) {
			
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
		
		super.computeScroll();
	}
	
	public long getBeginTime() {
		return mTimeAxisController.getBeginTime();
	}
	
	public long getEndTime() {
		return mTimeAxisController.getEndTime();
	}
	
	public PointF getScaleRange() {
		return mTimeAxisController.getScaleRange();
	}
	
	public List<List<TimeSliceItem>> getSectionByOfftime() {
		return mTimeAxisController.getRegionOfftime();
	}
	
	public float getStretchScale() {
		return mTimeAxisController.getStretchScale();
	}
	
	@SuppressLint({ "WrongCall", "DrawAllocation" })
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// The clip rectangle is in scrolled canvas coordinates, so its left edge is the current
    	// scroll X. Translating by it puts the controller's origin at the visible left edge, and
    	// the visible offset and width tell it which part of the axis to draw.
    	int saveCount = canvas.save();
    	Rect clipBounds = canvas.getClipBounds();
    	canvas.translate(clipBounds.left + getPaddingLeft(), mPaddingTop);
    	
    	mTimeAxisController.onDraw(canvas, clipBounds.left, clipBounds.width());

    	canvas.restoreToCount(saveCount);
     }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Width simply follows the parent's spec; only the height depends on content.
		int measuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int measuredHeight = calcLayoutHeight(heightMeasureSpec);
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	 }
	
	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        
        // Listeners hear only horizontal changes, and nothing while zooming.
        if (mTouchMode != MODE_ZOOM) {
        	
        	if (mOnScrollListener != null && l != oldl) {
        		
        		mOnScrollListener.onScrollChanged(l, oldl);
        	}
        }
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// The background bitmap is rebuilt at the new size on every size change.
		mTimeAxisController.setPadding(w / 2, w / 2);
		setBackgroundDrawable(createBackgroundDrawable(w, h));
		super.onSizeChanged(w, h, oldw, oldh);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isEnabled()) {

        	switch(event.getActionMasked()) {
        		
        	case MotionEvent.ACTION_DOWN:
        		{

        		mTouchMode = MODE_DRAG;
        		if (mOnDragListener != null) {
        			mOnDragListener.onTouchStart(event);
        		}
        	}
        	break ;
        	
        	case MotionEvent.ACTION_UP:
        	case MotionEvent.ACTION_CANCEL:
        		// The drag-finish callback fires only if no second finger joined; after a pinch
        		// the mode is ZOOM, so lifting the last finger sends nothing here.
        		if (mTouchMode == MODE_DRAG) {
        			
        			mTouchMode = MODE_NULL;
        			if (mOnDragListener != null) {
        				mOnDragListener.onDragFinish(event);
        			}
				}
        	break ;
        			
        	case MotionEvent.ACTION_POINTER_DOWN:
        		{
        			// Returning true keeps multi-touch events away from the gesture detector.
        			mTouchMode = MODE_ZOOM;
        			if (mOnZoomListener != null) {
        				mOnZoomListener.onZoomStart(event);
        			}
        			
        			return true;
			}
        			
        	case MotionEvent.ACTION_POINTER_UP:
        		{
        		// The mode stays ZOOM, so the finger still down cannot scroll the axis; the
        		// delayed message clears the mode after 1000 ms.
        		mTouchMode = MODE_ZOOM;
        		if (mOnZoomListener != null) {
        			mOnZoomListener.onZoomFinish(event);
        		}
        		
        		//start delay event
        		mHandler.sendEmptyMessageDelayed(MSG_DEAL_ACTION_POINTER_UP_DELAY, ACTION_POINTER_UP_DELAY_INTERVAL);
        		
        		return true;
			}
    			
    		case MotionEvent.ACTION_MOVE:
    			{
                // Only moves with at least two pointers in zoom mode go to the zoom listener;
                // everything else falls through to the detector, which produces scrolling.
                if (mTouchMode == MODE_ZOOM && 2 <= event.getPointerCount()) {
                    if (mOnZoomListener != null) {
                    	mOnZoomListener.onZoomMove(event);
                    }

                    return true;
                }
                
                break;
			}
    		}

            // Even when disabled, events still reach the detector; onScroll checks isEnabled
            // itself.
            return mGesDetector.onTouchEvent(event);
        }

        return mGesDetector.onTouchEvent(event);
    }

    
	public long positionToTime(int position) {
		return mTimeAxisController.positionToTime(position);
	}
	
	public void removeClipTimeRegion() {
		
		mTimeAxisController.removeClipTimeRegion();
		invalidate();
	}
	
	public void setClipTimeRegion(TimeSliceItem param) {
		
		mTimeAxisController.setClipRegionTime(param);
		invalidate();
	}
	
	public void setOnArrivedEdgeListener (OnArrivedEdgeListener param) {
		mEdgeListener = param;
	}
	
	public void setOnScrollListener(OnScrollListener param) {
		mOnScrollListener = param;
	}
	
	public void setOnTouchDragListener (OnTouchDragListener param) {
		mOnDragListener = param;
	}
	
	public void setOnTouchZoomListener (OnTouchZoomListener param) {
		mOnZoomListener = param;
	}

	public void setScaleRange(float minScale, float maxScale) {
		mTimeAxisController.setScaleRange(minScale, maxScale);
    }
	
    public void setSectionByOfftime(List<List<TimeSliceItem>> param) {
    	
    	mTimeAxisController.setRegionOfftime(param);
    	invalidate();
    }
    
    public boolean setStretchScale(float scale, long centerTime) {
    	
    	// Nothing changes unless the controller accepts the scale; the scroll bound is then
    	// recomputed, because the end time's pixel position depends on the scale.
    	if (mTimeAxisController.setStretchScale(scale)) {
    		
    		mMaxScroll = mTimeAxisController.timeToPosition(mTimeAxisController.getEndTime());
    		
    		if (mTimeAxisController.getBeginTime() <= centerTime) {
    			
    			int pos = mTimeAxisController.timeToPosition(centerTime);
    			// A zero-distance startScroll sets the scroller's final X to pos, so the next
    			// computeScroll jumps there without animation; a centerTime before the begin time
    			// leaves the offset unchanged.
    			mScroller.startScroll(pos, mScroller.getFinalY(), 0, 0);
    		}
    		
    		postInvalidate();
    		return true;
		}
    	
    	return false;
    }
    //隐藏上下截图框
    public void setTimeAxisScrollOnlyContentVisible(boolean flag) {
        // True drops the top and bottom padding, false restores it from the dimension resources;
        // the controller is told too, so content height and padding stay in step.
        if (flag) {
            mPaddingTop = 0;
            mPaddingBottom = 0;
        }
        else {
        	mPaddingTop = getResources().getDimensionPixelOffset(AppResources.dimen.TimeAxisViewNew_scrollPaddingTop);
        	mPaddingBottom = getResources().getDimensionPixelOffset(AppResources.dimen.TimeAxisViewNew_scrollPaddingBottom);
        }
        mTimeAxisController.setTimeAxisScrollOnlyContentVisible(flag);
        setPaddingTB(mPaddingTop, mPaddingBottom);
        invalidate();
    }


	
	public void setTimeRange(long lBeginTime, long lEndTime) {
		
		mTimeAxisController.setTimeRange(lBeginTime, lEndTime);
		// The end time's position becomes the rightmost scroll offset.
		mMaxScroll = mTimeAxisController.timeToPosition(lEndTime);
	}
	
	public void smoothScrollBy(int dx) {

		// Clamping is measured from the scroller's target, not its current position. With
		// mMaxScroll 1000, final X 950 and dx 120, dx becomes 50; with final X 30 and dx -80, dx
		// becomes -30.
		if (dx != 0) {
			
			if(mMaxScroll < mScroller.getFinalX() + dx){
				dx =  mMaxScroll - mScroller.getFinalX();
			}
			
			if (mScroller.getFinalX() + dx < mMinScroll) {
				dx = mMinScroll - mScroller.getFinalX();
			}
		}

        Logger.logDebugTagged("TimeAxisView", "----------dx:" + dx);

        if (0 != dx) {
            // Starting at the previous final X chains successive scrolls, so a new call during an
            // animation continues from where the last one was heading.
            mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, 0);
            postInvalidate();
        }
    }
	
	 public void smoothScrollTo(int x) {		 
	     // The target is made relative to the scroller's final X, so the same clamping applies.
	     smoothScrollBy(x - mScroller.getFinalX());
	 }
	
	public int timeToPosition(long lTime) {
		return mTimeAxisController.timeToPosition(lTime);
	}
	
	private final static int MSG_DEAL_ACTION_POINTER_UP_DELAY = 1;
	/**
	 * Created without a looper argument, so it runs on the thread that constructs the view.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_DEAL_ACTION_POINTER_UP_DELAY:
				
				mTouchMode = MODE_NULL;
				break;
			}
		}
	};
    
	////////////////////////////////////////////////////////////////
	
	private int calcLayoutHeight(int measureSpec) {
		
		int layoutHeight = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		// Only an exact spec is honoured; an AT_MOST or UNSPECIFIED spec takes padding plus
		// content height, ignoring any AT_MOST limit.
		if (specMode == MeasureSpec.EXACTLY) {
			
			layoutHeight = specSize;
		}
		else {
			
			layoutHeight = getPaddingTop() + getPaddingBottom() + mTimeAxisController.calcContentHeight();
		}
		
		return layoutHeight;
	}
	
	private Drawable createBackgroundDrawable(int w, int h) {
		
		Logger.logDebugMessage("width = " + w + " -- height = " + h);
		
		// A new ARGB bitmap the full size of the view is allocated on each call;
		// Bitmap.createBitmap throws if either size is zero.
		Bitmap bkgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas recCanvas = new Canvas(bkgBitmap);
		
		recCanvas.drawColor(mBkgColor);
		recCanvas.drawLine(0, 0, w, 0, getBoundPaint());
		recCanvas.drawLine(0, h, w, h, getBoundPaint());
		
		return new BitmapDrawable(bkgBitmap);
	}
	
	private Paint getBoundPaint() {
		
		// Built lazily; setBoundColor nulls it so that the next call picks up the new color.
		if (mBoundPaint == null) {
			
			mBoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mBoundPaint.setAntiAlias(true);
			mBoundPaint.setColor(mBoundColor);
			mBoundPaint.setStyle(Paint.Style.FILL);
			mBoundPaint.setStrokeWidth(4);
		}
		
		return mBoundPaint;
	}
	
	private void initAttrs(AttributeSet attrs) {
		
		if (attrs != null) {
				
			// The typed array is recycled in finally so that it is released even if reading an
			// attribute throws.
			TypedArray typedArr = getContext().obtainStyledAttributes(attrs, AppResources.styleable.TimeAxisView);
				
			try {
					
				float paddingTop = typedArr.getDimension(AppResources.styleable.TimeAxisView_scrollPaddingTop, 0);
				float paddingBottom = typedArr.getDimension(AppResources.styleable.TimeAxisView_scrollPaddingBottom, 0);
				int boundColor = typedArr.getColor(AppResources.styleable.TimeAxisView_scrollBoundColor, DEF_BOUND_COLOR);
				int fillColor = typedArr.getColor(AppResources.styleable.TimeAxisView_scrollFillColor, DEF_BKG_FILL_COLOR);

				setBoundColor(boundColor);
				setFillBgColor(fillColor);
				setPaddingTB(paddingTop, paddingBottom);
			}
      	    finally {
					
      	      typedArr.recycle();
      	    }
		}
	}
	
	private void setBoundColor(int boundColor) {
		
		// A new color discards the cached paint; the same color keeps it.
		if (mBoundColor != boundColor) {
			
			mBoundColor = boundColor;
			mBoundPaint = null;
		}
	}
	
	private void setFillBgColor(int fillColor) {
		
		if (mBkgColor != fillColor) {
			
			mBkgColor = fillColor;
		}
	}
	
	private void setPaddingTB(float paddingTop, float paddingBottom) {
		
		if (mPaddingTop != paddingTop) {
			
			mPaddingTop = paddingTop;
		}
		
		if (mPaddingBottom != paddingBottom) {
			
			mPaddingBottom = paddingBottom;
		}
		
		// The float paddings are truncated to whole pixels here.
		setPadding(getPaddingLeft(), (int) mPaddingTop, getPaddingRight(), (int)mPaddingBottom);
	}
	
	
	////////////////////////////////////////////////////////////////
	class CustomGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			
			// Returning true for the down event is what lets the detector go on to report onScroll
			// for the gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			// Flings are not consumed and start no fling animation.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			if (isEnabled() && mTouchMode != MODE_ZOOM) {
				
				// distanceX is the previous x minus the current x, so dragging left gives a
				// positive dx and moves toward later times.
				int dx = (int)distanceX;
				smoothScrollBy(dx);
				// 时间轴滑到 最后,可以开始加上事件监听!
				if(mEdgeListener != null ){
	     				
	 				// The check runs after smoothScrollBy has already clamped the target, using
	 				// the unclamped dx. With mMaxScroll 1000, a target already at 1000 and dx 20,
	 				// 1020 exceeds the bound, so the end listener fires, and it fires again on
	 				// every further move past the edge.
	 				if( mMaxScroll < mScroller.getFinalX() + dx){
	 					mEdgeListener.onArrived(true, mTimeAxisController.getEndTime());
	 				}
	 				
	     			if( mScroller.getFinalX() + dx < mMinScroll )
	     				mEdgeListener.onArrived(false, mTimeAxisController.getBeginTime());
				}

			}
			
			// Returning false leaves the event unconsumed by the detector, though the scroll has
			// already been applied.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			return false;
		}
	}
	
}
