/*
 * Lollipop status bar helper that lays content out under the status bar before colouring it.
 */
package com.cydedex.library.widget.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import androidx.annotation.ColorInt;
import android.view.View;

/**
 * 延续StatusBarHelperImpl21Normal作为标准
 * 更改部分: 内容布局延伸至状态栏下方
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class StatusBarHelperImpl21NormalFull extends StatusBarHelperImpl21Normal {

    public StatusBarHelperImpl21NormalFull(Activity activity) {
        super(activity);
    }

    @Override
    protected void setColor(@ColorInt int color) {
        // The layout flags come first, then the root layout's fit-system-windows handling runs,
        // and super applies the colour last.
        mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setActivityRootLayoutFitSystemWindowsInternal();
        super.setColor(color);
    }
}
