package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A FrameLayout that tells a listener whenever its own visibility changes. */
public class VisibilityListenerFrameLayout extends FrameLayout {

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private VisibilityListener mVisibilityListener;

    public VisibilityListenerFrameLayout(Context context) {
        super(context);
    }

    public VisibilityListenerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibilityListener(VisibilityListener listener) {
        mVisibilityListener = listener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this && mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChanged(visibility);
        }
    }
}
