package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup with one slider (SeekBarView) for the camera's backlight, shown at the bottom of the anchor's
 * window, margin pixels above its bottom edge.
 */
public class BackLightSetPopupWnd {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final View mAnchor;
    private final int mMargin;
    private final SeekBarView mSeekBar;
    private final PopupWindow mPopup;

    public BackLightSetPopupWnd(Context context, View anchor, int margin) {
        mAnchor = anchor;
        mMargin = margin;
        mSeekBar = new SeekBarView(context);
        mSeekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mPopup = new PopupWindow(mSeekBar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.argb(0xB3, 0, 0, 0)));
        mPopup.setOutsideTouchable(true);
    }

    public void setMinValue(int min) {
        mSeekBar.setMinValue(min);
    }

    public void setMaxValue(int max) {
        mSeekBar.setMaxValue(max);
    }

    public void setValue(int value) {
        mSeekBar.setValue(value);
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        mSeekBar.setOnValueChangedListener(listener == null ? null : new SeekBarView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                listener.onValueChanged(value);
            }
        });
    }

    public void show() {
        if (!mPopup.isShowing()) {
            mPopup.showAtLocation(mAnchor, Gravity.BOTTOM, 0, mMargin);
        }
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public boolean isShowing() {
        return mPopup.isShowing();
    }
}
