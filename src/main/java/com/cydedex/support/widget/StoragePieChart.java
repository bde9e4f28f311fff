/*
 * Shows a storage split as two pie wedges: the used share on a larger circle starting at twelve
 * o'clock and going clockwise, and the rest on a slightly smaller circle. configureAttrs turns the
 * used and total amounts into angles and a small offset that pushes the remaining wedge away from
 * the used one. onDraw sizes both circles from the padded view area each frame. setmUsedStorage
 * validates the new amount, recomputes the angles and requests a redraw.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

/**
 * 圆环形表示存储容量比例的控件
 */
public class StoragePieChart extends View {

    /**
     * With the total left at its default of 100, a used value reads as a percentage.
     */
    private float mUsedStorage = 100f;//默认100
    private float mAvailableStorage = 0f;
    private float mTotalStorage = 100f;//默认100
    private int mFillColorUsedCircle = 0xFF9AD6EA;
    private int mFillColorAvailableCircle = 0x80EDEEEF;
    private float mRadiusBigCircle = 0f;
    private float mRadiusSmallCircle = 0f;
    private double mUsedRadian = 0;
    private float mUsedAngle = 0f;
    private float mRvailableAngle = 0f;
    private float mOffset = 12f;
    private float mOffsetX = 0f;
    private float mOffsetY = 0f;
    private RectF mRectUsed = null;
    private RectF mRectAvailable = null;

    public StoragePieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StoragePieChart);
        mFillColorUsedCircle = array.getColor(R.styleable.StoragePieChart_usedFillColor, mFillColorUsedCircle);
        mFillColorAvailableCircle = array.getColor(R.styleable.StoragePieChart_availableFillColor, mFillColorAvailableCircle);
        mOffset = array.getDimensionPixelOffset(R.styleable.StoragePieChart_circle_pointer_off_set, (int) mOffset);
        array.recycle();

        // Derives the angles from the defaults, so a fresh chart shows a full used circle.
        configureAttrs();
    }


    /**
     * Skips attributes and configureAttrs, so all angles stay 0 until setmUsedStorage computes
     * them.
     */
    public StoragePieChart(Context context) {
        super(context);
    }

    /**
     * For used 25 of 100: available 75, used angle 90, available angle 270, used radian π/2.
     */
    private void configureAttrs() {
        mAvailableStorage = mTotalStorage - mUsedStorage;
        try {
            mUsedRadian = (mUsedStorage / mTotalStorage) * Math.PI * 2f;
            mUsedAngle = (mUsedStorage / mTotalStorage) * 360f;
            mRvailableAngle = 360f - mUsedAngle;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The remaining wedge moves by (-sin(half), +cos(half)) × offset, directly opposite the
        // used wedge's midline; for 90° with offset 12 that is about 8.49 px left and 8.49 px
        // down.
        mOffsetX = (float) (Math.sin(mUsedRadian / 2f) * mOffset);
        mOffsetY = (float) (Math.cos(mUsedRadian / 2f) * mOffset);
    }

    public float getmTotalStorage() {
        return mTotalStorage;
    }

    public float getmUsedStorage() {
        return mUsedStorage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int xPad = getWidth() - getPaddingLeft() - getPaddingRight();
        int yPad = getHeight() - getPaddingTop() - getPaddingBottom();

        // A 200x200 view with no padding gives a big radius of 95 and a small radius of 90,
        // centred in the padded area.
        int circleWidth = Math.min(xPad, yPad);
        mRadiusBigCircle = (float) (circleWidth * 0.95 / 2.0);
        mRadiusSmallCircle = (float) (circleWidth * 0.9 / 2.0);


        mRectUsed = new RectF(getPaddingLeft() + xPad / 2 - mRadiusBigCircle, getPaddingTop() + yPad / 2 - mRadiusBigCircle, getPaddingLeft() + xPad / 2 + mRadiusBigCircle, getPaddingTop() + yPad / 2 + mRadiusBigCircle);
        mRectAvailable = new RectF(getPaddingLeft() + xPad / 2 - mRadiusSmallCircle - mOffsetX, getPaddingTop() + yPad / 2 - mRadiusSmallCircle + mOffsetY, getPaddingLeft() + xPad / 2 + mRadiusSmallCircle - mOffsetX, getPaddingTop() + yPad / 2 + mRadiusSmallCircle + mOffsetY);

        Paint statusPainte = new Paint();
        statusPainte.setAntiAlias(true);
        statusPainte.setColor(mFillColorUsedCircle);
        // A start of -90 is twelve o'clock; useCenter true closes the arc into a wedge.
        canvas.drawArc(mRectUsed, -90, mUsedAngle, true, statusPainte);

        statusPainte.setColor(mFillColorAvailableCircle);
        canvas.drawArc(mRectAvailable, -90 + mUsedAngle, mRvailableAngle, true, statusPainte);


    }

    /**
     * Set the used value to the widget.
     */
    public synchronized void setmUsedStorage(float used) {
        // Negative input throws, anything above the total is clamped to the total, and
        // postInvalidate lets a non-UI thread call this.
        if (used < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (used > mTotalStorage) {
            mUsedStorage = mTotalStorage;
        }
        if (used <= mTotalStorage) {
            mUsedStorage = used;
        }

        configureAttrs();
        postInvalidate();
    }
}
