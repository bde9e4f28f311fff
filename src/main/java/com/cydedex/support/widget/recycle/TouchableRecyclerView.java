package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal RecyclerView inside a pull-to-refresh list: while a finger drags it sideways it tells the
 * listener to stop the pull (disable) and that item clicks are off (checking false); when the finger
 * lifts, pull and clicks come back (enable, checking true).
 */
public class TouchableRecyclerView extends RecyclerView {

    public interface CannPullListener {
        void checking(boolean enabled);

        void disable();

        void enable();
    }

    private final int mTouchSlop;
    private CannPullListener mListener;
    private float mDownX, mDownY;
    private boolean mDragging;

    public TouchableRecyclerView(Context context) {
        this(context, null);
    }

    public TouchableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCannPullListener(CannPullListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
                if (!mDragging && dx > mTouchSlop && dx > dy) {
                    mDragging = true;
                    if (mListener != null) {
                        mListener.disable();
                        mListener.checking(false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && mListener != null) {
                    mListener.enable();
                    mListener.checking(true);
                }
                mDragging = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
