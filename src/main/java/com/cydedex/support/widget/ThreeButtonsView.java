/*
 * Draws a three-stop selector: three gray dots joined by a bar, a larger ringed marker on the
 * chosen stop, and a label under each stop. A press inside the track starts tracking in
 * onTouchEvent, movement past the paging touch slop drags the marker, and release or cancel snaps
 * it to the nearest stop in handleActionUp and notifies the listener. onDraw must call
 * drawBackground first, because it rebuilds the label anchors and click rectangles that drawText
 * and checkRects read.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;


import com.cydedex.R;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

/**
 * 功能描述：三按钮切换
 */
public class ThreeButtonsView extends View {
    private final String TAG = getClass().getSimpleName();
    private int mBgDiameter;// 背景圆
    private int mSelectDiameter1;// 选中圆1
    private int mSelectDiameter2;// 选中圆2
    private int mSelectDiameter3;// 选中圆3
    private int mBarWidth;// 横向中间线的宽度
    private String[] mTexts;// 3个字符串
    /**
     * Refilled on every draw by drawBackground; drawText reads these, so it must run after
     * drawBackground.
     */
    private PointF[] mTextPositionPoints = new PointF[3];// 文字的位置
    /**
     * Index of the selected stop, expected 0 to 2; it starts at 0, so the marker begins on the
     * left stop.
     */
    private int mClickPosition;// 点击哪一个

    /**
     * Resting marker centre; Y equals the largest marker radius, so the outer ring touches the top
     * edge of the view.
     */
    private float mSelectCenterX;
    private float mSelectCenterY;

    private float mSelectRadius1;
    private float mSelectRadius2;
    private float mSelectRadius3;
    /**
     * Left stop centre; the right stop mirrors it at width minus this X, and the middle stop sits
     * at half the width.
     */
    private float mLeftCirleCenterX;// 左边背景圆圆心x
    private float mLeftCirleCenterY;
    private float mBgCircleRadius;
    private float mHalfBarWidth;
    private float mHorizontalPadding;
    private Paint mBgPaint;
    private Paint mFgPaint;
    private Paint mSelectPaint;// 选中圆
    private Paint mTextPaint;
    /**
     * mIsValidTouch is set on a press inside the track and mIsDragging once movement exceeds the
     * slop; either one makes drawSelectedCircle follow mStartX instead of the selected stop.
     */
    private boolean mIsDragging = false;
    /**
     * Rebuilt on each draw; it is null before the first draw, and checkRects then returns false.
     */
    private ArrayList<RectF> mClickRectFs;
    private OnButtonClickListener mOnButtonClickListener;
    private boolean mIsValidTouch = false;
    // 手指按下的X坐标
    private float mStartX;
    private float mLastMotionX;
    private int mActivePointerId;
    // 触屏的最小距离
    private int mTouchSlop;

    public ThreeButtonsView(Context context) {
        this(context, null);
    }

    public ThreeButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeButtonsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ThreeButtonsView);
        // A missing attribute yields null here; drawText later replaces it with an empty string.
        mTexts = new String[]{typedArray.getString(R.styleable.ThreeButtonsView_text_button_one), typedArray.getString(R.styleable.ThreeButtonsView_text_button_two),
                              typedArray.getString(R.styleable.ThreeButtonsView_text_button_three)};
        typedArray.recycle();
        Resources res = getResources();
        mBgDiameter = res.getDimensionPixelSize(R.dimen.x16);
        mSelectDiameter1 = res.getDimensionPixelSize(R.dimen.x33);
        mSelectDiameter2 = res.getDimensionPixelSize(R.dimen.x32);
        mSelectDiameter3 = res.getDimensionPixelSize(R.dimen.x28);
        mBarWidth = res.getDimensionPixelSize(R.dimen.x6);
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setColor(res.getColor(R.color.gray_11));
        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFgPaint.setColor(res.getColor(R.color.white));
        mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectPaint.setColor(res.getColor(R.color.color_accent));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(res.getColor(R.color.black));
        mTextPaint.setTextSize(res.getDimension(R.dimen.text_size_26));

        mHorizontalPadding = res.getDimension(R.dimen.x20);
        mSelectRadius1 = mSelectDiameter1 * 1f / 2;
        mSelectRadius2 = mSelectDiameter2 * 1f / 2;
        mSelectRadius3 = mSelectDiameter3 * 1f / 2;
        // Padding plus the largest marker radius keeps the marker inside the view, e.g. padding 20
        // and diameter 33 give radius 16.5 and a left centre of (36.5, 16.5).
        mLeftCirleCenterX = mHorizontalPadding + mSelectRadius1;
        mLeftCirleCenterY = mSelectRadius1;
        mBgCircleRadius = mBgDiameter * 1f / 2;
        mHalfBarWidth = mBarWidth * 1f / 2;
        mSelectCenterX = mLeftCirleCenterX;
        mSelectCenterY = mLeftCirleCenterY;

        // The paging slop is used, so a drag needs a longer finger movement than the ordinary
        // touch slop before the marker follows.
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    /**
     * Besides painting the stops and bar, this recomputes label anchors and hit rectangles from
     * the current width, so they stay correct after resizes.
     */
    private void drawBackground(Canvas canvas) {
        // 绘制圆形球
        canvas.drawCircle(mLeftCirleCenterX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        // 绘制圆形球
        canvas.drawCircle(getWidth() * 1f / 2, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        // 绘制圆形球
        canvas.drawCircle(getWidth() - mLeftCirleCenterX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        // 绘制线
        canvas.drawRect(mLeftCirleCenterX, mLeftCirleCenterY - mHalfBarWidth, getWidth() - mLeftCirleCenterX, mLeftCirleCenterY + mHalfBarWidth,
                        mBgPaint);

        // Labels are anchored at the bottom of the view, horizontally under each stop.
        mTextPositionPoints[0] = new PointF(mLeftCirleCenterX, getHeight());
        mTextPositionPoints[1] = new PointF(getWidth() * 1f / 2, getHeight());
        mTextPositionPoints[2] = new PointF(getWidth() - mLeftCirleCenterX, getHeight());
        calculateClickedBounds(mTextPositionPoints);
    }

    /**
     * While a press is active, the marker follows the finger; otherwise it sits on the stop given
     * by mClickPosition.
     */
    private void drawSelectedCircle(Canvas canvas) {
        if (mIsDragging || mIsValidTouch) {
            // Clamping writes back into mStartX, so handleActionUp snaps from the clamped value,
            // never from beyond the outer stops.
            if (mStartX < mLeftCirleCenterX) {
                mStartX = mLeftCirleCenterX;
            }
            if (mStartX > getWidth() - mLeftCirleCenterX) {
                mStartX = getWidth() - mLeftCirleCenterX;
            }
            // Three concentric circles: gray outer ring, white ring, accent-coloured centre.
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius1, mBgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius3, mSelectPaint);
            return;
        }

        // A position outside 0 to 2 leaves mSelectCenterX at its previous value.
        switch (mClickPosition) {
            case 0:
                mSelectCenterX = mLeftCirleCenterX;
                break;
            case 1:
                mSelectCenterX = getWidth() * 1f / 2;
                break;
            case 2:
                mSelectCenterX = getWidth() - mLeftCirleCenterX;
                break;
            default:
                break;
        }
        // 绘制圆形球
        canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius1, mBgPaint);
        canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius2, mFgPaint);
        canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius3, mSelectPaint);
    }

    /**
     * Snaps to the nearest stop. With width 400 and left centre 36.5 the stops are 36.5, 200 and
     * 363.5; mStartX 120 gives distances 83.5, 80 and 243.5, so position 1. Because the middle
     * test uses >=, a point equally far from the middle and an outer stop picks the middle. The
     * listener is called on every release, even if the stop is unchanged.
     */
    private void handleActionUp() {
        float d0 = mStartX - mLeftCirleCenterX;
        float d1 = mStartX - getWidth() * 1f / 2;
        float d2 = mStartX - (getWidth() - mLeftCirleCenterX);
        mClickPosition = 0;
        if ((Math.abs(d2) > Math.abs(d0)) && (Math.abs(d1) > Math.abs(d0))) {
            mClickPosition = 0;
        }

        if ((Math.abs(d2) >= Math.abs(d1)) && (Math.abs(d0) >= Math.abs(d1))) {
            mClickPosition = 1;
        }

        if ((Math.abs(d0) > Math.abs(d2)) && (Math.abs(d1) > Math.abs(d2))) {
            mClickPosition = 2;
        }

        if (mOnButtonClickListener != null) {
            mOnButtonClickListener.onClick(mClickPosition);
        }
    }

    /**
     * Each rectangle is a square around a stop, as wide as the largest marker and centred
     * vertically on the track.
     */
    public void calculateClickedBounds(PointF[] points) {
        mClickRectFs = new ArrayList<RectF>();
        for (int i = 0; i < points.length; i++) {
            RectF rectF = new RectF(points[i].x - mSelectRadius1, mLeftCirleCenterY - mSelectRadius1, points[i].x + mSelectRadius1,
                                    mLeftCirleCenterY + mSelectRadius1);
            mClickRectFs.add(rectF);
        }
    }

    /**
     * Returns true for the first rectangle containing the touch point, shifted by half a pixel; it
     * only changes the selection and notifies when a different stop is hit, and a cancel event
     * never counts.
     */
    public boolean checkRects(MotionEvent ev) {
        if (mClickRectFs != null && mClickRectFs.size() > 0) {
            for (int i = 0; i < mClickRectFs.size(); i++) {
                final boolean isTouchRectF = mClickRectFs.get(i).contains(ev.getX() + 0.5f, ev.getY() + 0.5f);
                if (isTouchRectF && ev.getAction() != MotionEvent.ACTION_CANCEL) {// 是否点击到了三个点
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

    /**
     * Each label is centred on its anchor X. ascent is negative, so descent+ascent is negative;
     * e.g. ascent -24 and descent 6 give -18, raising the baseline 6 pixels above the bottom.
     */
    public void drawText(Canvas canvas) {
        for (int i = 0; i < mTexts.length; i++) {
            if (mTexts[i] == null) {
                mTexts[i] = "";
            }
            float textLen = mTextPaint.measureText(mTexts[i]);
            float textHeight = mTextPaint.descent() + mTextPaint.ascent();
            canvas.drawText(mTexts[i], mTextPositionPoints[i].x - textLen / 2, mTextPositionPoints[i].y + textHeight / 3, mTextPaint);
        }
    }

    public int getPosition() {
        return mClickPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawSelectedCircle(canvas);
        drawText(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under UNSPECIFIED the width stays 0; the height defaults to a fixed dimension and is
        // capped by the parent's size when one is given.
        int designedWidth = 0;
        int designedHeight = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        designedHeight = getResources().getDimensionPixelOffset(R.dimen.x54);
        if ((widthMode == MeasureSpec.AT_MOST) || (widthMode == MeasureSpec.EXACTLY)) {
            designedWidth = widthSize;
        }
        if ((heightMode == MeasureSpec.AT_MOST) || (heightMode == MeasureSpec.EXACTLY)) {
            designedHeight = Math.min(heightSize, getResources().getDimensionPixelOffset(R.dimen.x54));
        }
        setMeasuredDimension(designedWidth, designedHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Keeps parents such as scroll containers from taking over the gesture, so horizontal
        // drags reach this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Logger.logDebugMessage("handleActionUp ACTION_DOWN---");
                // 记录手指按下时的横坐标。
                mStartX = ev.getX();
                mIsDragging = false;
                // Valid only between the left edge of the left marker and the right edge of the
                // right marker.
                mIsValidTouch = mStartX > (mLeftCirleCenterX - mSelectRadius1) && mStartX < (getWidth() - mLeftCirleCenterX + mSelectRadius1);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Logger.logDebugMessage("handleActionUp ACTION_MOVE---" + "mIsDragging=" + mIsDragging);
                float x = ev.getX();
                float offset = mStartX - x;
                // 开始拖动
                if (!mIsDragging && mIsValidTouch && Math.abs(offset) > mTouchSlop) {
                    mIsDragging = true;
                }

                if (mIsDragging) {
                    // 把当前的位置设置成手指移动的位置
                    mStartX = x;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            // Cancel is handled like release, so it still snaps and notifies.
            case MotionEvent.ACTION_CANCEL: {
                Logger.logDebugMessage("handleActionUp ACTION_UP---");
                mIsValidTouch = false;
                if (mIsDragging) {
                    mIsDragging = false;
                }

                // Runs whether or not the press was valid, so a tap outside the track selects
                // whichever end stop is nearer.
                handleActionUp();
                invalidate();
                break;
            }
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        mOnButtonClickListener = onButtonClickListener;
    }

    /**
     * No range check and no listener call; only the selection and a redraw.
     */
    public void setPosition(int position) {
        mClickPosition = position;
        invalidate();
    }

    public interface OnButtonClickListener {
        /**
         * 返回点击的位置
         *
         * @param position
         */
        void onClick(int position);
    }
}
