package com.cydedex.library.swipeback;

/**
 * Implemented by activities that host a SwipeBackLayout and can switch swipe-back on or off.
 */
public interface SwipeBackActivityBase {
    /**
     * @return the SwipeBackLayout associated with this activity.
     */
    SwipeBackLayout getSwipeBackLayout();

    void setSwipeBackEnable(boolean enable);
}
