/*
 * Draws a pill-shaped on/off switch: a track of two circles joined by a rectangle, with a knob
 * circle whose centre mPositionX slides between mRangeX[0] (off) and mRangeX[1] (on). Touches go
 * through a GestureDetector whose onDown calls toggle(). toggle() picks turnOn or turnOff from
 * mCurrentState; each sets selection, starts a 200 ms ValueAnimator that moves the knob and
 * redraws every frame, then notifies the listener through setState. The track colour is
 * interpolated from the knob position, so it fades along with the slide. The state is kept in
 * SavedState, and restoring it places the knob directly without calling the listener.
 */
package com.cydedex.support.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

/**
 * 开关---开、关控件
 * 
 */
public class ToggleButton extends View {

	/**
	 * Called from setState as soon as the state changes, while the knob animation has only just
	 * started.
	 */
	public interface OnCheckedChangedListener {
		/**
		 * 
		 * @param toggle
		 *            : currently toggle button
		 * @param state
		 *            : toggle state (on=1 / off=0)
		 */
		public void onCheckedChanged(ToggleButton toggle, int state);
	}

	private Context mContext = null;
	
	/**
	 * In milliseconds, as passed to ValueAnimator.setDuration.
	 */
	public static final int TOGGLE_MOVE_DURATION = 200; // state change
														// animation time

	public static class SavedState extends BaseSavedState {
		/**
		 * Needed by Parcelable to rebuild a SavedState; it reads the fields back in the order
		 * writeToParcel wrote them.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		/**
		 * Holds mCurrentState, TOGGLE_STATE_OFF or TOGGLE_STATE_ON.
		 */
		public int status;

		/**
		 * Superclass data is read first and the int after it, matching writeToParcel.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.status = in.readInt();
		}

		public SavedState(Parcelable state) {
			super(state);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(status);
		}
	}

	private Paint mBgPaint, mSubPaint, mTogglePaint;
	private float mPositionX;// x value for the center of toggle slider
	private float mMidX; // x value for the center of toggle control
	private OnCheckedChangedListener onCheckedChangedListener = null;

	private int mMainColor = 0xFFFF5A00;// main color, non-checked color
	private int mSubColor = 0xFF00A8E2; // sub color, click turn on color
	private int mCurrentColor = mMainColor;// currently color
	private int mToggleColor = 0xFFFFFFFF;// slider color

	// disable state color
	private int mDisableColor = 0xFFD6DDDF;

	private float mShapeCircleRadius = 22; // outer rounded radius
	private float mToggleCircleRadius = 16; // slider round radius
	private float mLength = 42; // length between two round center point, [0, length]

	/**
	 * Index 0 is the knob centre when off, index 1 when on, index 2 the midpoint; with the
	 * defaults (radius 22, length 42) they are 22, 64 and 43.
	 */
	private float[] mRangeX = new float[3];// left-right ranges of the
											// sliderLocation

	private float mBarWidth, mBarLength, mBarOffset;

	private boolean isCheck = false; // check toggle state
	private boolean isEnable = true;
	/**
	 * The logical state, changed as soon as a toggle starts; getCurrentState instead reads the
	 * knob position.
	 */
	private int mCurrentState = TOGGLE_STATE_OFF;
	public static final int TOGGLE_STATE_OFF = 0;
	public static final int TOGGLE_STATE_ON = 1;

	/**
	 * Keeps the last started animator so cancel() can stop it.
	 */
	private ValueAnimator mValueAnimator = null;

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context, attrs);
		mContext = context;
	}

	private void initData(Context context, AttributeSet attrs) {

		if (attrs != null) {
			TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleButtonView);
			mSubColor = mTypedArray.getColor(R.styleable.ToggleButtonView_onStateColor, mMainColor);
			mMainColor = mTypedArray.getColor(R.styleable.ToggleButtonView_offStateColor, mSubColor);
			mShapeCircleRadius = mTypedArray.getDimension(R.styleable.ToggleButtonView_shapeCircleRadius, mShapeCircleRadius);
			mToggleCircleRadius = mTypedArray.getDimension(R.styleable.ToggleButtonView_toggleCircleRadius, mToggleCircleRadius);
			mLength = mTypedArray.getDimension(R.styleable.ToggleButtonView_length, mLength);

			// Read before the geometry below so the knob starts at the matching end.
			mCurrentState = mTypedArray.getInt(R.styleable.ToggleButtonView_state, TOGGLE_STATE_OFF);
			mTypedArray.recycle();
		}

		// The left bar is vertical, mBarWidth wide and mBarLength tall; the right bar is
		// horizontal with the two sizes swapped.
		mBarLength = mShapeCircleRadius;
		mBarOffset = 5;
		mBarWidth = 5;
		// Knob centres sit one track radius in from each edge, so the knob stays inside the
		// rounded ends.
		mPositionX = mShapeCircleRadius;
		mMidX = mPositionX + mLength / 2;
		mRangeX[0] = mPositionX;
		mRangeX[1] = mPositionX + mLength;
		mRangeX[2] = mMidX;

		// The initial position is set directly, without animation or listener.
		if (mCurrentState == TOGGLE_STATE_ON) {
			mPositionX = mRangeX[1];
		}
		else{
			mPositionX = mRangeX[0];
		}

		mBgPaint = new Paint();
		mBgPaint.setAntiAlias(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(mCurrentColor);

		mSubPaint = new Paint();
		mSubPaint.setAntiAlias(true);
		mSubPaint.setStyle(Paint.Style.FILL);
		mSubPaint.setColor(mSubColor);

		mTogglePaint = new Paint();
		mTogglePaint.setAntiAlias(true);
		mTogglePaint.setStyle(Paint.Style.FILL);
		mTogglePaint.setColor(mToggleColor);

		// set click toggle when toggle button is clicked or touched
		this.setClickable(true);
		// onDown toggles on the first touch of a gesture rather than on release; returning true
		// keeps the detector receiving the rest of the gesture.
		gestureDetector = new GestureDetector(mContext,new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return true;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {						
				toggle();
				return true;
			}
		});
	}

	private GestureDetector gestureDetector;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, events skip the detector so nothing toggles, but they are still consumed.
		if (isEnable) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * cancel toggle button animation
	 */
	public void cancel() {
		// Stops any running slide, then flips mCurrentState and animates from wherever the knob is
		// now; unlike toggle(), no listener is called.
		if (mValueAnimator != null) {
			mValueAnimator.cancel();
		}
		switch (getState()) {
		case TOGGLE_STATE_OFF:
			slideAnimator(mPositionX, mRangeX[1]);
			this.setSelected(true);
			mCurrentState = TOGGLE_STATE_ON;
			isCheck = true;
			break;

		case TOGGLE_STATE_ON:
			slideAnimator(mPositionX, mRangeX[0]);
			this.setSelected(false);
			mCurrentState = TOGGLE_STATE_OFF;
			isCheck = false;
			break;
		}

	}

	/**
	 * calculate sliderLocation value ration (0-1)
	 */
	private float calcPositon() {
		// Example: mPositionX 43, radius 22, length 42 gives (43 - 22) / 42 = 0.5; the result is
		// clamped to [0, 1].
		float ratio = (mPositionX - mShapeCircleRadius) / mLength;
		if (ratio >= 1) {
			ratio = 1;
		} else if (ratio <= 0) {
			ratio = 0;
		}
		return ratio;
	}

	/**
	 * Positions between the two ends, as during an animation, report OFF.
	 */
	public int getCurrentState() {
		if (mPositionX == mRangeX[0])
			return TOGGLE_STATE_OFF;
		if (mPositionX == mRangeX[1])
			return TOGGLE_STATE_ON;
		return TOGGLE_STATE_OFF;
	}

	public float getLength() {
		return mLength;
	}

	public int getMainColor() {
		return mMainColor;
	}

	public int getState() {
		return mCurrentState;
	}

	public int getsubColor() {
		return mSubColor;
	}

	/**
	 * Blends each RGB channel linearly from the off colour (ratio 0) to the on colour (ratio 1).
	 * Example: at ratio 0.5 a red channel of 255 blending to 0 gives 255 - 127.5 = 127 after
	 * truncation. Alpha is fixed at 255.
	 */
	private int colorGradient(float ratio) {
		int startRed = Color.red(mMainColor);
		int startGreen = Color.green(mMainColor);
		int startBlue = Color.blue(mMainColor);
		int endRed = Color.red(mSubColor);
		int endGreen = Color.green(mSubColor);
		int endBlue = Color.blue(mSubColor);
		int r = (int) (startRed + (endRed - startRed) * ratio);
		int g = (int) (startGreen + (endGreen - startGreen) * ratio);
		int bl = (int) (startBlue + (endBlue - startBlue) * ratio);
		return Color.argb(255, r, g, bl);
	}

	private void drawBackground(Canvas canvas) {
		float ratio = calcPositon();
		mBgPaint.setColor(colorGradient(ratio));
		// The disabled colour replaces the gradient.
		if (!isEnable)
			mBgPaint.setColor(mDisableColor);

		// Two end circles plus the rectangle between their centres form a stadium shape 2r tall
		// and length + 2r wide.
		canvas.drawCircle(mShapeCircleRadius, mShapeCircleRadius, mShapeCircleRadius, mBgPaint);
		canvas.drawCircle(mShapeCircleRadius + mLength, mShapeCircleRadius, mShapeCircleRadius, mBgPaint);
		canvas.drawRect(mShapeCircleRadius, 0, mShapeCircleRadius + mLength, mShapeCircleRadius * 2, mBgPaint);

		// Both bars use the knob paint and are drawn before the knob; with the default sizes the
		// knob covers whichever bar it sits over.
		canvas.drawRoundRect(mShapeCircleRadius + mBarOffset, mShapeCircleRadius-mBarLength/2, mShapeCircleRadius + mBarOffset
				+ mBarWidth, mShapeCircleRadius+mBarLength/2, 5, 5,
				mTogglePaint);
		canvas.drawRoundRect(mShapeCircleRadius + mLength-mBarLength/2, mShapeCircleRadius-mBarWidth/2,
				mShapeCircleRadius + mLength + mBarLength/2, mShapeCircleRadius+mBarWidth/2,
				5, 5, mTogglePaint);
		

	}

	private void drawToggle(Canvas canvas) {
		// The knob is centred vertically on the track's centre line.
		canvas.drawCircle(mPositionX, mShapeCircleRadius, mToggleCircleRadius, mTogglePaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		drawToggle(canvas);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measure specs are ignored for the final size, which comes only from the geometry:
		// the defaults give 86 by 44 px.
		setMeasuredDimension((int) (mLength + mShapeCircleRadius * 2),
				(int) (mShapeCircleRadius * 2));
	}
	
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State not written by this class is passed straight to the superclass.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		this.mCurrentState = savedState.status;
		// The slider and selection follow the restored state, without the listener.
		if (mCurrentState == TOGGLE_STATE_ON) {
			turnOnWithoutCallback();
		} else {
			turnOffWithoutCallback();
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// The parent state is wrapped so the superclass can restore its own data first.
		Parcelable superData = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superData);
		savedState.status = this.mCurrentState;
		return savedState;
	}

	@Override
	public void setEnabled(boolean isEnable) {
		super.setEnabled(isEnable);
		// isEnable gates touch handling in onTouchEvent and selects the disabled colour in
		// drawBackground.
		this.isEnable = isEnable;
	}

	public void setOnCheckedChangedListener(OnCheckedChangedListener onCheckedChangedListener) {
		this.onCheckedChangedListener = onCheckedChangedListener;
	}

	/**
	 * Only records the state and notifies; it neither moves the knob nor changes selection, and it
	 * notifies even when the state is unchanged.
	 */
	public void setState(int state) {
		mCurrentState = state;
		if (onCheckedChangedListener != null) {
			onCheckedChangedListener.onCheckedChanged(this, mCurrentState);
		}
	}

	public void toggle() {
		switch (getState()) {
		case TOGGLE_STATE_OFF:
			turnOn();
			break;
		case TOGGLE_STATE_ON:
			turnOff();
			break;
		}
	}

	/**
	 * The slide always starts from mRangeX[1], whatever mPositionX is, and the listener fires
	 * right after the animation starts.
	 */
	public void turnOff() {
		setSelected(false);
		slide2LeftAnimator();
		setState(TOGGLE_STATE_OFF);
	}

	/**
	 * turn off toggle without call back listener
	 */
	public void turnOffWithoutCallback(){
		// Jumps the knob to the off end; invalidate() is needed because no animator will trigger a
		// redraw.
		setSelected(false);
		mPositionX = mRangeX[0];
		mCurrentState = TOGGLE_STATE_OFF;
		invalidate();
	}
	
	
	/**
	 * Mirror of turnOff: the slide always starts from mRangeX[0].
	 */
	public void turnOn() {
		setSelected(true);
		slide2RightAnimator();
		setState(TOGGLE_STATE_ON);
	}

	/**
	 * turn on toggle without call back listener
	 */
	public void turnOnWithoutCallback(){
		// Jumps the knob to the on end and redraws, without the listener.
		setSelected(true);
		mPositionX = mRangeX[1];
		mCurrentState = TOGGLE_STATE_ON;
		invalidate();
	}
	
	/**
	 * Each frame writes mPositionX and invalidates, so onDraw recomputes both knob position and
	 * track colour from it.
	 */
	private void slide2LeftAnimator() {
		mValueAnimator = ValueAnimator.ofFloat(mRangeX[1], mRangeX[0]);
		mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
		mValueAnimator.setInterpolator(new DecelerateInterpolator());
		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPositionX = (Float) animation.getAnimatedValue();
				ToggleButton.this.invalidate();
			}
		});
		mValueAnimator.start();
	}

	private void slide2RightAnimator() {
		mValueAnimator = ValueAnimator.ofFloat(mRangeX[0], mRangeX[1]);
		mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
		mValueAnimator.setInterpolator(new DecelerateInterpolator());
		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPositionX = (Float) animation.getAnimatedValue();
				ToggleButton.this.invalidate();
			}
		});
		mValueAnimator.start();
	}

	/**
	 * Same as the fixed-direction slides but starts from a given position; cancel() uses it to
	 * continue from where the knob stopped.
	 */
	private void slideAnimator(float start, float end) {
		mValueAnimator = ValueAnimator.ofFloat(start, end);
		mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
		mValueAnimator.setInterpolator(new DecelerateInterpolator());
		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPositionX = (Float) animation.getAnimatedValue();
				ToggleButton.this.invalidate();
			}
		});
		mValueAnimator.start();
	}
}
