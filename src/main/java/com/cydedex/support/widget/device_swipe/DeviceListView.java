package com.cydedex.support.widget.device_swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The home device list: tells an OnScrollChange listener which way the finger drags the list
 * (ScrollDown: towards the bottom, bringing the top into view; ScrollUp: towards the top).
 */
public class DeviceListView extends ListView {

    public interface OnScrollChange {
        void ScrollDown();

        void ScrollUp();
    }

    private final int mTouchSlop;
    private OnScrollChange mScrollChange;
    private float mLastY;

    public DeviceListView(Context context) {
        this(context, null);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollListener(OnScrollChange listener) {
        mScrollChange = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                if (Math.abs(dy) > mTouchSlop) {
                    if (mScrollChange != null) {
                        if (dy > 0) {
                            mScrollChange.ScrollDown();
                        } else {
                            mScrollChange.ScrollUp();
                        }
                    }
                    mLastY = ev.getY();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
