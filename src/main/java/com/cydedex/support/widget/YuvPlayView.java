/*
 * Shows a live video stream and plays its audio. Frames are drawn through an OpenGL YUV renderer
 * when the device supports GL, or otherwise by copying RGB pixels into a bitmap that is drawn on
 * the surface canvas. Callers set the stream size with setVideoSize, which sizes the renderer or
 * bitmap and sets mIsLayoutOk; frames are accepted only while both that flag and the surface flag
 * are true. Layout computes two rectangles: mLayoutView, the resting video area, and mDrawView,
 * the area actually drawn, which pinch, double tap, drag and auto-scroll enlarge and shift within
 * bounds set by minScale and maxScale. A main-thread handler delivers deferred single clicks,
 * relayout requests and repeated auto-scroll steps.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cydedex.R;
import com.cydedex.audio.AudioPlayer;
import com.cydedex.engine.YuvRenderer;
import com.cydedex.support.util.PhoneUtils;
import com.cydedex.support.util.Utils;

public class YuvPlayView extends GLSurfaceView {

	/**
	 * Message codes read by mHandler. A single tap's click is posted with a delay so that a
	 * following double tap can remove it before it fires.
	 */
	public static final int MSG_REQUEST_LAYOUT = (1);
	public static final int MSG_INVALID_BITMAP = (2);
	public static final int MSG_SIMGLE_CLICK_EVENT = (3);
	public static final int MSG_AUTO_SCROLL = (4);
	// 双击速度
	private static final int DOUBLE_CLICK_MAX_TIME_STEP = 200;
	/**
	 * Result of the last horizontal bounds test during a drag. If it is false on release after a
	 * horizontal sweep of more than 40 pixels, the move listener is told instead.
	 */
	private boolean canMoveFrame = true;
	private YuvPlayViewMoveListener mYuvPlayViewMoveListener;

	/**
	 * Evaluated once when the class loads, so every instance uses the same drawing path for the
	 * life of the process.
	 */
	public static final boolean isSupportOpengl = PhoneUtils.IsSupportGLRender();

	protected SurfaceHolder 		mHolder;
	protected YuvRenderer			mYUVRender = null;
	protected Bitmap				mRenderBitmap = null;
	/**
	 * Started in surfaceCreated and stopped in surfaceDestroyed; setAudioData writes to it only in
	 * between.
	 */
	final AudioPlayer 				mAudioPlayer = new AudioPlayer();
	protected int					mStreamWidth = 0;
	protected int					mStreamHeight = 0;
	/**
	 * Width-to-height ratio used by onMeasure and onLayout. While it is positive, the stream size
	 * is never used for measuring.
	 */
	protected float 				mViewRatio	 = 16f/9;
	/**
	 * Set by SetRenderWH once the renderer or bitmap matches the stream size; on the GL path it is
	 * cleared while a resize is pending on the GL thread.
	 */
	protected boolean				mIsLayoutOk = false;
	protected boolean				mIsSurfaceOk = false;
	/**
	 * mLayoutView is the resting video rect from onLayout, and mDrawView is the zoomed and panned
	 * rect actually drawn. Their width ratio is the current zoom factor.
	 */
	final Rect mLayoutView = new Rect(0, 0, 0, 0);
	final Rect mDrawView = new Rect(0, 0, 0, 0);
	
	protected GestureDetector mGestureDetector;
	protected float maxScale = 3.0f;
	protected float minScale = 1.0f;
	protected ScaleType scaleType = ScaleType.FIT_XY;
	protected boolean scaleEnabled = true;
	/**
	 * startDist is the two-finger distance at the last accepted zoom step, and centerPoint is the
	 * anchor that zoom scales around.
	 */
	float startDist, endDist;
	TouchMode touchMode = TouchMode.NONE;
	PointF startPoint = new PointF(0, 0);
	PointF endPoint = new PointF(0, 0);
	Point centerPoint = new Point();
	/**
	 * Time of the last single tap-up. It is reset to 0 once a double tap consumes it, so a third
	 * quick tap does not count again.
	 */
	private long singleClickTime = 0;
	boolean mIsFullScreen = false;
	/**
	 * A Handler built with no arguments uses the looper of the constructing thread, so these
	 * messages run on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REQUEST_LAYOUT) {
				requestLayout();
			}
			else if (msg.what == MSG_SIMGLE_CLICK_EVENT) {
				if (onClickListener != null) {
					onClickListener.onClick(YuvPlayView.this);
				}
			}else if (msg.what == MSG_AUTO_SCROLL) {
				// Each auto-scroll step reposts itself, so this keeps the loop going until
				// checkNeedMove fails or cancelAutoScroll removes the message.
				setAutoScroll((Direction) msg.obj);
			}
		}
	};
	private int statusHeight = 0;

	
	/**
	 * Chooses how onLayout fits the video rect into the view: fill both sides, fit the width, or
	 * fit the height.
	 */
	public enum ScaleType {
		FIT_XY(0),
		//按照宽度缩放
		FIT_X(1),
		FIT_Y(2);
		
		final int nativeInt;
		private ScaleType(int ni) {
            nativeInt = ni;
        }
	}
	
	public enum TouchMode {
		NONE,
		DRAG,
		ZOOM,
	}
	public YuvPlayView(Context context) {
		super(context);
		
		Init(context, null);
	}
	public YuvPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Init(context, attrs);
	}
	
	@SuppressLint("HandlerLeak")
	private void Init(Context context, AttributeSet attrs) {
		
		// Attributes are read first so that the ratio and scale limits are set before the renderer
		// or layout use them.
		initAttrs(attrs);
		
		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.RGB_565);
		
		if(isSupportOpengl){
			// Uses an OpenGL ES 2 renderer that draws only when requestRender is called; without
			// GL the view registers itself for surface callbacks instead.
			setEGLContextClientVersion(2);
			mYUVRender = new YuvRenderer(getContext());
			mYUVRender.setViewRect(mDrawView, mLayoutView.height());
			setRenderer(mYUVRender);
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			// mDrawView is still empty here, so this passes a size of 0 by 0. Any exception from
			// the GL base class is caught inside surfaceChanged.
			surfaceChanged(mHolder, PixelFormat.RGB_565, mDrawView.width(), mDrawView.height());
			requestRender();
		}else{
			mHolder.addCallback(this);
		}

		mGestureDetector = new GestureDetector(context, simpleOnGestureListener);
		// Wraps every touch. onActionEvent zoom and drag tracking always runs first, then the
		// listener given to setOnTouchListener. The gesture detector gets the event only if that
		// listener did not consume it.
		super.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onActionEvent(event);
				boolean result = false;
				if (onTouchListener != null) {
					result |= onTouchListener.onTouch(v, event);
				}
				if (!result) {
					result |= mGestureDetector.onTouchEvent(event);
				}
				return result;
			}
		});
	}
	
	private void initAttrs(AttributeSet attrs) {
		
		if (attrs != null) {
			// getIndex returns positions within the ViewPlay styleable: 0 is the ratio, 1 the max
			// scale, 2 the min scale, 3 the scale type and 4 scale enabled. Other positions are
			// ignored, and the array is recycled even if reading throws.
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.ViewPlay);
			try {
				int indexCnt = typedArray.getIndexCount();
				for (int i = 0; i < indexCnt; i++) {
					int attr = typedArray.getIndex(i);
					switch (attr) {
						case 0: {
							mViewRatio = typedArray.getFloat(attr, mViewRatio);
						}break;
						case 1: {
							maxScale = typedArray.getFloat(attr, maxScale);
						}break;
						case 2: {
							minScale = typedArray.getFloat(attr, minScale);
						}break;
						case 3: {
							// The stored int is used as an ordinal into ScaleType.values(), so it
							// must be 0 to 2.
							int scType = typedArray.getInt(attr, scaleType.ordinal());
							scaleType = ScaleType.values()[scType];
						}break;
						case 4: {
							scaleEnabled = typedArray.getBoolean(attr, scaleEnabled);
						}break;
					}
				}
			}finally{
				typedArray.recycle();
			}
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
		// On the GL path any zoom is dropped by resetting mDrawView to mLayoutView before the base
		// class handles the new size. Exceptions are printed rather than thrown.
		if(isSupportOpengl){
			try {
				resetScale();
				super.surfaceChanged(holder, format, w, h);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		if(isSupportOpengl){
			try {
				super.surfaceCreated(holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Runs on both drawing paths, so setAudioData and setRenderRgb start accepting data from
		// here.
		mAudioPlayer.startPlay();
		mIsSurfaceOk = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		try {
			super.surfaceDestroyed(holder);
		} catch (Exception e) {
		
		}
		
		// The ready flag is cleared before audio stops, so the frame and audio setters stop
		// feeding data. Errors from the base class above are swallowed.
		mIsSurfaceOk = false;
		mAudioPlayer.stopPlay();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
		
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		// Recomputes mLayoutView only when the bounds change, and sets mDrawView to the same rect,
		// which drops any zoom. Example with FIT_X, width 1080, height 1920 and ratio 16/9:
		// tmpHeight is 607, top is 656 and bottom is 1263.
		if (changed) {
			int width = getWidth();
			int height = getHeight();
			int tmpHeight;
			int tmpWidth;
			switch (scaleType) {
			case FIT_X:
				//按照宽度缩放
				tmpHeight = (int) (width / mViewRatio);
				mDrawView.left = mLayoutView.left = 0;
				mDrawView.right = mLayoutView.right = width;
				mLayoutView.top = (height - tmpHeight)/2;
				mLayoutView.bottom = (height + tmpHeight)/2;
				mDrawView.top = mLayoutView.top;
				mDrawView.bottom = mLayoutView.bottom;
				break;
			case FIT_Y:
				tmpWidth = (int) (height * mViewRatio);
				mDrawView.top = mLayoutView.top = 0;
				mDrawView.bottom = mLayoutView.bottom = height;
				mLayoutView.left = (width - tmpWidth)/2;
				mLayoutView.right = (width + tmpWidth)/2;
				mDrawView.left = mLayoutView.left;
				mDrawView.right = mLayoutView.right;
				break;
			default:
				mDrawView.top = mLayoutView.top = 0;
				mDrawView.left = mLayoutView.left = 0;
				mDrawView.right = mLayoutView.right = width;
				mDrawView.bottom = mLayoutView.bottom = height;
				break;
			}
			// The renderer receives the draw rect and the layout height. A redraw is requested
			// only when the surface and the stream size are both ready.
			if(isSupportOpengl && mYUVRender != null){
				mYUVRender.setViewRect(mDrawView, mLayoutView.height());
				if(mIsSurfaceOk && mIsLayoutOk){
					requestRender();
				}
			}
		}

		// Runs on every layout pass. A landscape layout rect that is wider than the view, which
		// FIT_Y can produce, caps maxScale at 1.88.
		if (mLayoutView.width() > mLayoutView.height()) {
			if (mLayoutView.width() > getWidth()) {
				maxScale = 1.88f;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Fullscreen takes the display's pixel size whatever the spec says. Otherwise one exact
		// side derives the other from the ratio. Example: EXACTLY width 1080, AT_MOST height 1920
		// and ratio 16/9 give a height of 607, so the view is measured at 1080 by 607.
		if(mIsFullScreen){
			DisplayMetrics dm = getResources().getDisplayMetrics();
			heightSize = dm.heightPixels;
			widthSize = dm.widthPixels;
		}else if (widthMode == MeasureSpec.EXACTLY
				&& (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED)) {
			int height;
			if (0 < mViewRatio) {
				height = (int) (widthSize / mViewRatio);
			} else if (0 != mStreamWidth && 0 != mStreamHeight) {
				height = (widthSize * mStreamHeight) / mStreamWidth;
			} else {
				height = heightSize;
			}
			if (height < heightSize && heightMode == MeasureSpec.AT_MOST) {
				heightSize = height;
			} else if (heightSize <= 0 && heightMode == MeasureSpec.UNSPECIFIED) {
				heightSize = height;
			}
		} else if ((widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED)
				&& heightMode == MeasureSpec.EXACTLY) {
			int width;
			if (0 < mViewRatio) {
				width = (int) (heightSize * mViewRatio);
			} else if (0 != mStreamWidth && 0 != mStreamHeight) {
				width = (heightSize * mStreamWidth) / mStreamHeight;
			} else {
				width = widthSize;
			}
			if (width < widthSize && widthMode == MeasureSpec.AT_MOST) {
				widthSize = width;
			} else if (widthSize <= 0 && widthMode == MeasureSpec.UNSPECIFIED) {
				widthSize = width;
			}
		} else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {

			// Both sides are AT_MOST, so the ratio is fitted inside the box. Example: a 1000 by
			// 400 box at 16/9 gives a height of 562, which does not fit, so the width becomes 711
			// and the height stays 400.
			float ratio = mViewRatio;
			if (ratio <= 0 && 0 != mStreamWidth && 0 != mStreamHeight) {
				ratio = mStreamWidth / (float) mStreamHeight;
			}
			if (0 < ratio) {
				int height = (int) (widthSize / ratio);
				if (height < heightSize) {
					heightSize = height;
				} else {
					widthSize = (int) (heightSize * ratio);
				}
			}
		}
		
		setMeasuredDimension(widthSize, heightSize);
	}
	
	public void setFullscreen(boolean fullscreen){
		// maxScale is set on every call, even when the mode is unchanged, but a relayout happens
		// only on an actual change; onMeasure then uses the display size.
		if (fullscreen) {
			maxScale = 3.0f;
		} else {
			maxScale = 1.88f;
		}

		if(mIsFullScreen != fullscreen){
			mIsFullScreen = fullscreen;
			requestLayout();
		}
	}
	
	public Bitmap getSnapBitmap() {
		return getSnapBitmap(-1, -1);
	}
	
	public Bitmap getSnapBitmap(int width, int height) {
		
		Bitmap bmRet = null;
		
		// A width or height of 0 or less falls back to the stream size. The result is null if no
		// renderer or bitmap exists yet.
		if(width <= 0 || height <= 0)
		{
			width = mStreamWidth;
			height = mStreamHeight;
		}

		if(isSupportOpengl){
			if(mYUVRender != null){
				bmRet = mYUVRender.syncSnapShot(width, height);
			}
		}else{
			if (mRenderBitmap != null) {
				// Holds the same lock that setRenderRgb holds while it writes pixels, so the
				// scaled copy never mixes two frames.
				synchronized (mRenderBitmap) {
					bmRet = Utils.zoomPic(mRenderBitmap, width, height);
				}
			}
		}
		return bmRet;
	}
	
	/**获取视频的大小
	 * @return 返回一个Point,point.x代表视频的宽度，point.y代表视频的高度
	 */
	public Point getVideoSize() {
		return new Point(mStreamWidth, mStreamHeight);
	}
	
	/**设置video大小
	 * @param width 传入要设置的宽
	 * @param height 传入要设置的高
	 */
	public void setVideoSize(int width, int height) {
		
		// Acts only when the size changes. The relayout goes through mHandler, so requestLayout
		// runs on the handler's thread rather than the caller's.
		if (mStreamWidth != width || mStreamHeight != height) {
			mStreamWidth = width;
			mStreamHeight = height;
			mHandler.sendEmptyMessage(MSG_REQUEST_LAYOUT);
			SetRenderWH();
		}
	}
	
	private void SetRenderWH() {
		if(isSupportOpengl){
			// Nothing happens while either dimension is 0 or less. setVideoData drops frames from
			// the moment mIsLayoutOk is cleared until the GL thread has applied the new size.
			if(mYUVRender != null && mStreamWidth > 0 && mStreamHeight > 0){
				mIsLayoutOk = false;
				queueEvent(new Runnable() {
					@Override
					public void run() {
						mYUVRender.SetRenderWH(mStreamWidth, mStreamHeight);
						mIsLayoutOk = true;
					}
				});
			}
		}else{
			// The canvas path allocates a fresh ARGB bitmap at the stream size and is ready at
			// once.
			mRenderBitmap = Bitmap.createBitmap(mStreamWidth, mStreamHeight, Bitmap.Config.ARGB_8888);
			mIsLayoutOk = true;
		}
	}
	
	public void setRenderRgb(int[] rgb) {
		// Canvas path only. rgb is read in rows of mStreamWidth pixels, so it must hold at least
		// mStreamWidth times mStreamHeight values.
		if(!isSupportOpengl && mIsSurfaceOk && mIsLayoutOk){
			if (mHolder != null && mRenderBitmap != null) {
				synchronized (mRenderBitmap) {
					mRenderBitmap.setPixels(rgb, 0, mStreamWidth, 0, 0, mStreamWidth, mStreamHeight);
					Canvas canvas = mHolder.lockCanvas();
					if (canvas != null && mRenderBitmap != null) {
						// The full stream frame is scaled into mDrawView, so zoom and pan apply on
						// this path too.
						canvas.drawBitmap(mRenderBitmap, new Rect(0, 0, mStreamWidth, mStreamHeight), mDrawView, null);
						mHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}

	public void setVideoData(byte[] _y, byte[] _u, byte[] _v) {
		// GL path only. The planes go to the renderer and a redraw is requested; frames that
		// arrive before the surface and size are ready are dropped.
		if(isSupportOpengl && mIsSurfaceOk && mIsLayoutOk){
			if (mYUVRender != null) {
				mYUVRender.setVideoData(_y, _u, _v);
				requestRender();
			}
		}
	}
	
	public void setAudioData(byte[] data, int size) {
		if(mIsSurfaceOk){
			if (mAudioPlayer != null){
				mAudioPlayer.writeData(data, size);
			}
		}
	}

	/**
	 * Kept here rather than installed, because the wrapper set up in Init owns the real touch
	 * listener and calls this one.
	 */
	private OnTouchListener onTouchListener;
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		this.onTouchListener = l;
	}

	private View.OnClickListener onClickListener;
	@Override
	public void setOnClickListener(View.OnClickListener listen){
		// The listener is not passed to the base view. The click is sent by mHandler once a single
		// tap outlives the double-tap window.
		if (!isClickable()) {
			setClickable(true);
		}
		onClickListener = listen;
	}
	

	final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Posts the click 200 ms later, and onDoubleTap can remove it within that time.
			// Returns false, so the tap is not reported as consumed.
			singleClickTime = System.currentTimeMillis();
			mHandler.sendEmptyMessageDelayed(MSG_SIMGLE_CLICK_EVENT, DOUBLE_CLICK_MAX_TIME_STEP);

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (scaleEnabled) {
				// Passes only when a recorded single tap-up came within 200 ms, and the pending
				// click is then cancelled.
				if (System.currentTimeMillis() - singleClickTime <= DOUBLE_CLICK_MAX_TIME_STEP) {
					mHandler.removeMessages(MSG_SIMGLE_CLICK_EVENT);
					singleClickTime = 0;

					setCenterPoint(e); // 获取双击坐标点
					
					// Example with maxScale 3: at rest the ratio is 1.0, which is under 1.15, so
					// the target is 2.95 and the view zooms in around the tap. A ratio of 1.15 or
					// more picks minScale and zooms back out.
					float ratio = mDrawView.width() /(float)mLayoutView.width();
					if(1.15 > ratio) {
						ratio = maxScale -0.05f;
					}
					else {
						ratio = minScale;
					}
					// 未放大时双击放大，已放大时双击还原
					setSpecialScale(ratio, mDrawView.width() / (float) mLayoutView.width());
					
					return true;
				}
			}
			return false;
		}
	};
	
	protected void onActionEvent(MotionEvent event) {
		// Touch tracking runs only when GL is supported. Up, pointer-up and any other action end
		// the current mode, so when one finger lifts from a pinch the other does not start
		// dragging.
		if (isSupportOpengl) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onActionDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onActionMove(event);
				break;
			case MotionEvent.ACTION_UP:
				onActionUp(event);
				touchMode = TouchMode.NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				onActionPterDown(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				onActionPterUp(event);
				touchMode = TouchMode.NONE;
				break;
			default:
				touchMode = TouchMode.NONE;
				break;
			}
		}
	}

	protected void onActionDown(MotionEvent event) {
		touchMode = TouchMode.DRAG;
		startPoint.set(event.getX(), event.getY());
		endPoint.set(event.getX(), event.getY());
	}

	protected void onActionPterDown(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			touchMode = TouchMode.ZOOM;
			startDist = getDistance(event);
			setCenterPoint(event);
		}
	}

	protected void onActionMove(MotionEvent event) {
		if (touchMode == TouchMode.DRAG) {
			float moveRight = event.getX() - endPoint.x;
			float moveDown = event.getY() - endPoint.y;
			// Steps of 10 pixels or less are ignored and endPoint stays put, so slow motion builds
			// up until it crosses the threshold. canMoveFrame keeps only the horizontal test.
			if (Math.abs(moveRight) > 10 || Math.abs(moveDown) > 10) {
				canMoveFrame = checkLeftAndRight(mDrawView.left + moveRight, mDrawView.right + moveRight);
				setMoveFrame(mDrawView, moveRight, moveDown);
				endPoint.set(event.getX(), event.getY());
			}
			
		} else if (touchMode == TouchMode.ZOOM) {
			endDist = getDistance(event);
			float diff = endDist - startDist;
			if (Math.abs(diff) > 10) {
				// setScale only compares this value with 1, so each accepted step changes the zoom
				// by a fixed 0.05 however far the fingers moved. startDist then restarts from the
				// current distance.
				float scale = endDist / startDist;
				startDist = endDist;
				setScale(scale);
				setCenterPoint(event);
			}
		}
	}
	
	protected void onActionUp(MotionEvent event) {
		endPoint.set(event.getX(), event.getY());
		// Measures horizontal travel from touch-down. The listener gets the signed travel as its
		// first argument and 0 as its second.
		float moveX = event.getX() - startPoint.x;
		if (!canMoveFrame && Math.abs(moveX) > 40) {
			if (mYuvPlayViewMoveListener != null) {
				mYuvPlayViewMoveListener.canMoveFrame(moveX, 0);
			}
		}
	}
	
	protected void onActionPterUp(MotionEvent event) {
	
	}
	
	protected float getDistance(MotionEvent event) {
		// Needs at least two pointers; it is called only after a pointer-down with more than one
		// pointer and in ZOOM mode.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	protected boolean setScale(float scale) {
		if (!scaleEnabled) {
			return false;
		}
		// Steps the ratio 0.05 toward maxScale on a spread or toward minScale on a pinch, then
		// clamps it. Example: layout 0 to 1080, ratio 1 and center x 540 give a new ratio of 1.05,
		// so left is -27 and right is 1107.
		float ratio = mDrawView.width()/(float)mLayoutView.width();
		if (1 < scale && ratio < maxScale) {
			ratio += 0.05f;
		} else if (scale < 1 && minScale < ratio) {
			ratio -= 0.05f;
		}
		if (ratio < minScale) {
			ratio = minScale;
		}
		if (ratio > maxScale) {
			ratio = maxScale;
		}
		float curRatio = mDrawView.width() / (float) mLayoutView.width();
		//计算当前控件的偏移量
		Rect mDvRect = new Rect();
		// Finds where the unzoomed frame sits by dividing the distance from centerPoint to each
		// draw edge by the current ratio.
		float dLayX = centerPoint.x - ((centerPoint.x - mDrawView.left) / curRatio) - mLayoutView.left;
		float dLayY = centerPoint.y - ((centerPoint.y - mDrawView.top) / curRatio) - mLayoutView.top;
		mDvRect.left = Math.round((mLayoutView.left + dLayX));
		mDvRect.top = Math.round((mLayoutView.top + dLayY));
		mDvRect.right = Math.round((mLayoutView.right + dLayX));
		mDvRect.bottom = Math.round((mLayoutView.bottom + dLayY));
		//如果位子越界则调整位子
		if(mDvRect.left >= 0){
			mDvRect.right -= mDvRect.left;
			mDvRect.left = 0;
		}
		if(mDvRect.top > 0){
			mDvRect.bottom -= mDvRect.top;
			mDvRect.top = 0;
		}
		if(mDvRect.right < getWidth()){
			mDvRect.left += getWidth() - mDvRect.right;
			mDvRect.right = getWidth();
		}
		if(mDvRect.bottom < getHeight()){
			mDvRect.top += getHeight() - mDvRect.bottom;
			mDvRect.bottom = getHeight();
		}
		//得出此次传入位子
		Rect rect = new Rect();
		rect.left = Math.round(mDvRect.left * ratio + centerPoint.x * (1 - ratio));
		rect.top = Math.round(mDvRect.top * ratio + centerPoint.y * (1 - ratio));
		rect.right = Math.round(mDvRect.right * ratio + centerPoint.x * (1 - ratio));
		rect.bottom = Math.round(mDvRect.bottom * ratio + centerPoint.y * (1 - ratio));
		// The new rect is applied and redrawn only if check accepts it; otherwise the zoom stays
		// as it was.
		if (check(rect.left, rect.top, rect.right, rect.bottom)) {
			mDrawView.set(rect);
			requestRender();
			return true;
		}
		return false;
	}
	
	private boolean setSpecialScale(float scale, float curRatio) {
		if (!scaleEnabled) {
			return false;
		}
		// Jumps straight to an absolute scale; the caller passes the current ratio so the unzoomed
		// frame can be found.
		Rect rect = computeDrawView(scale, curRatio);
		if (check(rect.left, rect.top, rect.right, rect.bottom)) {
			mDrawView.set(rect);
			requestRender();
			return true;
		}
		return false;
	}
	
	/**
	 * 计算当前控件的位置
	 * @return 返回当前控件的坐标位置
	 */
	private Rect computeDrawView(float scale, float curRatio) {
		//计算当前控件的偏移量
		Rect mDvRect = new Rect();
		// Uses the same reconstruction and shifting as setScale, but scale is the final ratio
		// instead of a 0.05 step.
		float dLayX = centerPoint.x - ((centerPoint.x - mDrawView.left) / curRatio) - mLayoutView.left;
		float dLayY = centerPoint.y - ((centerPoint.y - mDrawView.top) / curRatio) - mLayoutView.top;
		mDvRect.left = Math.round((mLayoutView.left + dLayX));
		mDvRect.top = Math.round((mLayoutView.top + dLayY));
		mDvRect.right = Math.round((mLayoutView.right + dLayX));
		mDvRect.bottom = Math.round((mLayoutView.bottom + dLayY));
		//如果位子越界则调整位子
		if(mDvRect.left >= 0){
			mDvRect.right -= mDvRect.left;
			mDvRect.left = 0;
		}
		if(mDvRect.top > 0){
			mDvRect.bottom -= mDvRect.top;
			mDvRect.top = 0;
		}
		if(mDvRect.right < getWidth()){
			mDvRect.left += getWidth() - mDvRect.right;
			mDvRect.right = getWidth();
		}
		if(mDvRect.bottom < getHeight()){
			mDvRect.top += getHeight() - mDvRect.bottom;
			mDvRect.bottom = getHeight();
		}
		//得出此次传入位子
		Rect rect = new Rect();
		// Each edge is scaled around centerPoint as x times scale plus cx times (1 minus scale),
		// so the point under the center stays fixed. With scale 2.95 and cx 540, an edge at 0
		// moves to -1053.
		rect.left = Math.round(mDvRect.left * scale + centerPoint.x * (1 - scale));
		rect.top = Math.round(mDvRect.top * scale + centerPoint.y * (1 - scale));
		rect.right = Math.round(mDvRect.right * scale + centerPoint.x * (1 - scale));
		rect.bottom = Math.round(mDvRect.bottom * scale + centerPoint.y * (1 - scale));
		return rect;
	}

	protected boolean setMoveFrame(Rect r, float moveRight, float moveDown) {
		
		// Each axis is tested on its own, so a drag blocked horizontally can still move
		// vertically. When neither axis may move, the method returns false and skips the redraw.
		if (!checkLeftAndRight(r.left + moveRight, r.right + moveRight)) {
			moveRight = 0;
		}
		if (!checkTopAndBottom(r.top + moveDown, r.bottom + moveDown)) {
			moveDown = 0;
		}
		if (moveRight == 0 && moveDown == 0) {
			return false;
		}
		mDrawView.set(Math.round(r.left + moveRight), Math.round(r.top + moveDown), Math.round(r.right + moveRight), Math.round(r.bottom + moveDown));
		requestRender();
		return true;
	}
	
	public void resetScale() {
		// Drops all zoom and pan by copying the resting rect.
		mDrawView.left = mLayoutView.left;
		mDrawView.top = mLayoutView.top;
		mDrawView.right = mLayoutView.right;
		mDrawView.bottom = mLayoutView.bottom;
		requestRender();
	}

	public boolean check(float left, float top, float right, float bottom) {
		float width = right - left;
		float height = bottom - top;
		float maxWidth = widthRange(true);
		float maxHeight = heightRange(true);
		float minWidth = widthRange(false);
		float minHeight = heightRange(false);
		// Accepts a rect only if it covers the whole view and its size lies between the layout
		// size times minScale and times maxScale. Example: view and layout 1080 wide with maxScale
		// 3 allow widths of 1080 to 3240 and a left edge from -2160 to 0.
		return !(right < getWidth() || bottom < getHeight() || 0 < left
				|| 0 < top || left < getWidth() - maxWidth || top < getHeight()
				- maxHeight || maxWidth < width || maxHeight < height
				|| width < minWidth || height < minHeight);
	}
	public boolean checkLeftAndRight(float left, float right) {
		float width = right - left;
		float maxWidth = widthRange(true);
		float minWidth = widthRange(false);
		// The horizontal-only form of check, used for drags and for the canMoveFrame test.
		return !(right < getWidth() || 0 < left || left < getWidth() - maxWidth || width < minWidth || width > maxWidth);
	}
	public boolean checkTopAndBottom(float top, float bottom) {
		float height = bottom - top;
		float maxHeight = heightRange(true);
		float minHeight = heightRange(false);
		return !(bottom < getHeight() || 0 < top || top < getHeight() - maxHeight || height < minHeight || height > maxHeight);
	}
	
	protected float widthRange(boolean isMax) {
		// Layout size times the chosen limit; for example, a layout width of 1080 at maxScale 1.88
		// gives about 2030.
		return (mLayoutView.right - mLayoutView.left) * (isMax ? maxScale : minScale);
	}

	protected float heightRange(boolean isMax) {
		return (mLayoutView.bottom - mLayoutView.top) * (isMax ? maxScale : minScale);
	}
	
	protected void setCenterPoint(MotionEvent event) {
		if (event == null) {
			return;
		}
		float x, y;
		// Uses the midpoint of the first two pointers during a pinch, otherwise the single touch
		// point.
		if (event.getPointerCount() > 1) {
			x = (event.getX(0) + event.getX(1)) / 2;
			y = (event.getY(0) + event.getY(1)) / 2;
		} else {
			x = event.getX();
			y = event.getY();
		}
		if(mIsFullScreen){
			centerPoint.set(Math.round(x), Math.round(y));
		}else{
			// Outside fullscreen statusHeight is subtracted from y; it stays 0 until
			// getStatusHeight stores a value.
			centerPoint.set(Math.round(x), Math.round(y) - statusHeight);
		}
	}
	
	//获取状态栏的高度
	private int getStatusHeight(Context context) {
		if (statusHeight != 0) {
			return statusHeight;
		}
		// Reads the platform's internal status_bar_height id by reflection and converts it to
		// pixels. The result is cached, and on failure the cache stays 0, so a later call tries
		// again.
		try {
			Class<?> cls = Class.forName("com.android.internal.R$dimen");
			Object localObject = cls.newInstance();
			int height = Integer.parseInt(cls.getField("status_bar_height").get(localObject).toString());
			statusHeight = context.getResources().getDimensionPixelSize(height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}

	public void setViewRatio(float ratio) {
		// Values outside the open range 0 to 10 are ignored. A new value takes effect at the next
		// measure and layout, which this method does not request.
		if (0 < ratio && ratio < 10) {
			mViewRatio = ratio;
		}
	}

	public void setScaleEnabled(boolean b) {
		scaleEnabled = b;
	}

	public void setScaleType(ScaleType scaleType) {
		// Read only when onLayout sees changed bounds.
		this.scaleType = scaleType;
	}
	
	/**
	 * Receives horizontal swipe travel when a drag has hit the left or right bound; see
	 * onActionUp.
	 */
	public interface YuvPlayViewMoveListener {
		void canMoveFrame(float left, float right);
	}
	
	public void setYuvPlayViewMoveListener(YuvPlayViewMoveListener yuvPlayViewMoveListener) {
		this.mYuvPlayViewMoveListener = yuvPlayViewMoveListener;
	}

	public enum Direction {
		LEFT,
		UP,
		RIGHT,
		DOWN,
		NULL
	}
	
	public boolean checkNeedMove(Direction direction) {
		
		boolean needMove = false;
		// True when mDrawView overhangs the named view edge by more than 24 pixels; NULL always
		// gives false.
		switch (direction) {
		case LEFT://左移
			if (mDrawView.left < -24) {//左边超出时
				needMove = true;
			}
			break;
		case UP:
			if (mDrawView.top < -24) {
				needMove = true;
			}
			break;
		case RIGHT:
			if (mDrawView.right > getWidth()+24) {
				needMove = true;
			}
			break;
		case DOWN:
			if (mDrawView.bottom > getHeight()+24) {
				needMove = true;
			}
			break;
		case NULL:
			break;
		default:
			break;
		}
		
		return needMove;
	}

	public void sendAutoScrollMsg(Direction direction) {
		
		boolean hasMessages = mHandler.hasMessages(MSG_AUTO_SCROLL);
		// Starts a loop only when no step is pending, so repeated calls during scrolling do not
		// stack.
		if(!hasMessages) {
			setAutoScroll(direction);
		}
	}

	private void setAutoScroll(Direction direction) {
		
		// Moves the frame 24 pixels per step toward the named side; for example, LEFT shifts it
		// right by 24 and shows more of its left part. It reposts itself 40 ms later while
		// checkNeedMove still holds, and only obj is read back.
		int width = 0;
		int height = 0;
		switch (direction) {
		case LEFT://左移
			width = 24;
			break;
		case UP:
			height = 24;
			break;
		case RIGHT:
			width = -24;
			break;
		case DOWN:
			height = -24;
			break;
		case NULL:
			break;
		default:
			break;
		}
		
		if(checkNeedMove(direction)){
			setMoveFrame(mDrawView, width, height);
			
			Message msg = new Message();
			msg.what = MSG_AUTO_SCROLL;
			msg.arg1 = width;
			msg.arg2 = height;
			msg.obj = direction;
			mHandler.sendMessageDelayed(msg, 40);
		}
	}
	
	public void cancelAutoScroll() {
		
		// Removing the pending step ends the loop, because each step schedules the next one.
		mHandler.removeMessages(MSG_AUTO_SCROLL);
	}
}
