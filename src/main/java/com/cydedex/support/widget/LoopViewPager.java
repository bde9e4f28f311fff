package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for pages that turn by themselves: getAutoLoopFlag is false while the user's finger is on
 * the pager, so the owner's timer skips its turn; a tap (no drag) is reported to the OnItemDownListener.
 */
public class LoopViewPager extends ViewPager {

    public interface OnItemDownListener {
        void onItemDownChanged();
    }

    private static final int TAP_SLOP = 50;

    private boolean mAutoLoop = true;
    private float mDownX;
    private boolean mDragging;
    private OnItemDownListener mListener;

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getAutoLoopFlag() {
        return mAutoLoop;
    }

    public void setOnItemSelListener(OnItemDownListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mAutoLoop = false;
                mDragging = false;
                mDownX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > TAP_SLOP) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                mAutoLoop = true;
                if (!mDragging && mListener != null) {
                    mListener.onItemDownChanged();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mAutoLoop = true;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
