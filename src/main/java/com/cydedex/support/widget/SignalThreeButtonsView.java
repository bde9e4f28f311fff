/*
 * Draws a three-stop selector: a gradient bar centred vertically with rounded ends, and a thumb
 * drawable that rests at the left end, the middle or the right end, reported as index 0, 1 or 2.
 * On a press the thumb jumps to the finger. Once the finger moves past the paging touch slop, the
 * thumb follows it. On release or cancel, handleActionUp snaps it to the nearest of three anchor x
 * values and notifies the listener. onTouchEvent writes mStartX, mIsValidTouch and mIsDragging,
 * and drawThumb reads them on each redraw. calculateClickedBounds and checkRects give a second,
 * rectangle-based way to choose a position; checkRects can only hit after calculateClickedBounds
 * has run.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;


import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

public class SignalThreeButtonsView extends View {

    private final String TAG = getClass().getSimpleName();

    private PointF[] mTextPositionPoints = new PointF[3];

    private OnButtonClickListener mOnButtonClickListener;
    /**
     * Stays null until calculateClickedBounds runs; the list index of each rectangle is the
     * position that checkRects reports.
     */
    private ArrayList<RectF> mClickRectFs;
    /**
     * Becomes true only after a valid touch has moved farther than mTouchSlop; while it is true
     * the thumb tracks the finger.
     */
    private boolean mIsDragging = false;
    /**
     * True from a press inside the horizontal touch band until release or cancel; it alone is
     * enough to draw the thumb under the press point.
     */
    private boolean mIsValidTouch = false;

    public interface OnButtonClickListener {
        void onClick(int position);
    }

    private Drawable mThumbDrawable;
    /**
     * Selected stop: 0 is the left end, 1 the centre, 2 the right end; drawThumb places the thumb
     * only for these three values.
     */
    private int mClickPosition;
    /**
     * Holds the press x until dragging starts, then the latest move x; both drawThumb and
     * handleActionUp read it.
     */
    private float mStartX;
    private int mActivePointerId;
    private float mLastMotionX;

    private int mBgDiameter;
    private int mSelectDiameter1;
    private int mSelectDiameter2;
    private int mSelectDiameter3;
    private int mBarWidth;

    private float mHorizontalPadding;
    private float mSelectRadius1;
    private float mSelectRadius2;
    private float mSelectRadius3;
    /**
     * x of the left anchor, equal to mSelectRadius1 because the padding is zero; the right anchor
     * is getWidth() minus this value.
     */
    private float mLeftCirleCenterX;
    private float mLeftCirleCenterY;
    private float mBgCircleRadius;
    private float mHalfBarWidth;

    private float mSelectCenterX;
    private float mSelectCenterY;
    /**
     * Corner radius of the bar, used to inset its rectangles and to place its four corner circles.
     */
    private float circleAngleRadius;

    private int[] mBgColors;
    private Paint mBgPaint;
    private Paint mFgPaint;
    private Paint mSelectPaint;
    private Paint mTextPaint;
    /**
     * Built on the first draw from the width at that moment and reused on every later draw.
     */
    private Shader mShader;

    private int mTouchSlop;

    public SignalThreeButtonsView(Context context) {
        this(context, null);
    }

    public SignalThreeButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignalThreeButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        TypedArray a = context.obtainStyledAttributes(attrs,
                AppResources.styleable.SignalThreeButtonsView);

        mThumbDrawable = a.getDrawable(AppResources.styleable.SignalThreeButtonsView_SignalThreeButtonsView_thumb);
        a.recycle();

        Resources resources = getResources();
        // Falls back to a built-in thumb when the layout gives none, so later
        // getIntrinsicWidth/Height calls always have a drawable to read.
        if (mThumbDrawable == null)
            mThumbDrawable = resources.getDrawable(AppResources.drawable.repeater_signal_strength_pb_item);

        mBgDiameter = resources.getDimensionPixelSize(AppResources.dimen.x16);
        mSelectDiameter1 = resources.getDimensionPixelSize(AppResources.dimen.x33);
        mSelectDiameter2 = resources.getDimensionPixelSize(AppResources.dimen.x32);
        mSelectDiameter3 = resources.getDimensionPixelSize(AppResources.dimen.x28);
        mBarWidth = resources.getDimensionPixelSize(AppResources.dimen.x16);

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setColor(resources.getColor(AppResources.color.color_accent));
        mBgColors = new int[]{
                resources.getColor(AppResources.color.green_deep),
                resources.getColor(AppResources.color.blue),
                resources.getColor(AppResources.color.purple)};

        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFgPaint.setColor(resources.getColor(AppResources.color.white));
        mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectPaint.setColor(resources.getColor(AppResources.color.color_accent));

        mHorizontalPadding = 0.0f;
        mSelectRadius1 = mSelectDiameter1 * 1.0f / 2;
        mSelectRadius2 = mSelectDiameter2 * 1.0f / 2;
        mSelectRadius3 = mSelectDiameter3 * 1.0f / 2;
        mLeftCirleCenterX = mHorizontalPadding + mSelectRadius1;
        mLeftCirleCenterY = mSelectRadius1;
        mBgCircleRadius = mBgDiameter * 1.0f / 2;
        mHalfBarWidth = mBarWidth * 1.0f / 2;

        mSelectCenterX = mLeftCirleCenterX;
        mSelectCenterY = mLeftCirleCenterY;

        circleAngleRadius = resources.getDimension(AppResources.dimen.x2);

        // The paging slop is used instead of the ordinary touch slop, so a drag needs a larger
        // move before the thumb starts to follow.
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();

    }

    private void drawBackground(Canvas canvas) {
        // Colour stops are passed as null, so the three colours are spread evenly from the thumb's
        // half-width to the width minus that half-width.
        if (mShader == null) {
            mShader = new LinearGradient(
                    mThumbDrawable.getIntrinsicWidth() / 2, 0, getWidth() - mThumbDrawable.getIntrinsicWidth() / 2, 0, mBgColors, null, Shader.TileMode.CLAMP);
            mBgPaint.setShader(mShader);
        }

        // The bar is a full-height middle rectangle plus two narrow end rectangles shortened by
        // the corner radius. The four circles below fill the remaining corners, which gives
        // rounded ends from thumbWidth/2 to width - thumbWidth/2.
        canvas.drawRect(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 - mHalfBarWidth, getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 + mHalfBarWidth, mBgPaint);
        canvas.drawRect(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, getWidth() - mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, mBgPaint);
        canvas.drawRect(mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, mBgPaint);

        // 画左右圆角
        canvas.drawCircle(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, circleAngleRadius, mBgPaint);
        canvas.drawCircle(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, circleAngleRadius, mBgPaint);
        canvas.drawCircle(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, circleAngleRadius, mBgPaint);
        canvas.drawCircle(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, circleAngleRadius, mBgPaint);
    }

    private void drawThumb(Canvas canvas) {

        if (mIsDragging || mIsValidTouch) {

            // The thumb is clamped by the anchor x values, not by the thumb width, so it never
            // runs past either edge of the view.
            if (mStartX <= mLeftCirleCenterX) {

                mThumbDrawable.setBounds(0, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
            } else if (mStartX > getWidth() - mLeftCirleCenterX) {
                mThumbDrawable.setBounds(getWidth() - mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, getWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
            } else {

                mThumbDrawable.setBounds((int) (mStartX - mThumbDrawable.getIntrinsicWidth() / 2), getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, (int) (mStartX + mThumbDrawable.getIntrinsicWidth() / 2), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
            }
        } else {

            // Any other value matches no case, so the thumb is drawn with whatever bounds it had
            // last.
            switch (mClickPosition) {
                case 0:
                    mThumbDrawable.setBounds(0, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
                    break;
                case 1:
                    mThumbDrawable.setBounds(getWidth() / 2 - mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, getWidth() / 2 + mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);


                    break;
                case 2:
                    mThumbDrawable.setBounds(getWidth() - mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, getWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
                    break;
            }
        }

        mThumbDrawable.draw(canvas);
    }


    /**
     * Only each point's x is used; every square shares the row of mLeftCirleCenterY and has side
     * mSelectDiameter1, whatever the points' y values.
     */
    public void calculateClickedBounds(PointF[] pointFs) {
        mClickRectFs = new ArrayList<RectF>();
        for (int i = 0; i < pointFs.length; i++) {
            PointF pointF = pointFs[i];
            RectF rectF = new RectF(pointF.x - mSelectRadius1, mLeftCirleCenterY - mSelectRadius1, pointF.x + mSelectRadius1, mLeftCirleCenterY + mSelectRadius1);
            mClickRectFs.add(rectF);
        }
    }

    /**
     * A hit returns true even when the position is unchanged, but only a change calls setPosition
     * and the listener. A cancel over a rectangle returns false without changing anything.
     */
    public boolean checkRects(MotionEvent event) {
        if (mClickRectFs != null && mClickRectFs.size() > 0) {
            for (int i = 0; i < mClickRectFs.size(); i++) {
                if (mClickRectFs.get(i).contains(event.getX() + 0.5f, event.getY() + 0.5f)) {
                    if (event.getAction() == MotionEvent.ACTION_CANCEL)
                        return false;

                    if (mClickPosition != i) {
                        setPosition(i);
                        Logger.logDebugMessage("setPosition i=" + i);
                        if (mOnButtonClickListener != null)
                            mOnButtonClickListener.onClick(i);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private void handleActionUp() {
        // Signed distances from the finger to the left anchor, the centre and the right anchor;
        // the nearest one wins.
        float mStartLeftX = mStartX - mLeftCirleCenterX;
        float mStartCenterX = mStartX - getWidth() * 1.0f / 2;
        float mStartRightX = mStartX - (getWidth() - mLeftCirleCenterX);

        // Say the width is 300 and mLeftCirleCenterX is 16.5, so the anchors are 16.5, 150 and
        // 283.5. For mStartX 100 the distances are 83.5, 50 and 183.5, so position 1 is chosen.
        // The second test uses >=, so a tie with the centre also goes to 1.
        mClickPosition = 0;

        if (Math.abs(mStartRightX) > Math.abs(mStartLeftX) && Math.abs(mStartCenterX) > Math.abs(mStartLeftX)) {
            mClickPosition = 0;
        }
        if (Math.abs(mStartRightX) >= Math.abs(mStartCenterX) && Math.abs(mStartLeftX) >= Math.abs(mStartCenterX)) {
            mClickPosition = 1;
        }
        if (Math.abs(mStartLeftX) > Math.abs(mStartRightX) && Math.abs(mStartCenterX) > Math.abs(mStartRightX)) {
            mClickPosition = 2;
        }

        // Called on every release or cancel, even when the position is the same as before.
        if (mOnButtonClickListener != null)
            mOnButtonClickListener.onClick(mClickPosition);

    }

    public int getPosition() {
        return mClickPosition;
    }

    /**
     * Redraws only and calls no listener; the value is not range-checked.
     */
    public void setPosition(int position) {
        mClickPosition = position;
        invalidate();
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.mOnButtonClickListener = onButtonClickListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bar first, so the thumb is painted on top of it.
        drawBackground(canvas);
        drawThumb(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int thumbHeight = mThumbDrawable.getIntrinsicHeight();

        // Viewport dimensions.
        final int width = widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY ? widthSize : 0;
        // Height never exceeds the thumb's intrinsic height, even under EXACTLY with a larger
        // size; an UNSPECIFIED width measures as 0.
        final int height = heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY ? Math.min(heightSize, thumbHeight) : thumbHeight;

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Asked on every event so that a parent such as a scroll container does not take over the
        // gesture partway through.
        getParent().requestDisallowInterceptTouchEvent(true);
        // getAction() is compared without masking, so secondary-pointer actions match no case and
        // only fall through to return true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                Logger.logDebugMessage("handleActionUp ACTION_MOVE---" + "mIsDragging=" + mIsDragging);
                final float moveX = event.getX();
                // Until dragging starts, mStartX is still the press x, so the slop is measured
                // from the press point.
                float delaX = mStartX - moveX;
                if (!mIsDragging && mIsValidTouch && Math.abs(delaX) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    mStartX = moveX;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Logger.logDebugMessage("handleActionUp ACTION_UP---");
                // Cancel is treated like release: the thumb snaps and the listener is notified.
                mIsValidTouch = false;
                if (mIsDragging) {
                    mIsDragging = false;
                }
                handleActionUp();
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                Logger.logDebugMessage("handleActionUp ACTION_DOWN---");
                final float x = event.getX();
                mStartX = x;
                mIsDragging = false;
                // With zero padding this band is 0 < x < width, so a press outside it never lets
                // the thumb follow or start a drag.
                mIsValidTouch = x > mLeftCirleCenterX - mSelectRadius1 && x < getWidth() - mLeftCirleCenterX + mSelectRadius1;
                invalidate();
                break;
        }

        // Every event is consumed so that later MOVE and UP events keep coming to this view.
        return true;
    }
}
