/*
 * Shows a full-size popup below an anchor view, holding a number picker for a temperature and a
 * confirm control. Confirming passes the picked value to the OnValueChangeListener and closes the
 * popup, while tapping the background only closes it. The content is inflated once in the
 * constructor and reused, but a new PopupWindow is built on each show and cleared by its dismiss
 * listener. show therefore does nothing while a popup is open.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.cydedex.R;

import app.util2.CommonUtils;

public class TemperatureProtectPopupWnd implements View.OnClickListener {
    private View                    mBackground;
    private View                     mBtnConfirm,mCurrentView;
    private Context             mContext;
    private PopupWindow             mPopupWnd;
    private NumberPicker            mNumberPicker;
    private View                   mParentView;

    public interface OnValueChangeListener {
        /**
         * 通过回调拿到处理后的结果
         *
         * @param temperature : 选中的温度值
         */
        void onResult(int temperature);
    }

    private OnValueChangeListener mOnValueChangeListener;

    public TemperatureProtectPopupWnd(Context context, View rentView, int initTemperature) {
        mContext = context;
        mParentView = rentView;
        initView(initTemperature);
    }

    /**
     * The picker range depends on locale: 15 to 37 under a Chinese locale, otherwise 59 to 98.
     */
    private  int getMinValue(){
       return CommonUtils.isChineseLocale()?15:59;
    }
    private  int getMaxValue(){
        return CommonUtils.isChineseLocale()?37:98;
    }
    private void initView(int initTemperature) {
        LayoutInflater layoutInflater    = LayoutInflater.from(mContext);
        mCurrentView = layoutInflater.inflate(R.layout.popup_temperature_protect, null);
        mBackground       = mCurrentView.findViewById(R.id.event_filter_background);
        // The background view fills the popup, so a tap outside the picker content lands here and
        // dismisses.
        mBackground.setOnClickListener(this);
        mNumberPicker = mCurrentView.findViewById(R.id.number_picker);
        mNumberPicker.setMinValue(getMinValue());
        mNumberPicker.setMaxValue(getMaxValue());
        mNumberPicker.setValue(initTemperature);
        mBtnConfirm = mCurrentView.findViewById(R.id.iv_confirm);
        mBtnConfirm.setOnClickListener(this);
    }

    public void dismiss() {
        if (mPopupWnd != null && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    /**
     * With no listener set, the picked value is dropped, but onClick still closes the popup.
     */
    private void confirm() {
        int calcResult = mNumberPicker.getValue();
        if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onResult(calcResult);
        }
    }

    public boolean isShowing() {
        return mPopupWnd != null && mPopupWnd.isShowing();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.event_filter_background) {
            // 点击外部，只隐藏弹出
            dismiss();
        } else if (id == R.id.iv_confirm) {
            // 点击确定，执行调过和隐藏弹出
            confirm();
            // The listener runs before dismiss, while the popup is still showing.
            dismiss();
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        mOnValueChangeListener = onValueChangeListener;
    }

    public void show() {
        // Builds a window only when none exists and there is an anchor.
        if (mPopupWnd == null && mParentView != null) {
            mPopupWnd = new PopupWindow(mCurrentView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            mPopupWnd.setFocusable(true);
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the field lets the next show build a fresh window, and makes
                    // isShowing and dismiss see no popup.
                    mPopupWnd = null;
                }
            });
            try {
                mPopupWnd.showAsDropDown(mParentView);
            } catch (Exception e) {
                e.printStackTrace();
                mPopupWnd.dismiss();
                mPopupWnd = null;
            }
        }
    }
}
