/*
 * A round dial view for picking an hour or a minute: an accent ring between an outer and an inner
 * circle carries twelve labels, and a white pointer circle sits on the ring at the angle mAngle.
 * mAngle is in radians in screen coordinates, so angles grow clockwise and 3π/2 is the top.
 * Touches inside the ring set and drag the angle and report each change to the listener; on
 * release the angle snaps to a 30° step in hour mode or a 6° step in minute mode. setHourMode and
 * setMinuteMode switch the labels, compute a target angle from a number string, snap it and
 * animate the pointer there. All drawing happens after the canvas is translated to the view centre
 * found in onMeasure.
 */
package com.cydedex.support.widget.timeview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

public class TimePickerPanel extends View {
	private final String							TAG	= this.getClass().getSimpleName();
	private OnAngleChangedListener					mOnAngleChangedListener;
	/**
	 * Pointer angle in radians from the positive x axis, with y pointing down; read by drawing,
	 * touch handling and the listener.
	 */
	private float									mAngle			= 0.0f;
	/**
	 * True only after ACTION_DOWN landed inside the ring; otherwise MOVE and UP leave the angle
	 * alone.
	 */
	private boolean									mUserIsMovingPointer	= false;
	private boolean									isHour					= true;			// false--分钟

	/**
	 * The label at index i is drawn at the i-th position clockwise from the top, so index 0 (12 or
	 * 0) sits at the top.
	 */
	private int[]									HOURS_NUMBERS		= { 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	private int[]									MINITES_NUMBERS		= { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55 };

	private int										mExternalCircleDiameter;
	private Paint									mExtenalCirclePaint;		// 外圆画笔
	private int										mInnerCircleDiameter;
	private Paint									mInnerCirclePaint;			// 内圆画笔
	/**
	 * Squared radii let onTouchEvent test whether x²+y² lies within the ring without taking a
	 * square root.
	 */
	private float									mExternalCircleRadiusSquare;
	private float									mInnerCircleRadiusSquare;

	/**
	 * Also the size of the clip circle that recolors the label under the pointer.
	 */
	private int										mRingCircleDiameter;		// 刻度内圆直径
	private float									mRingCircleRadius;			// 刻度内圆半径
	private float									mRingDotDiameter;
	private Paint									mRingDotPaint;
	private Paint									mTextPaint;

	private Point[]									mTextPositionPoints;		// 刻度的坐标点

	/**
	 * Half the measured side, set in onMeasure; onDraw translates by it and onTouchEvent subtracts
	 * it, so (0,0) is the view centre in both.
	 */
	private float									mTranslationOffset;

	/**
	 * Reused every frame to hold the pointer circle, so labels can be drawn white outside it and
	 * accent-colored inside it.
	 */
	private Path									mClipPath			= new Path();
	private double									RADION_UNIT_ANGLE		= Math.PI / 6;
	private double									DEGREE_UNIT_ANGLE		= 30;
	/**
	 * Touch angle from the previous event; each MOVE or UP adds only the difference to mAngle.
	 */
	float											mStartMoveAngle		= 0.0f;

	public TimePickerPanel(Context context) {
		this(context, null);
	}

	public TimePickerPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePickerPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Resources res = getResources();
		// 绘制外圆环
		mExternalCircleDiameter = res.getDimensionPixelSize(AppResources.dimen.x276);
		mExtenalCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mExtenalCirclePaint.setColor(res.getColor(AppResources.color.color_accent));

		// 绘制内圆环
		mInnerCircleDiameter = res.getDimensionPixelSize(AppResources.dimen.x192);
		mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInnerCirclePaint.setColor(Color.WHITE);
		mInnerCirclePaint.setAlpha(255);

		// 点击面板移动指针
		mExternalCircleRadiusSquare = mExternalCircleDiameter * mExternalCircleDiameter * 1.0f / 4;
		mInnerCircleRadiusSquare = mInnerCircleDiameter * mInnerCircleDiameter * 1.0f / 4;

		// 绘制刻度内环
		mRingCircleDiameter = res.getDimensionPixelSize(AppResources.dimen.x37);
		// Midpoint of the inner and outer radii, (dIn + dOut) / 4; for example, diameters of 200
		// and 300 px put the labels and the pointer on a circle of radius 125 px.
		mRingCircleRadius = (mInnerCircleDiameter + mExternalCircleDiameter) * 1.0f / 4;

		// 绘制指针划过时的小圆点
		mRingDotDiameter = 1.5f * res.getDimensionPixelSize(AppResources.dimen.x1);
		mRingDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingDotPaint.setColor(res.getColor(AppResources.color.color_accent));
		// 刻度数字
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(res.getDimension(AppResources.dimen.x18));

		// 初始化 数字坐标点
		mTextPositionPoints = new Point[12];

		// 第一个点是正圆最顶部的点（数字为12）
		double angle = RADION_UNIT_ANGLE;
		// Index i goes at angle i·π/6 − π/2, so index 0 is at the top (−90°) and index 3 is at the
		// right (0°).
		for (int i = 0; i < mTextPositionPoints.length; i++) {
			mTextPositionPoints[i] = calculatePointerPosition((float) (i * angle - Math.PI / 2), mRingCircleRadius);
		}

		// 默认的角度
		mAngle = 3 * (float) Math.PI / 2;

	}

	/**
	 * Converts a polar angle to x/y on the label ring, relative to the panel centre; angle 0 gives
	 * the rightmost point and −π/2 gives the top.
	 */
	private Point calculatePointerPosition(float angle, float offset) {
		Point point = new Point();
		point.x = (float) (mRingCircleRadius * Math.cos(angle));
		point.y = (float) (mRingCircleRadius * Math.sin(angle));
		return point;
	}

	/**
	 * An accent disc of the outer diameter covered by a white disc of the inner diameter, which
	 * leaves the colored ring.
	 */
	private void drawPanel(Canvas canvas) {
		canvas.drawCircle(0, 0, mExternalCircleDiameter * 1.0f / 2, mExtenalCirclePaint);
		canvas.drawCircle(0, 0, mInnerCircleDiameter * 1.0f / 2, mInnerCirclePaint);
	}

	// 画面板中的数字
	private void drawPanelNumbers(Canvas canvas) {
		// Draws the pointer circle, then draws the labels twice with complementary clips: white
		// outside the pointer circle and accent-colored inside it, so the part of a label under
		// the pointer takes the ring color.
		Point pointer = calculatePointerPosition(mAngle, mRingCircleRadius);
		float pointerRadiisu = mRingCircleDiameter * 1.0f / 2;
		canvas.drawCircle(pointer.x, pointer.y, pointerRadiisu, mInnerCirclePaint);// 指针内圆

		// The small dot marks a pointer that is not on a label, meaning its rounded angle in
		// degrees is not a multiple of 30.
		if (Math.round(Math.toDegrees(mAngle)) % 30 != 0) {
			canvas.drawCircle(pointer.x, pointer.y, mRingDotDiameter, mRingDotPaint);
		}
		if (mClipPath != null) {
			mClipPath.reset();
			mClipPath.addCircle(pointer.x, pointer.y, pointerRadiisu, Path.Direction.CCW);
		}

		canvas.save();
		canvas.clipPath(mClipPath, Region.Op.DIFFERENCE);
		drawTextNumbers(canvas);
		canvas.restore();

		canvas.save();
		canvas.clipPath(mClipPath, Region.Op.INTERSECT);
		// The shared text paint is switched to the accent color for the second pass and restored
		// after it, so later draws start white again.
		int saveColor = mTextPaint.getColor();
		mTextPaint.setColor(getResources().getColor(AppResources.color.color_accent));
		drawTextNumbers(canvas);
		canvas.restore();

		mTextPaint.setColor(saveColor);
	}

	private void drawTextNumbers(Canvas canvas) {
		for (int i = 0; i < mTextPositionPoints.length; i++) {
			String number = null;
			if(isHour){
				number = HOURS_NUMBERS[i]+"";
			} else {
				number = MINITES_NUMBERS[i]+"";
			}
			
			float stringWidth = mTextPaint.measureText(number);
			// ascent is negative, so descent + ascent is minus the visible height; subtracting
			// half of it moves the baseline down to center the text, e.g. ascent −14 and descent 4
			// shift it down by 5.
			float stringHeight = mTextPaint.descent() + mTextPaint.ascent();
			Point point = mTextPositionPoints[i];
			canvas.drawText(number, point.x - stringWidth / 2, point.y - stringHeight / 2, mTextPaint);
		}
	}

	/**
	 * Brings mAngle back into range after a touch delta or a computed target; each call adds or
	 * removes at most one period.
	 */
	private void adjustAngle() {
		if (isHourMode()) {
			if (mAngle >= 4 * Math.PI) {
				mAngle = (float) (mAngle - 4 * Math.PI);
			} else if (mAngle < 0) {
				mAngle = (float) (mAngle + 4 * Math.PI);
			}
		} else {
			if (mAngle >= 2 * Math.PI) {
				mAngle = (float) (mAngle - 2 * Math.PI);
			} else if (mAngle < 0) {
				mAngle = (float) (mAngle + 2 * Math.PI);
			}
		}
	}

	// 调整适合的指针位置
	private void reviseAngle() {
		// Snaps to the nearest step in whole degrees, 30° for hours and 6° for minutes, with
		// halves rounding up: 47° in hour mode gives quotient 1 and remainder 17 ≥ 15, so 60°; 44°
		// in minute mode gives 42°. In minute mode 358° snaps to 360°, which the callers'
		// following adjustAngle turns into 0°.
		int angle = Math.round((float) Math.toDegrees(mAngle));
		if (isHour) {// 小时
			int quotient = angle / 30;
			if (angle % 30 >= 15) {
				int nine = quotient * 30 + 30;
				mAngle = (float) Math.toRadians(nine);
				Logger.logDebugTagged("nine:", "nine1:" + nine);
			} else {
				int nine = quotient * 30;
				mAngle = (float) Math.toRadians(nine);
				Logger.logDebugTagged("nine:", "nine2:" + nine);
			}
		} else {// 分钟
			int quotient = angle / 6;
			if (angle % 6 >= 3) {
				int nine = quotient * 6 + 6;
				mAngle = (float) Math.toRadians(nine);
				Logger.logDebugTagged("nine:", "nine1:" + nine);
			} else {
				int nine = quotient * 6;
				mAngle = (float) Math.toRadians(nine);
				Logger.logDebugTagged("nine:", "nine2:" + nine);
			}
		}
	}

	// 指针旋转动画
	public void changeModeAnimate(float angleInit, float angleFinal) {
		// Animates mAngle from angleInit to angleFinal over 500 ms; the custom property's setter
		// writes each frame's value into mAngle and invalidates, so the pointer redraws on every
		// frame.
		ObjectAnimator mAnimationObj = ObjectAnimator.ofFloat(mAngle, new Property<Float, Float>(Float.class, "FloatChange") {
			@Override
			public Float get(Float value) {
				return null;
			}
			@Override
			public void set(Float object, Float value) {
				mAngle = value;
				Logger.logDebugTagged(TAG, "=value=" + value);
				invalidate();
			}
		}, angleInit, angleFinal);

		mAnimationObj.setDuration(500).start();
	}

	public float getAngle() {
		return mAngle;
	}

	public boolean isHourMode() {
		return isHour;
	}

	public boolean isMinuteMode() {
		return !isHour;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.translate(mTranslationOffset, mTranslationOffset);
		drawPanel(canvas);
		drawPanelNumbers(canvas);
	}

	/**
	 * Resolves each side from its MeasureSpec: the exact size, at most the outer diameter, or the
	 * outer diameter when unspecified. It then uses the smaller side for both to make the view
	 * square; e.g. EXACTLY 400 wide and AT_MOST 250 high with a 300 px diameter gives 250×250 and
	 * a centre offset of 125.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeDefault = mExternalCircleDiameter;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int limitedWidth = 0;
		int limitedHeight = 0;

		if (widthMode == MeasureSpec.EXACTLY) {
			limitedWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			limitedWidth = Math.min(sizeDefault, widthSize);
		} else {
			limitedWidth = sizeDefault;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			limitedHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			limitedHeight = Math.min(sizeDefault, heightSize);
		} else {
			limitedHeight = sizeDefault;
		}

		limitedWidth = limitedHeight = Math.min(limitedWidth, limitedHeight);

		setMeasuredDimension(limitedWidth, limitedHeight);
		mTranslationOffset = limitedWidth * 1.0f / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims the gesture from the parent first; it is handed back below when the touch does
		// not start in the ring.
		getParent().requestDisallowInterceptTouchEvent(true);
		float x = event.getX() - mTranslationOffset;
		float y = event.getY() - mTranslationOffset;
		float touchesDiff;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartMoveAngle = (float) MathUtils.calculateAngle(x, y);

			float touchRadiusSquare = x * x + y * y;
			// Only a touch between the inner and outer circles starts a drag; returning false
			// anywhere else means this view gets no further events for that gesture.
			if (touchRadiusSquare <= mExternalCircleRadiusSquare && touchRadiusSquare >= mInnerCircleRadiusSquare) {
				mUserIsMovingPointer = true;
				// The pointer jumps straight to the touch point, and the listener hears the
				// wrapped angle.
				mAngle = mStartMoveAngle;
				adjustAngle();
				if (mOnAngleChangedListener != null) {
					mOnAngleChangedListener.onAngleChanged(isHour, mAngle);
				}
				invalidate();
			} else {
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Applies the last delta, then wraps, snaps and wraps again, because snapping can
			// round up to a full turn. The listener is not called here; the snapped value is
			// available through getAngle.
			if (mUserIsMovingPointer) {
				float endMoveAngle = (float) MathUtils.calculateAngle(x, y);
				touchesDiff = endMoveAngle - mStartMoveAngle;
				mStartMoveAngle = endMoveAngle;
				mAngle += touchesDiff;
				adjustAngle();
				reviseAngle();
				adjustAngle();

				mUserIsMovingPointer = false;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mUserIsMovingPointer) {
				// Adds the change since the previous event, so each MOVE turns the pointer by the
				// finger's angular movement.
				float movedAngle = (float) MathUtils.calculateAngle(x, y);
				touchesDiff = movedAngle - mStartMoveAngle;
				mStartMoveAngle = movedAngle;
				mAngle += touchesDiff;
				adjustAngle();
				
				Logger.logDebugTagged(TAG, "mAngle=" + Math.toDegrees(mAngle));
				if (mOnAngleChangedListener != null) {
					mOnAngleChangedListener.onAngleChanged(isHour, mAngle);
				}
				invalidate();
			}else {
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Receives the current mode and the pointer angle in radians after each accepted DOWN and
	 * MOVE.
	 */
	public interface OnAngleChangedListener {
		public void onAngleChanged(boolean isHour, float degree);
	}

	/**
	 * Coordinates relative to the panel centre, with y pointing down.
	 */
	class Point {
		float	x;
		float	y;
	}

	/**
	 * Parses time as a base-10 integer (NumberFormatException otherwise) and maps it with h·30 −
	 * 90, so "3" gives 0° (right) and "12" gives 270° (top); the snapped angle is then animated
	 * from the previous pointer position.
	 */
	public void setHourMode(String time) {// 时钟
		this.isHour = true;
		float degrees = Integer.parseInt(time) * 1.0f * 30 - 90;
		float mAngleInit = mAngle;
		mAngle = (float) Math.toRadians(degrees);
		adjustAngle();
		reviseAngle();
		adjustAngle();
		changeModeAnimate(mAngleInit, mAngle);
	}

	public void setMinuteMode(String time) {// 分钟
		this.isHour = false;
		// Minutes map with m·6 − 90: "15" gives 0°, and "0" gives −90°, which adjustAngle wraps to
		// 270°, the top.
		float degrees = Integer.parseInt(time) * 1.0f * 6 - 90;
		float mAngleInit = mAngle;
		mAngle = (float) Math.toRadians(degrees);
		adjustAngle();
		reviseAngle();
		adjustAngle();
		changeModeAnimate(mAngleInit, mAngle);
	}

	/**
	 * Stores the angle as given, with no wrapping, snapping or redraw.
	 */
	public void setAngle(float angle) {
		mAngle = angle;
	}
	public void setOnAngleChagnedListener(OnAngleChangedListener listener) {
		mOnAngleChangedListener = listener;
	}

}
