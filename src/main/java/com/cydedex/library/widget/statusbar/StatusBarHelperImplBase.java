/*
 * Status bar helper whose setColor, setDrawable and destroy are all empty, so calls through it
 * leave the window unchanged.
 */
package com.cydedex.library.widget.statusbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import androidx.annotation.ColorInt;

/**
 * No-op implementation.
 */
class StatusBarHelperImplBase extends StatusBarHelperImpl {

    public StatusBarHelperImplBase(Activity activity) {
        super(activity);
    }

    @Override
    protected void setColor(@ColorInt int color) {
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected void setDrawable(Drawable drawable) {
    }
}
