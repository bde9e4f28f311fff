package com.cydedex.library.widget.statusbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;

/**
 * Strategy behind StatusBarHelper: one implementation per platform level.
 */
abstract class StatusBarHelperImpl {

    protected final Activity mActivity;

    private boolean mFitSystemWindows = true;

    public StatusBarHelperImpl(Activity activity) {
        mActivity = activity;
    }

    protected abstract void setColor(@ColorInt int color);

    protected abstract void destroy();

    protected abstract void setDrawable(Drawable drawable);

    void setActivityRootLayoutFitSystemWindows(boolean fit) {
        mFitSystemWindows = fit;
        setActivityRootLayoutFitSystemWindowsInternal();
    }

    /**
     * Applies the fit-system-windows flag to the first child of the content view (the activity's
     * own layout).
     */
    protected void setActivityRootLayoutFitSystemWindowsInternal() {
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            root.setFitsSystemWindows(mFitSystemWindows);
            root.requestApplyInsets();
        }
    }
}
