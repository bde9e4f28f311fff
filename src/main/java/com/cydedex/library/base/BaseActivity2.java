package com.cydedex.library.base;

/**
 * Another name of BaseSwipeBackActivity, whose pages SwipeBackLayout lets the user swipe away
 * when swipeBackPriority() says so.
 */
public abstract class BaseActivity2 extends BaseSwipeBackActivity {

    public boolean swipeBackPriority() {
        return true;
    }
}
