/*
 * Bottom dialog with four interval rows (10, 15, 30 and 60 seconds). Tapping a row marks only that
 * row and records its seconds. Confirm closes the dialog and reports the recorded value; cancel
 * closes it without a callback. onCreate sets the layout, binds the clicks and marks the row
 * matching the interval it was given.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.AppResources;

/**
 * 巡航间隔选择弹窗
 * 提供 10s / 15s / 30s / 1min 四档间隔选项，底部滑入展示
 */
public class CruiseIntervalDialog extends Dialog implements View.OnClickListener {

    /** 选择回调接口 */
    public interface IntervalListener {
        /** 选中间隔后回调（单位：秒） */
        void onIntervalSelected(int seconds);
    }

    /** 当前选中的间隔时间（秒） */
    private int intervalSeconds = 0;
    /** 传入的初始间隔 */
    private int initialInterval;
    /** 选择回调 */
    private IntervalListener listener;

    /** 四个选项的图标 */
    private ImageView optionIcon0, optionIcon1, optionIcon2, optionIcon3;
    /** 四个选项的行布局 */
    private RelativeLayout optionRow0, optionRow1, optionRow2, optionRow3;

    /**
     * Only stores the values; rows are found and marked later, in onCreate.
     */
    public CruiseIntervalDialog(Context context, int currentInterval, IntervalListener listener)
    {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.initialInterval = currentInterval;
        this.listener = listener;
    }

    /** 绑定各选项和按钮的点击事件 */
    public void bindClickListeners()
    {
        // Needs the layout from onCreate, since the rows and buttons are looked up in it.
        optionRow0.setOnClickListener(this);
        optionRow1.setOnClickListener(this);
        optionRow2.setOnClickListener(this);
        optionRow3.setOnClickListener(this);
        findViewById(AppResources.id.mTvCancel).setOnClickListener(this);
        findViewById(AppResources.id.mTvConfirm).setOnClickListener(this);
    }

    /** 根据索引切换选中的间隔选项：0=10s, 1=15s, 2=30s, 3=1min */
    public void selectInterval(int index)
    {
        // All icons are hidden first so only one row shows as chosen. An index outside 0 to 3
        // hides them all and leaves intervalSeconds unchanged.
        optionIcon0.setVisibility(View.INVISIBLE);
        optionIcon1.setVisibility(View.INVISIBLE);
        optionIcon2.setVisibility(View.INVISIBLE);
        optionIcon3.setVisibility(View.INVISIBLE);
        if (index == 0)
        {
            intervalSeconds = 10;
            optionIcon0.setVisibility(View.VISIBLE);
        }
        else if (index == 1)
        {
            intervalSeconds = 15;
            optionIcon1.setVisibility(View.VISIBLE);
        }
        else if (index == 2)
        {
            intervalSeconds = 30;
            optionIcon2.setVisibility(View.VISIBLE);
        }
        else if (index == 3)
        {
            intervalSeconds = 60;
            optionIcon3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 点击事件分发，根据按钮 ID 处理选项切换或确认/取消操作
     */
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == AppResources.id.mRl0)
        {
            selectInterval(0);
        }
        else if (id == AppResources.id.mRl1)
        {
            selectInterval(1);
        }
        else if (id == AppResources.id.mRl2)
        {
            selectInterval(2);
        }
        else if (id == AppResources.id.mRl3)
        {
            selectInterval(3);
        }
        else if (id == AppResources.id.mTvCancel)
        {
            dismiss();
        }
        else if (id == AppResources.id.mTvConfirm)
        {
            // Closes first, then reports. If no row was ever chosen, the value reported is 0.
            dismiss();
            listener.onIntervalSelected(intervalSeconds);
        }
    }

    /** Dialog 创建时初始化布局，底部弹出，全屏宽度，并根据 initialInterval 恢复之前选择的状态 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.dialog_cruise_interval);

        optionIcon0 = findViewById(AppResources.id.mIv0);
        optionIcon1 = findViewById(AppResources.id.mIv1);
        optionIcon2 = findViewById(AppResources.id.mIv2);
        optionIcon3 = findViewById(AppResources.id.mIv3);
        optionRow0 = findViewById(AppResources.id.mRl0);
        optionRow1 = findViewById(AppResources.id.mRl1);
        optionRow2 = findViewById(AppResources.id.mRl2);
        optionRow3 = findViewById(AppResources.id.mRl3);

        Window dialogWindow = getWindow();
        // Zero padding with MATCH_PARENT width lets the dialog span the full width at the bottom
        // of the screen.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);

        bindClickListeners();

        // Any other starting value, for example 20, marks no row, and intervalSeconds stays 0
        // until the user taps one.
        if (initialInterval == 10)
        {
            selectInterval(0);
        }
        else if (initialInterval == 15)
        {
            selectInterval(1);
        }
        else if (initialInterval == 30)
        {
            selectInterval(2);
        }
        else if (initialInterval == 60)
        {
            selectInterval(3);
        }
    }
}
