/*
 * Draws a horizontal capsule-shaped progress bar: a border capsule, a white inner capsule inset by
 * mInnerStroke, and a fill whose shape depends on how far the progress reaches, plus optional
 * percentage text. Progress is a 0..100 value set through setmProgress or animated to 100 by
 * setDone. onDraw ends by calling invalidate, so the view redraws every frame. setDone's animation
 * relies on this, as its update listener only writes mProgress.
 */
package com.cydedex.support.widget.timeview;

import android.animation.Animator;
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

import java.text.DecimalFormat;

/**
 * Bottle like progress bar
 */
public class CovedProgressBar extends View {

    private Paint mPaint = new Paint();
    private float mInnerStroke = 2;
    private float mDistance = 8;
    /**
     * These defaults (progress 98, text shown, size 50) hold only for the one-argument
     * constructor.
     */
    private float mProgress = 98;
    private int mBorderColor = Color.GRAY;
    private int mBarColor = 0xFFff5a00;
    private boolean mShowText = true;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 50;

    public CovedProgressBar(Context context) {
        super(context);
    }

    public synchronized float getmProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setAntiAlias(true);
        int prefectWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int prefectHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The division is done in float, so an odd height such as 41
        // gives 20.5.
        float halfHeight = prefectHeight / 2f;
        // Example with width 200, height 40 and mDistance 8: maxRectWidth is 184, radius 12 (the
        // fill's cap radius) and surplusLength 160 (the straight middle). Both fill rectangles
        // span y 8..32, with leftRect at x 8..32 and rightRect at x 168..192.
        float maxRectWidth = prefectWidth - 2 * mDistance;
        float radius = halfHeight - mDistance;
        float surplusLength = maxRectWidth - 2 * radius;
        float circleLeftBottom = mDistance + 2 * radius;
        RectF leftRect = new RectF(mDistance, mDistance, circleLeftBottom, circleLeftBottom); // Left ellipse tangent
        RectF rightRect = new RectF(prefectWidth - 2 * halfHeight + mDistance, mDistance,
                prefectWidth - mDistance, circleLeftBottom); // The right ellipse with tangent
        // Progress as a length along the fill; 50 percent of 184 is 92.
        float curProgress = maxRectWidth * mProgress / 100;

		//Colours for the border
        mPaint.setColor(mBorderColor);
        canvas.drawCircle(halfHeight, halfHeight, halfHeight, mPaint);
        canvas.drawCircle(prefectWidth - halfHeight, prefectHeight - halfHeight,
                halfHeight, mPaint);
        canvas.drawRect(halfHeight, 0, prefectWidth - halfHeight, prefectHeight, mPaint);

		// inner circle
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(halfHeight, halfHeight, halfHeight - mInnerStroke, mPaint);
        canvas.drawCircle(prefectWidth - halfHeight, prefectHeight - halfHeight, halfHeight
                - mInnerStroke, mPaint);
        canvas.drawRect(halfHeight, mInnerStroke, prefectWidth - halfHeight, prefectHeight
                - mInnerStroke, mPaint);

		//progress color
        mPaint.setColor(mBarColor);
        float startAngle = -270;
        float endAngle = -90;
        // First phase, the fill reaches only into the left cap, so a chord-bounded segment centred
        // on 180 degrees is drawn. With radius 12 and curProgress 6, asin(0.5) is 30 degrees, so
        // the arc runs from -240 to -120 and its chord sits 6 px in from the cap's left edge. Zero
        // progress draws nothing.
        if (curProgress <= radius && curProgress > 0) { 
            float angle = (float) (Math.asin((radius - curProgress) / radius) / (Math.PI / 180));
            startAngle += angle;
            endAngle -= angle;
            canvas.drawArc(leftRect, startAngle, endAngle - startAngle, false, mPaint);
        }
        // Second phase: the whole left half disc plus a rectangle from the cap centre to mDistance
        // + curProgress.
        if (curProgress > radius && curProgress <= maxRectWidth - radius) { 
            canvas.drawArc(leftRect, -270, 180, true, mPaint);
            canvas.drawRect(halfHeight, mDistance, halfHeight + (curProgress - radius),
                    circleLeftBottom, mPaint);
        }
        // Third phase: the left half disc, the full middle, then a segment of the right circle
        // that grows past its centre.
        if (curProgress > maxRectWidth - radius && curProgress <= maxRectWidth) { 
            canvas.drawArc(leftRect, -270, 180, true, mPaint);
            canvas.drawRect(halfHeight, mDistance, halfHeight + surplusLength, circleLeftBottom,
                    mPaint);

            // Calculated that the potion beyond the visual range of the length
            float beyondLength = curProgress - surplusLength - radius;
            float angle = (float) (Math.asin(beyondLength / radius) / (Math.PI / 180));
            float rightStartAngle = startAngle - angle;
            float rightSweepAngle = endAngle + angle - rightStartAngle;
            canvas.drawArc(rightRect, rightStartAngle, rightSweepAngle, false,
                    mPaint);
        }
        if (mShowText) { 
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            // The pattern 0 prints a whole number, so 42.7 shows as 43%; a baseline at halfHeight
            // plus half the text size roughly centres the text.
            DecimalFormat decimalFormat = new DecimalFormat("0");
            String p = decimalFormat.format(mProgress) + "%";
            canvas.drawText(p, (prefectWidth - mPaint.measureText(p)) / 2, halfHeight + mTextSize / 2,
                    mPaint);
        }
        invalidate();
    }

    /**
     * Animates mProgress from its current value to 100 over 500 ms, slowing near the end, then
     * calls listener.onFinish, so listener must not be null. Values are written straight to
     * mProgress, without setmProgress's range check or lock.
     */
    public void setDone(final OnFinishListener listener) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(mProgress, 100).setDuration(500);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onFinish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        valueAnimator.start();
    }

    /**
     * Accepts 0..100 inclusive and throws otherwise, NaN included since both comparisons fail;
     * postInvalidate allows calls from a non-UI thread.
     */
    public synchronized void setmProgress(float mProgress) {
        if (mProgress >= 0 && mProgress <= 100) {
            this.mProgress = mProgress;
            postInvalidate();
        } else {
            throw new IllegalArgumentException("Please transform the value to 0-100");
        }
    }

    /**
     * Reads the styled attributes with their own fallbacks, text size 40, progress 0 and text
     * hidden, then recycles the TypedArray.
     */
    public CovedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                AppResources.styleable.CovedProgressBar);
        mTextSize = attributes.getDimension(AppResources.styleable.CovedProgressBar_cpb_textSize, 40);
        mTextColor = attributes.getColor(AppResources.styleable.CovedProgressBar_cpb_textColor,
                Color.BLACK);
        mBarColor = attributes.getColor(AppResources.styleable.CovedProgressBar_cpb_progressColor,
                0xFFff5a00);
        mBorderColor = attributes.getColor(AppResources.styleable.CovedProgressBar_cpb_borderColor,
                Color.GRAY);
        mDistance = attributes.getDimension(AppResources.styleable.CovedProgressBar_cpb_distance, 8);
        mShowText = attributes.getBoolean(AppResources.styleable.CovedProgressBar_cpb_showText, false);
        mProgress = attributes.getFloat(AppResources.styleable.CovedProgressBar_cpb_progress, 0);
        attributes.recycle();
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
