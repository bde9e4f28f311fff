/*
 * Bottom dialog with seven day check boxes, read from and written back as a bit mask.
 * loadCheckStates maps bit i to box mCheckBox{i}, and confirm rebuilds the mask from the boxes in
 * the same order and passes it to the listener.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.cydedex.AppResources;

import java.util.ArrayList;

import app.util2.CommonUtils;

/**
 * 巡航重复设置弹窗
 * 提供 7 天的多选按钮
 */
public class CruiseRepeatDialog extends Dialog implements View.OnClickListener {

    /** 存储7天选择的bit位 */
    private int day;
    /** 确认回调接口 */
    public interface RepeatListener
    {
        /**
         * 确认时回调
         * @param dayBits 选中的天数bit位值
         */
        void onRepeatSelected(int dayBits);
    }

    /** 保存RepeatListener对象 */
    private RepeatListener listener;

    /** 存储7天的复选框 */
    ArrayList dayBoxes = new ArrayList();

    public CruiseRepeatDialog(Context context, int dayBits, RepeatListener listener)
    {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.day = dayBits;
        // A negative mask is treated as 0, so every box starts unchecked.
        if (this.day < 0) {
            this.day = 0;
        }
        this.listener = listener;
    }

    /**
     * 绑定点击事件
     */
    public void bindClickListeners()
    {
        findViewById(AppResources.id.mTvCancel).setOnClickListener(this);
        findViewById(AppResources.id.mTvConfirm).setOnClickListener(this);
    }

    /** 加载初始选中状态 */
    public void loadCheckStates()
    {
        // 绑定CheckBox
        CheckBox checkBox0 = findViewById(AppResources.id.mCheckBox1);
        CheckBox checkBox1 = findViewById(AppResources.id.mCheckBox2);
        CheckBox checkBox2 = findViewById(AppResources.id.mCheckBox3);
        CheckBox checkBox3 = findViewById(AppResources.id.mCheckBox4);
        CheckBox checkBox4 = findViewById(AppResources.id.mCheckBox5);
        CheckBox checkBox5 = findViewById(AppResources.id.mCheckBox6);
        CheckBox checkBox6 = findViewById(AppResources.id.mCheckBox0);
        // Cleared so a second call does not add the boxes twice.
        dayBoxes.clear();
        // This order places mCheckBox0 at index 0 through mCheckBox6 at index 6, so list index
        // equals bit number; for example a mask of 5 checks mCheckBox0 and mCheckBox2.
        dayBoxes.add(checkBox6);
        dayBoxes.add(checkBox0);
        dayBoxes.add(checkBox1);
        dayBoxes.add(checkBox2);
        dayBoxes.add(checkBox3);
        dayBoxes.add(checkBox4);
        dayBoxes.add(checkBox5);
        // 根据 day 位掩码设置选中状态
        for (int i = 0; i < dayBoxes.size(); i++) {
            ((CheckBox) dayBoxes.get(i)).setChecked(
                CommonUtils.isBitSet(day, i)
            );
        }
    }

    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == AppResources.id.mTvCancel) {
            dismiss();
        } else if (id == AppResources.id.mTvConfirm) {
            dismiss();
            // 遍历所有选中状态，构建位掩码
            int result = 0;
            // Uses the same index-to-bit order as loading: mCheckBox0 and mCheckBox2 checked gives
            // 1 | 4 = 5.
            for (int i = 0; i < 7; i++) {
                if (((CheckBox) dayBoxes.get(i)).isChecked()) {
                    // The long shift is narrowed back to int by the compound assignment; with i
                    // below 7 every bit fits.
                    result |= (1L << i);
                }
            }
            // 回调通知结果
            listener.onRepeatSelected(result);
        }
    }

    /**
     * loadCheckStates runs before the buttons are bound, so dayBoxes is full before confirm can
     * read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 加载周几选中布局
        setContentView(AppResources.layout.dialog_cruise_repeat);
        // 获取弹窗所在的窗体
        final Window dialogWindow = getWindow();
        // 去除所有边距（实现全屏宽度效果）
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        // 设置布局的样式
        final WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度：全屏
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度：由内容决定
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);

        // 加载初始选中状态
        loadCheckStates();
        // 绑定点击事件
        bindClickListeners();
    }
}
