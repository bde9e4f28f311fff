/*
 * Draws a pill-shaped gradient track with a centred hint text, an arrow and a thumb, and lets the
 * user drag the thumb from the left end to the right end to unlock. onTouchEvent writes the finger
 * position into mStartX, and onDraw reads that same field to place the thumb, fade the hint and
 * arrow, and switch to the end drawable at the right edge. On release the view sets isUnlocked
 * from the final position and passes it to the OnLockListener. The owner can then call
 * setTouchable to freeze the control or setUnlocked(false) to reset it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;


import com.cydedex.R;
import com.cydedex.support.util.Logger;

/**
 * SlidingLockView, a rounded track with a thumb that has to be dragged to the end to unlock.
 */
public class SlidingLockView extends View {

	private final String TAG = getClass().getSimpleName();
	
	private Drawable mThumbDrawable;
	private Drawable mThumbDrawableEnd;
	private Drawable mArrowDrawable;
	/**
	 * Last accepted finger x in view pixels; drawThumb treats it as the thumb centre, and 0 puts
	 * the thumb at the start of the track.
	 */
	private float mStartX;
	private float mStartY;
	/**
	 * Becomes true only after horizontal travel exceeds mTouchSlop within a valid touch, and is
	 * cleared on up or cancel.
	 */
	private boolean mIsDragging = false;
	private boolean mIsValidTouch = false;
	/**
	 * When false, down and move events are consumed with no effect, and up or cancel leaves
	 * isUnlocked alone and does not call the listener.
	 */
	private boolean mTouchable = true;
	private boolean isUnlocked = false;
	private Paint mBackgroudPaint;
	private Paint mTextPaint;
	private Paint mAutoLockTextPaint;
	/**
	 * Built lazily from the first measured width and reused for every later draw.
	 */
	private Shader mShader;
	private int[] mColors;
	private int mTouchSlop;
	private String mSlidingText = "";
	private String mAutoLockText = "";
	private String mAutoLockTextPreformat = "";
	/**
	 * Set by setShowAutoLockText, but drawThumb clears it whenever the thumb is not at the end, so
	 * the text only appears in the end state.
	 */
	private boolean showAutoLockText = false;
	private OnLockListener mOnLockListener;
	public SlidingLockView(Context context)
	{
		this(context,null);
	}
		
	public SlidingLockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SlidingLockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Each drawable attribute falls back to a bundled default and each text to an empty
		// string, so the drawing code never sees null.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingLockView);
		mThumbDrawable = typedArray.getDrawable(R.styleable.SlidingLockView_thumbDrawable);
		if (null == mThumbDrawable) {			
			mThumbDrawable = getResources().getDrawable(R.drawable.icon_sliding_lock_locked);
		}
		mThumbDrawableEnd = typedArray.getDrawable(R.styleable.SlidingLockView_thumbDrawableEnd);
		if (null == mThumbDrawableEnd) {
			mThumbDrawableEnd = getResources().getDrawable(R.drawable.icon_sliding_lock_unlocked);
		}
		mArrowDrawable = typedArray.getDrawable(R.styleable.SlidingLockView_arrowDrawable);
		if (null == mArrowDrawable) {
			mArrowDrawable = getResources().getDrawable(R.drawable.icon_sliding_lock_arrow);
		}
		mSlidingText = typedArray.getString(R.styleable.SlidingLockView_slidingText);
		if (null == mSlidingText) {
			mSlidingText = "";
		}
		mAutoLockTextPreformat = typedArray.getString(R.styleable.SlidingLockView_autoLockText);
		if (null == mAutoLockTextPreformat) {
			mAutoLockTextPreformat = "";
		}
		// The default of 12 is in pixels, because getDimensionPixelSize returns pixels.
		int textSize = typedArray.getDimensionPixelSize(R.styleable.SlidingLockView_slidingTextSize, 12);
        typedArray.recycle();
        
		mBackgroudPaint = new Paint();
		mBackgroudPaint.setColor(getResources().getColor(R.color.color_accent));
		mBackgroudPaint.setAntiAlias(true);
		// The gradient runs from the accent colour at the left edge to the thumb background colour
		// at the right edge.
		mColors = new int[] {getResources().getColor(R.color.color_accent), getResources().getColor(R.color.sliding_lock_thumb_bg)};
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(getResources().getColor(R.color.white));
		mTextPaint.setTextSize((float)textSize);
		mTextPaint.setAlpha(255);

		mAutoLockTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAutoLockTextPaint.setColor(getResources().getColor(R.color.white));
		mAutoLockTextPaint.setTextSize((float) textSize);
		mAutoLockTextPaint.setAlpha(255);
        // Movement shorter than this paging slop does not start a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
	}
		
	/**
	 * Traces a stadium outline: a top edge between the two semicircle centres, a right half circle
	 * as tall as the view, the bottom edge, then a left half circle; for 300x60 the straight edges
	 * run from x=30 to x=270.
	 */
	private void drawBackground(Canvas canvas) {
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		Path path = new Path();
		path.moveTo(height / 2f, 0);
		path.lineTo(width - height / 2, 0);
		path.arcTo(new RectF(width - height,0,width,height), -90, 180);
		path.moveTo(width - height / 2, height);
		path.lineTo(height / 2f, height);
		path.arcTo(new RectF(0, 0, height, height), 90, 180);
		path.close();
		// The gradient is sized to the width at the first draw and is not rebuilt if the view
		// later changes size.
		if (null == mShader) {
			mShader = new LinearGradient(0f, 0f, width, 0f, mColors, null, Shader.TileMode.CLAMP);
		}
		mBackgroudPaint.setShader(mShader);
		canvas.drawPath(path, mBackgroudPaint);
	}
	
	/**
	 * The local thumbWidth holds the whole view width; with a 300 px view and a 60 px thumb, x<30
	 * is the start state, x>=270 the end state, and x=150 gives alpha (150-30+0.5)/240*255+0.5 →
	 * 128, then 256-128 = 128, so the hint fades as the thumb moves right.
	 */
	private void drawThumb(Canvas canvas) {
		int thumbWidth = getMeasuredWidth();
		boolean isEndState = false;
		int alpha = 0;
		if (mStartX < mThumbDrawable.getIntrinsicWidth() / 2) {
			// Start state: the thumb sits at the left edge with a 1 px inset and the hint is fully
			// opaque.
			mThumbDrawable.setBounds(1, 1, mThumbDrawable.getIntrinsicWidth(), mThumbDrawable.getIntrinsicHeight());
			alpha = 255;
			showAutoLockText = false;
			isEndState = false;
		}
		else if (mStartX >= thumbWidth - mThumbDrawable.getIntrinsicWidth() / 2) {
			// End state: the end drawable's right edge sits 1 px inside the view, and alpha stays
			// 0, so the hint and arrow are drawn fully transparent.
			mThumbDrawableEnd.setBounds(thumbWidth - mThumbDrawableEnd.getIntrinsicWidth() - 1, 1,
											thumbWidth - mThumbDrawableEnd.getIntrinsicWidth() - 1 + mThumbDrawableEnd.getIntrinsicWidth(), mThumbDrawableEnd.getIntrinsicHeight());
			isEndState = true;
		}
		else {
			alpha = (int) ((mStartX - mThumbDrawable.getIntrinsicWidth()*1.f/2+0.5F) / (thumbWidth * 1.f - mThumbDrawable.getIntrinsicWidth()) * 255 + 0.5F);
			alpha = 256 - alpha;
			// Middle state: the thumb is centred on mStartX, rounded to the nearest pixel.
			mThumbDrawable.setBounds((int)(mStartX - mThumbDrawable.getIntrinsicWidth() / 2 + 0.5f), 1, 
									(int)(mStartX - mThumbDrawable.getIntrinsicWidth() / 2 + 0.5f) + mThumbDrawable.getIntrinsicWidth(), mThumbDrawable.getIntrinsicHeight());
			isEndState = false;
			showAutoLockText = false;
		}
		// The text goes down before the thumb so that the thumb covers it as it passes.
		drawText(canvas, alpha);

		if (showAutoLockText)
		{
		    drawAutoLockText(canvas);
		}
		if (isEndState) {
			mThumbDrawableEnd.draw(canvas);
		}
		else {
		    mThumbDrawable.draw(canvas);
		}
	}

	/**
	 * Centres the formatted auto lock text; ascent is negative, so subtracting a third of
	 * descent+ascent moves the baseline below the vertical centre.
	 */
	public void drawAutoLockText(Canvas canvas)
	{
		mAutoLockTextPaint.setAlpha(255);
		float textwidth = mAutoLockTextPaint.measureText(mAutoLockText);
		float textheight = mAutoLockTextPaint.descent() + mAutoLockTextPaint.ascent();
		canvas.drawText(mAutoLockText, getMeasuredWidth() / 2 - textwidth / 2, getMeasuredHeight() / 2 - textheight / 3, mAutoLockTextPaint);
	}
	
	/**
	 * Draws the hint centred at the given alpha, then the arrow vertically centred to its right,
	 * separated by the width of an "i" and drawn at the same alpha.
	 */
	public void drawText(Canvas canvas, int alpha) {
		mTextPaint.setAlpha(alpha);
		float textwidth = mTextPaint.measureText(mSlidingText);
		float textheight = mTextPaint.descent() + mTextPaint.ascent();
		canvas.drawText(mSlidingText, getMeasuredWidth() / 2 - textwidth / 2, getMeasuredHeight() / 2 - textheight / 3, mTextPaint);
		float margin = mTextPaint.measureText("i");
		mArrowDrawable.setBounds((int)(getMeasuredWidth() / 2 + textwidth / 2 + margin), getMeasuredHeight() / 2 - mArrowDrawable.getIntrinsicHeight() / 2, 
								(int)(getMeasuredWidth() / 2 + textwidth / 2 + margin) + mArrowDrawable.getIntrinsicWidth(), getMeasuredHeight() / 2 + mArrowDrawable.getIntrinsicHeight() / 2);
		mArrowDrawable.setAlpha(alpha);
		mArrowDrawable.draw(canvas);
	}
    /**
     * If touchable
     */
	public boolean getTouchable() {
		return mTouchable;
	}
	
	public boolean isUnlocked() {
		return isUnlocked;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		drawThumb(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int whidthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int whidthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int measureWidth = 3 * mThumbDrawable.getIntrinsicWidth() + 2;
		int measureHeight = mThumbDrawable.getIntrinsicHeight() + 2;
		int width = measureWidth;
		int height = measureHeight;
		if (whidthSpecMode == MeasureSpec.AT_MOST || whidthSpecMode == MeasureSpec.EXACTLY) {
			width = Math.max(whidthSpecSize, measureWidth);
		}
		if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.EXACTLY) {
			height = Math.min(heightSpecSize, measureHeight);
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Asked on every event, so a scrolling parent cannot take the gesture away mid-drag.
	    this.getParent().requestDisallowInterceptTouchEvent(true);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mTouchable) {
				return true;
			}
			Logger.logDebugMessage("handleActionUp ACTION_DOWN---");
			mStartX = event.getX();
			mStartY = event.getY();
			mIsDragging = false;
			mIsValidTouch = false;
			// the touch only counts when it lands inside the thumb circle at the start of the track
			if ((mStartX - getHeight() / 2) * (mStartX - getHeight() / 2) + (mStartY - getHeight()/ 2) * (mStartY - getHeight()/ 2) < mThumbDrawable.getIntrinsicWidth() * mThumbDrawable.getIntrinsicWidth() / 4.0f) {
				mIsValidTouch = true;
			}
			if (mIsValidTouch) {
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mTouchable) {
				return true;
			}
			Logger.logDebugMessage("handleActionUp ACTION_MOVE---mIsDragging=" + mIsDragging);
			float x = event.getX();
			float y = event.getX();
			// Measured from the last accepted x, which is still the down position until dragging
			// starts.
			float offsetX = mStartX - x;
			
			if (!mIsDragging && mIsValidTouch) {
				// With a slop of 16, a 10 px move does nothing and a 20 px move starts dragging;
				// from then on every move updates the position without clamping, and drawThumb's
				// branches handle the ends.
				if (Math.abs(offsetX) > mTouchSlop) {
					mIsDragging = true;
				}
			}
			if (mIsDragging && mIsValidTouch) {
				mStartX = x;
				mStartY = y;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		// Cancel is handled like up, so a cancelled gesture with the thumb at the end still
		// unlocks.
		case MotionEvent.ACTION_UP:
			Logger.logDebugMessage("handleActionUp ACTION_UP---");
			if (mTouchable) {
				// Uses the same threshold as drawThumb's end state, so releasing while the end
				// drawable is shown unlocks.
				if (mIsValidTouch && mStartX >= getMeasuredWidth() - mThumbDrawable.getIntrinsicWidth() / 2) {
					isUnlocked = true;
				}
				else {
					// do not change the touchable state here
					isUnlocked = false;
					// Zeroing the position snaps the thumb back to the start on the redraw below.
					mStartX = 0;
					mStartY = 0;
				}
				// The listener hears every release while touchable, with either outcome.
				if (null != mOnLockListener) {
					mOnLockListener.onResult(this, isUnlocked);
				}
			}
			
			mIsValidTouch = false;
			if (mIsDragging) {
				mIsDragging = false;
			}
			invalidate();
			break;

		default:
			break;
		}
		// Every event is claimed, so the view receives the whole gesture even when it is not
		// touchable.
		return true;
	}
	
	/**
	 * 设置锁开关监听
	 * @param mOnLocklistener
	 */
	public void setOnLocklistener(SlidingLockView.OnLockListener mOnLocklistener)
	{
	    this.mOnLockListener = mOnLocklistener;
	}
	
	/**
	 * 设置是否显示自动锁定倒计时文字
	 * @param isshow
	 */
	public void setShowAutoLockText(boolean isshow,int autolocktime)
	{
	    // The text is reformatted even when isshow is false, with the integer filled into the
	    // attribute's format string.
	    mAutoLockText = String.format(mAutoLockTextPreformat, autolocktime);
	    this.showAutoLockText = isshow;
	    invalidate();
	}

	/**
	 * Replaces the thumb drawable with the given resource and redraws the view.
	 */
	public void setThumbDrawble(int resid) {
		// Later hit tests, thresholds and measurement use the new intrinsic size; the end drawable
		// is not replaced.
		mThumbDrawable = getResources().getDrawable(resid);
		invalidate();
	}
	
	/**
	 * Enables or disables the handling of touch events.
	 * <code>setUnlocked(false)</code> makes the view touchable again.
	 */
	public void setTouchable(boolean touchable) {
		// Only stores the flag; it neither redraws nor changes isUnlocked.
		mTouchable = touchable;
	}
	
	/**
	 * Sets the thumb state. Locking also resets the thumb position, hides the auto lock text
	 * and makes the view touchable again.
	 */
	public void setUnlocked(boolean unlocked) {
		// Passing true only stores the flag and redraws; the thumb stays where it is.
		isUnlocked = unlocked;
		if (!isUnlocked) {
			setTouchable(true);
			mStartX = 0;
			mStartY = 0;
			showAutoLockText = false;
		}
		invalidate();
	}
	
	/**
	 * Listener notified when the user releases the thumb.
	 */
	public interface OnLockListener {
		/**
		 * 
		 * @param v the view the result comes from.
		 * @param isUnlocked current state of the result.
		 */
		public abstract void onResult(View v, boolean isUnlocked);
	}
}
