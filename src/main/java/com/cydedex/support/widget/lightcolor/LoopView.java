package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical number wheel from 0 to 100 (a percentage): dragging rolls it, the number in the middle is the
 * selected one. The OnItemSelectedListener hears each new selection (touched: whether the finger moved it);
 * the motion listener hears true when a finger goes down on the wheel and false when it lifts.
 */
public class LoopView extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(int selection, boolean isLoopViewTouched);
    }

    public interface motionAction_up_listener {
        void actionUpListener(boolean status);
    }

    private static final int MIN = 0;
    private static final int MAX = 100;
    private static final int VISIBLE_ITEMS = 5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mItemHeight;
    private int mSelected;
    private float mOffset;
    private float mLastY;
    private OnItemSelectedListener mListener;
    private motionAction_up_listener mMotionListener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public void setListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setMotionUp(motionAction_up_listener listener) {
        mMotionListener = listener;
    }

    /** Selects without telling the listener. */
    public void setInitPosition(int position) {
        mSelected = clamp(position);
        mOffset = 0;
        invalidate();
    }

    public void setPosition(int position) {
        setInitPosition(position);
    }

    public int getSelectedItem() {
        return mSelected;
    }

    private static int clamp(int value) {
        return Math.max(MIN, Math.min(MAX, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize((int) (mItemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float textOffset = -(mPaint.ascent() + mPaint.descent()) / 2f;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int value = mSelected + i;
            if (value < MIN || value > MAX) {
                continue;
            }
            float y = cy + i * mItemHeight + mOffset;
            float distance = Math.min(1f, Math.abs(y - cy) / (mItemHeight * (VISIBLE_ITEMS / 2f)));
            mPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            mPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            canvas.drawText(String.valueOf(value), getWidth() / 2f, y + textOffset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastY = event.getY();
                if (mMotionListener != null) {
                    mMotionListener.actionUpListener(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                int steps = (int) (mOffset / mItemHeight);
                if (steps != 0) {
                    int next = clamp(mSelected - steps);
                    mOffset -= steps * mItemHeight;
                    if (next != mSelected) {
                        mSelected = next;
                        if (mListener != null) {
                            mListener.onItemSelected(mSelected, true);
                        }
                    }
                    if (mSelected == MIN || mSelected == MAX) {
                        mOffset = 0;
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                invalidate();
                if (mMotionListener != null) {
                    mMotionListener.actionUpListener(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
