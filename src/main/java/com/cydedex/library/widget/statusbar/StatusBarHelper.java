package com.cydedex.library.widget.statusbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.ColorInt;

/**
 * Tints the status bar of an activity. The levels choose the implementation: for API 21 and up,
 * 0 leaves the bar alone, 1 colours it, 2 and above also lay the content out under it.
 * levelKitKat is kept for the callers; below API 21 nothing is tinted.
 */
public class StatusBarHelper {

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_NORMAL = 1;
    public static final int LEVEL_FULL = 2;

    private final Activity mActivity;
    private final StatusBarHelperImpl mImpl;

    public StatusBarHelper(Activity activity, int levelKitKat, int levelLollipop) {
        mActivity = activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && levelLollipop >= LEVEL_FULL) {
            mImpl = new StatusBarHelperImpl21NormalFull(activity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && levelLollipop == LEVEL_NORMAL) {
            mImpl = new StatusBarHelperImpl21Normal(activity);
        } else {
            mImpl = new StatusBarHelperImplBase(activity);
        }
    }

    public void setColor(@ColorInt int color) {
        mImpl.setColor(color);
    }

    public void setDrawable(Drawable drawable) {
        mImpl.setDrawable(drawable);
    }

    public void setActivityRootLayoutFitSystemWindows(boolean fit) {
        mImpl.setActivityRootLayoutFitSystemWindows(fit);
    }

    /**
     * Shows (true) or hides (false) the status bar through the window's full-screen flag.
     */
    public void showOrHideStatusbarInV19(boolean show) {
        if (show) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void destroy() {
        mImpl.destroy();
    }
}
