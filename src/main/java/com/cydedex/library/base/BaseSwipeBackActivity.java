package com.cydedex.library.base;

import android.os.Bundle;

import com.cydedex.library.swipeback.SwipeBackActivityBase;
import com.cydedex.library.swipeback.SwipeBackLayout;

/**
 * A BaseActivity that the user can close by swiping from the left edge: the layout is moved into a
 * SwipeBackLayout once the activity is created. onTintStatusBar() runs after initViewsAndEvents.
 */
public abstract class BaseSwipeBackActivity extends BaseActivity implements SwipeBackActivityBase {

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onTintStatusBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSwipeBackLayout().attachToActivity(this);
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        if (mSwipeBackLayout == null) {
            mSwipeBackLayout = new SwipeBackLayout(this);
        }
        return mSwipeBackLayout;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    /** Tints the status bar; by default nothing is changed. */
    protected void onTintStatusBar() {
    }

    protected boolean isApplyStatusBarTranslucency() {
        return false;
    }

    protected boolean isApplyKitKatTranslucency() {
        return false;
    }
}
