/*
 * Lets the user pick a begin and an end time of day for cruising and returns both as two-digit
 * "HH:MM" strings. The constructor parses two "H:M" strings into hour and minute arrays, and
 * onCreate binds the views and wires a MultiTimeView picker. Tapping the begin or end rows loads
 * that time into the picker and sets selectedTab. The picker callback then writes into startTime
 * or endTime according to selectedTab. While a fade started by switchPanel runs, the animating
 * flag makes onClick drop taps. Confirm rejects an end before the begin, then formats both times
 * for the listener and dismisses.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppResources;
import com.cydedex.support.widget.timepick.MultiTimeView;

public class CruiseTimeDialog extends Dialog implements View.OnClickListener {
    /**
     * Read only by onCreate; the constructor swaps a null argument for two "0:0" entries before
     * storing it.
     */
    private String[] initialTimes;
    /**
     * Decides which array the picker callback writes to and which labels updateTabColors
     * highlights.
     */
    private int selectedTab = 0; // 0=Begin,1=End
    /**
     * Begin hour and minute, with the hour on a 24-hour clock as loadPickerValues and the picker
     * callback treat it.
     */
    private int[] startTime = {0, 0};
    private int[] endTime   = {0, 0};
    private OnTimesSelectedListener listener;

    private TextView    endTabText;
    private TextView    endTab1Text;
    private TextView    beginTimeText;
    private TextView    endTimeText;
    private TextView    endTime1Text;
    private MultiTimeView timePicker;
    private RelativeLayout pickerContainer;
    private RelativeLayout endRow1;
    private RelativeLayout endRow;
    private TextView    beginTabText;

    /**
     * Panel last passed to switchPanel; it starts at 0, so a first switch to the begin panel does
     * nothing.
     */
    private int    currentTab;
    /**
     * Set only by the fade listener in switchPanel; while true, onClick ignores every click.
     */
    boolean        animating = false;   //是否在动画中

    /**
     * 构造函数
     *
     * @param context        Context
     * @param initialTimes   传入初始时间值
     * @param listener       回调
     */
    public CruiseTimeDialog(Context context, String[] initialTimes,
                            OnTimesSelectedListener listener) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        // A null argument falls back to midnight for both times.
        if (initialTimes == null) {
            initialTimes = new String[]{"0:0", "0:0"};
            startTime = new int[]{0, 0};
            endTime = new int[]{0, 0};
        } else {
            // Each string must hold hour and minute split by a colon, and the array needs at least
            // two entries; otherwise indexing throws here, and Integer.valueOf throws on
            // non-digits. Example: "08:05" splits to "08" and "05", which are stripped and parsed
            // to 8 and 5.
            String[] _1 = initialTimes[0].split(":");
            String[] _b = initialTimes[1].split(":");
            startTime[0] = Integer.valueOf(stripLeadingZero(_1[0]));    //时
            startTime[1] = Integer.valueOf(stripLeadingZero(_1[1]));    //分
            endTime[0] = Integer.valueOf(stripLeadingZero(_b[0]));      //时
            endTime[1] = Integer.valueOf(stripLeadingZero(_b[1]));      //分
        }
        this.initialTimes = initialTimes;
        this.listener = listener;
    }

    /**
     * 更新开始结束时间颜色
     */
    private void updateTabColors() {
        // Uses the accent color for the begin tab and label when selectedTab is 0, and for both
        // end tabs and both end labels when it is 1; the others turn black. It needs the views
        // bound by onCreate.
        beginTabText.setTextColor(selectedTab == 0
                ? getContext().getResources().getColor(AppResources.color.color_accent)
                : getContext().getResources().getColor(AppResources.color.black));
        endTabText.setTextColor(selectedTab == 1
                ? getContext().getResources().getColor(AppResources.color.color_accent)
                : getContext().getResources().getColor(AppResources.color.black));

        endTab1Text.setTextColor(selectedTab == 1
                ? getContext().getResources().getColor(AppResources.color.color_accent)
                : getContext().getResources().getColor(AppResources.color.black));

        beginTimeText.setTextColor(selectedTab == 0
                ? getContext().getResources().getColor(AppResources.color.color_accent)
                : getContext().getResources().getColor(AppResources.color.black));

        endTimeText.setTextColor(selectedTab == 1
                ? getContext().getResources().getColor(AppResources.color.color_accent)
                : getContext().getResources().getColor(AppResources.color.black));

        endTime1Text.setTextColor(selectedTab == 1
                ? getContext().getResources().getColor(AppResources.color.color_accent)
                : getContext().getResources().getColor(AppResources.color.black));
    }

    /**
     * 开始结束之间的动画切换
     *
     * @param dstPosition  目标即将开始的的位置，0=Begin,1=End
     */
    public void switchPanel(final int dstPosition) {
        // A repeat call for the panel already shown returns without animating.
        if (currentTab == dstPosition) {
            return;
        }
        currentTab = dstPosition;

        // Fades the picker container from transparent to opaque over 800 ms; the listener sets
        // animating for the length of the run.
        final AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(800);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                Log.e("aaa", "动画开始");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                Log.e("aaa", "动画结束");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        pickerContainer.startAnimation(animation);
    }

    /**
     * Called once on a valid confirm with a two-element array, begin then end, each built by
     * formatTime.
     */
    interface OnTimesSelectedListener {
        void onTimesSelected(String[] times);
    }

    public String stripLeadingZero(String s) {
        // Drops one leading zero from a two-character field: "00" gives "0" and "07" gives "7",
        // while "7" and "12" come back unchanged. A null argument throws.
        if (s.contentEquals("00")) {
            return "0";
        }
        if (s.length() == 2 && s.startsWith("0")) {
            return s.substring(1);
        }
        return s;
    }

    /**
     * 时间输出格式化：补齐两位
     *
     * @param time  06:9
     * @return  06:09
     */
    public String formatTime(int[] time) {
        // Pads hour and minute separately to two digits by prefixing "0" when below 10: {14, 5}
        // gives "14:05" and {0, 0} gives "00:00". Expects an array of at least two entries.
        String tempH = "";
        if (time[0] < 10) {
            tempH = tempH + "0";
        }

        String tempM = "";
        if (time[1] < 10) {
            tempM = tempM + "0";
        }
        return tempH + time[0] + ":" + tempM + time[1];
    }

    /**
     * 把开始或结束时间加载到时间选择器
     *
     * @param target  0=Begin,1=End
     */
    public void loadPickerValues(int target) {
        // Any exception raised while setting the picker is caught and dropped, leaving the picker
        // as it was; a target other than 0 or 1 does nothing.
        try {
            if (target == 0) {
                int _tempHour = startTime[0];
                int _tempMinute = startTime[1];

                // Splits the 24-hour value into the picker's 12-hour hour plus a section, 0 below
                // 12 and 1 from 12 on. Example: 14:30 loads hour 2, minute 30, section 1; 12:00
                // loads hour 0, section 1. The picker callback adds 12 back when the section is 1.
                int _tempTq = _tempHour < 12 ? 0 : 1;
                Log.e("aaa", "设置时间AA   "+_tempHour+"   "+_tempMinute+"  "+_tempTq);

                timePicker.setDefaultValue_hour((_tempHour >= 12 ? _tempHour - 12 : _tempHour));
                timePicker.setDefaultValue_min(_tempMinute);
                timePicker.setDefaultValue_section(_tempTq);

            } else if (target == 1) {

                int _tempHour = endTime[0];
                int _tempMinute = endTime[1];

                // Same 12-hour split as the begin branch, applied to the end time.
                int _tempTq = _tempHour < 12 ? 0 : 1;
                Log.e("aaa", "设置时间BB   "+_tempHour+"   "+_tempMinute+"  "+_tempTq);

                timePicker.setDefaultValue_hour((_tempHour >= 12 ? _tempHour - 12 : _tempHour));
                timePicker.setDefaultValue_min(_tempMinute);
                timePicker.setDefaultValue_section(_tempTq);

            }
        }catch (Exception e){

        }

    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive during the fade are dropped, so the tab cannot change mid-animation.
        if (animating){
            Log.e("aaa","正在动画");
            return;
        }

        int id = v.getId();

        // Loads the begin time into the picker and selects the begin tab. It shows the second end
        // row in place of the first and fades the picker to panel 0.
        if (id == AppResources.id.mRlBegain) {
            loadPickerValues(0);
            selectedTab = 0;
            updateTabColors();
            endRow.setVisibility(View.GONE);
            endRow1.setVisibility(View.VISIBLE);
            switchPanel(0);
        } else if (id == AppResources.id.mRlEnd) {
            loadPickerValues(1);
            selectedTab = 1;
            updateTabColors();

        } else if (id == AppResources.id.mRlEnd1) {
            loadPickerValues(1);
            selectedTab = 1;

            updateTabColors();
            endRow.setVisibility(View.VISIBLE);
            endRow1.setVisibility(View.GONE);
            switchPanel(1);
        } else if (id == AppResources.id.mTvCancel) {
            dismiss();

        } else if (id == AppResources.id.mTvConfirm) {
            if (startTime == null || endTime == null) {
                Log.e("aaa", "提示==A");
                Toast.makeText(getContext(),getContext().getString(AppResources.string.txt_dialog_cruise_time_error),Toast.LENGTH_SHORT).show();
                return;
            }
            // Compares hours first and minutes only when the hours match; equal times pass.
            // Example: 09:30 to 09:15 fails on minutes, and 22:00 to 06:00 fails on hours, so a
            // range cannot cross midnight.
            if (endTime[0] < startTime[0]) {
                Log.e("aaa", "提示==B");
                Toast.makeText(getContext(),getContext().getString(AppResources.string.txt_dialog_cruise_time_error),Toast.LENGTH_SHORT).show();
                return;
            } else if (endTime[0] == startTime[0]) {
                if (endTime[1] < startTime[1]) {
                    Log.e("aaa", "提示==C");
                    Toast.makeText(getContext(),getContext().getString(AppResources.string.txt_dialog_cruise_time_error),Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The listener is optional; without one, confirm only dismisses.
            if (listener != null && startTime != null && endTime != null) {
                String s = formatTime(startTime);
                String e = formatTime(endTime);
                String[] times = new String[]{s, e};
                listener.onTimesSelected(times);
            }
            dismiss();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every id looked up below; a missing one makes findViewById
        // return null, and the setOnClickListener calls would then throw.
        setContentView(AppResources.layout.dialog_cruise_time);
        // 获取window对象并设置窗口属性
        Window window = getWindow();
        //去除padding
        View contentView = window.getDecorView();
        contentView.setPadding(0, 0, 0, 0);

        //去除dialog边距
        WindowManager.LayoutParams lp_dialog = window.getAttributes();
        // A full-width, wrap-content window with bottom gravity makes the dialog a sheet along the
        // bottom edge of the screen.
        lp_dialog.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp_dialog.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp_dialog);
        window.setGravity(Gravity.BOTTOM); // 设置窗口位于底部


        View vCancel = findViewById(AppResources.id.mTvCancel);
        vCancel.setOnClickListener(this);
        View vConfirm = findViewById(AppResources.id.mTvConfirm);
        vConfirm.setOnClickListener(this);
        View vBegin = findViewById(AppResources.id.mRlBegain);
        vBegin.setOnClickListener(this);
        View vEnd = findViewById(AppResources.id.mRlEnd);
        vEnd.setOnClickListener(this);
        View vEnd1 = findViewById(AppResources.id.mRlEnd1);
        vEnd1.setOnClickListener(this);
        // endRow is the same view as vEnd; both end rows are kept so onClick can swap their
        // visibility.
        endRow = findViewById(AppResources.id.mRlEnd);
        endRow1 = findViewById(AppResources.id.mRlEnd1);

        beginTimeText = findViewById(AppResources.id.mTv_BigainTime);
        endTimeText = findViewById(AppResources.id.mTv_StopTime);
        endTime1Text = findViewById(AppResources.id.mTv_StopTime1);


        pickerContainer = findViewById(AppResources.id.time_picker_contaner);

        //获取时、分、上下午数据
        timePicker = new MultiTimeView(getContext(), pickerContainer);
        // The picker reports a 12-hour hour, a minute and a section, and section 1 adds 12, so
        // hour 3 in section 1 stores 15. An end time updates both end labels, so whichever end row
        // is visible stays current.
        timePicker.setSelectListener(new MultiTimeView.OnSelectListener() {
            @Override
            public void onDatePicked(int _hour, int _minute, int _tiaoqian) {
                Log.e("aaa","时间   "+_hour+"  "+_minute+"  "+_tiaoqian);
                if (selectedTab == 0) {
                    if (startTime == null) {
                        startTime = new int[2];
                    }
                    startTime[0] = _hour + (_tiaoqian == 1 ? 12 : 0);
                    startTime[1] = _minute;
                    beginTimeText.setText(formatTime(startTime));
                } else if (selectedTab == 1) {
                    if (endTime == null) {
                        endTime = new int[2];
                    }
                    endTime[0] = _hour + (_tiaoqian == 1 ? 12 : 0);
                    endTime[1] = _minute;
                    endTimeText.setText(formatTime(endTime));
                    endTime1Text.setText(formatTime(endTime));
                }
            }
        });

        beginTabText = findViewById(AppResources.id.mTvBegain);
        endTabText = findViewById(AppResources.id.mTvEnd);
        endTab1Text = findViewById(AppResources.id.mTvEnd1);

        beginTabText.setOnClickListener(this);


        // The constructor never leaves initialTimes null, so the labels start from the parsed
        // times, or 00:00 when none were passed.
        if (initialTimes != null) {
            Log.e("aaa", "HAS");
            beginTimeText.setText(formatTime(startTime));
            endTimeText.setText(formatTime(endTime));
            endTime1Text.setText(formatTime(endTime));
        } else {
            Log.e("aaa", "NULL");
        }

        // Opens with the begin tab highlighted and its time loaded into the picker, matching
        // selectedTab and currentTab, which both start at 0.
        updateTabColors();
        loadPickerValues(0);
    }


}
