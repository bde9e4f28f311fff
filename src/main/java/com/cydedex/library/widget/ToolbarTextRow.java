package com.cydedex.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The shared toolbar's own texts (common_toolbar_custom_container). The Toolbar measures this row before its
 * own title: the row takes the bar's width only while one of its texts shows something, so a title set on the
 * Toolbar (Activity.setTitle, Toolbar.setTitle) has the room otherwise.
 */
public class ToolbarTextRow extends LinearLayout {
    public ToolbarTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(shows(this) ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    private static boolean shows(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == VISIBLE && ((TextView) view).length() > 0;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
