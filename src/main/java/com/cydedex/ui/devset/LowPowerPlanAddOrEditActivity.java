/*
 * Lets the user add a new low-power schedule for one device or change an existing one, depending
 * on the "mode" extra (1 edits, any other value adds, default 2). One TimePicker writes to either
 * the start or the end time, whichever row was tapped last, and seven day buttons are combined
 * into a repeat bitmask. In edit mode onCreate fills both times and the mask from the
 * ScheduleManager entry named by "scheduleId". saveSchedule checks the input, asks ScheduleManager
 * for the schedule-list JSON, sends it with DeviceApi.saveScheduleListType6 and closes the page
 * when the reply arrives.
 */
package com.cydedex.ui.devset;

import app.schedule2.ScheduleEntry;
import app.schedule2.ScheduleManager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.api.DeviceApi;
import app.http.HttpRequestManager;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import org.json.JSONObject;

public class LowPowerPlanAddOrEditActivity extends CustomToolbarActivity implements View.OnClickListener {

    //记录选中的是起始时间 还是 结束时间  0是起始，1是结束
    private int selectedTimeIndex = 0;
    //起始时间
    private int[] startTime = new int[]{-1, -1};  //记录小时 分钟的格式
    //结束时间
    private int[] endTime = new int[]{-1, -1};
    //开始时间
    private TextView startTimeView;
    private TextTextItemView startTimeItem;
    //结束时间
    private TextView endTimeView;
    private TextTextItemView endTimeItem;
    //一周七天对应的按钮id
    private static final int[] dayIds = {R.id.tv_date_sun, R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed,
            R.id.tv_date_thu, R.id.tv_date_fri, R.id.tv_date_sat};
    private int selectedDayCount;
    /**
     * Index i matches dayIds[i], so index 0 is the tv_date_sun button and also bit position 0 of
     * repeatMask.
     */
    private TextView[] dayViews = new TextView[dayIds.length];  //记录所有日期的View

    //记录一周 哪几天是选中的 7个day，7个bit
    private int repeatMask = 0;
    //時間選擇器
    private TimePicker timePicker;
    private int spareCounter = 0;
    //加载的弹框
    private Dialog loadingDialog;
    // 1：编辑    2：添加
    private int mode;
    /**
     * Id of the entry being edited, from the "scheduleId" extra; it is used only when mode is 1,
     * for the lookup in onCreate and for updateScheduleJson.
     */
    private String scheduleId;
    /**
     * Target device for the save request, read from the "extra_device_id" extra.
     */
    private String deviceId;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
    }

    /**
     * Toolbar back asks for confirmation, and only the positive button finishes, so unsaved times
     * and days are dropped only after the user agrees.
     */
    @Override
    protected void onLeftClick() {
        //询问是否离开
        DialogUtils.showAlertDialogResDefault(this, R.string.diag_txt_leave_title, R.string.cancel, R.string.diag_txt_leave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
            }
        });
    }

    /**
     * Saves without a confirmation step; if the input fails the checks a toast shows and the page
     * stays open.
     */
    @Override
    protected void onRightClick() {
        saveSchedule();
    }

    /**
     * 格式化时间
     *
     * @param hour
     * @param minute
     */
    public String formatTime(int hour, int minute) {
        // Gives 12-hour clock digits zero-padded to two places and leaves the AM/PM word to
        // getAmPm; 13:07 gives "01:07", 12:30 stays "12:30", and hours below 12 pass through, so
        // 0:05 gives "00:05".
        if (hour >= 12) { //大于 或者等于12
            //是否大于12
            if (hour > 12) {
                hour = hour - 12;
            }
            String hourStr = hour < 10 ? "0" + hour : hour + "";
            String minuteStr = minute < 10 ? "0" + minute : minute + "";

            return hourStr + ":" + minuteStr;
        } else {
            if (hour == 0) {
                hour = 0;
            }
            String hourStr = hour < 10 ? "0" + hour : hour + "";
            String minuteStr = minute < 10 ? "0" + minute : minute + "";

            return hourStr + ":" + minuteStr;
        }
    }

    /**
     * Hours 12 to 23 count as PM and 0 to 11 as AM, the same split formatTime uses.
     */
    public String getAmPm(int hour) {
        if (hour >= 12) {
            return AppUtils.getStringRes(R.string.pm);
        } else {
            return AppUtils.getStringRes(R.string.am);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a time row picks which end the time picker writes to next, moves the picker to
        // that end's time once it is set, and highlights that row; no stored time changes here.
        if (v.getId() == R.id.item_start_time) { //选的是开始时间
            selectedTimeIndex = 0;
            if (startTime[0] >= 0) {
                // The minute is copied before setHour because the time-changed listener, now aimed
                // at startTime, overwrites startTime[1] with the picker's old minute when the hour
                // changes.
                int startMinute = startTime[1];
                timePicker.setHour(startTime[0]);
                timePicker.setMinute(startMinute);
            }
            startTimeItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
            endTimeItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
        } else if (v.getId() == R.id.item_end_time) { //选的是结束时间
            selectedTimeIndex = 1;
            if (endTime[0] >= 0) {
                // Same ordering as the start branch, with the listener now writing to endTime.
                int endMinute = endTime[1];
                timePicker.setHour(endTime[0]);
                timePicker.setMinute(endMinute);
            }
            startTimeItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
            endTimeItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));

        } else if (v.getId() == R.id.button_add) { //保存

            saveSchedule();
        } else {//所有日期的按钮
            // The mask and count are rebuilt from all seven views rather than flipping one bit, so
            // after each tap they match what is shown.
            selectedDayCount = 0;
            repeatMask = 0;
            for (int i = 0; i < dayIds.length; i++) {
                // A view id that matches no day button changes no view, but the mask is still
                // recomputed.
                if (dayIds[i] == v.getId()) {
                    dayViews[i].setSelected(!dayViews[i].isSelected());
                    break;
                }
            }
            for (int i = 0; i < dayIds.length; i++) {
                if (dayViews[i].isSelected()) {
                    // Bit position i follows dayIds order, which is the order formatDays on the
                    // list page reads back with 1 << i.
                    repeatMask = (int) CommonUtils.setBit(repeatMask, 1, i);
                    selectedDayCount++;
                } else {
                    repeatMask = (int) CommonUtils.setBit(repeatMask, 0, i);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_mode_schedule_add_lowpower);
        showToolbar();
        deviceId = getIntent().getStringExtra("extra_device_id");
        mode = getIntent().getIntExtra("mode", 2);//1 编辑    2 添加
        scheduleId = getIntent().getStringExtra("scheduleId");
        if (mode == 1) {
            // The "startTime" and "stopTime" extras are only logged; the times actually used are
            // read from ScheduleManager below.
            Log.e("aaa", "start  " + getIntent().getStringExtra("startTime") + "  stop " + getIntent().getStringExtra("stopTime"));
            setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan_edit));
        } else {
            setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan_add));
        }
        Log.e("aaa", "mode  " + mode);

        startTimeItem = findViewById(R.id.item_start_time);
        startTimeItem.setOnClickListener(this);
        startTimeView = startTimeItem.getValueView();

        endTimeItem = findViewById(R.id.item_end_time);
        endTimeItem.setOnClickListener(this);
        endTimeView = endTimeItem.getValueView();

        // With the in-page add button hidden, saving goes through the toolbar's onRightClick.
        findViewById(R.id.button_add).setVisibility(View.GONE);
        timePicker = findViewById(R.id.time_picker);
        // Each picker change is stored straight into the end chosen by selectedTimeIndex and shown
        // as 12-hour text; nothing is sent until saveSchedule.
        timePicker.setOnTimeChangedListener(((view, hourOfDay, minute) -> {

            if (selectedTimeIndex == 0) {

                startTime[0] = hourOfDay;
                startTime[1] = minute;
                startTimeView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hourOfDay, minute), getAmPm(hourOfDay)));

                startTimeItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                endTimeItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
            } else {  //选中的是结束时间

                endTime[0] = hourOfDay;
                endTime[1] = minute;
                endTimeView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hourOfDay, minute), getAmPm(hourOfDay)));

                startTimeItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
                endTimeItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
            }
        }));

        View horTow = findViewById(R.id.ll_repeat_day);
        // repeatMask is still 0 here, so in add mode every day starts unselected; edit mode
        // selects them again below.
        for (int i = 0; i < dayIds.length; i++) {
            dayViews[i] = (TextView) horTow.findViewById(dayIds[i]);
            dayViews[i].setSelected(CommonUtils.isBitSet(repeatMask, i));
            dayViews[i].setOnClickListener(this);
        }
//处理编辑的时候
        if (mode == 1) {
            // Edit mode needs scheduleId to name an entry ScheduleManager already holds, with on
            // and off times stored as "hour:minute" integers, e.g. "7:05" gives hour 7 and minute
            // 5.
            ScheduleEntry schedule = ScheduleManager.getInstance().findScheduleById(scheduleId);

            String startTimeSplit[] = schedule.getOnAt().split(":");
            startTime[0] = Integer.parseInt(startTimeSplit[0]);
            startTime[1] = Integer.parseInt(startTimeSplit[1]);

            String endTimeSplit[] = schedule.getOffAt().split(":");
            endTime[0] = Integer.parseInt(endTimeSplit[0]);
            endTime[1] = Integer.parseInt(endTimeSplit[1]);

            // Copying the stored mask means saving without touching the days keeps the existing
            // repeat days.
            repeatMask = schedule.getRepeatDay();
            // The picker opens on the start time, matching selectedTimeIndex 0. setHour fires the
            // listener, which overwrites startTime[1], so the minute is read from the stored text.
            timePicker.setHour(startTime[0]);
            timePicker.setMinute(Integer.parseInt(startTimeSplit[1]));

            startTimeView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(startTime[0], startTime[1]), getAmPm(startTime[0])));
            // The end text is set here because during loading the picker only updates the start
            // time.
            endTimeView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(endTime[0], endTime[1]), getAmPm(endTime[0])));
            for (int i = 0; i < dayIds.length; i++) {
                dayViews[i] = (TextView) horTow.findViewById(dayIds[i]);
                dayViews[i].setSelected(CommonUtils.isBitSet(schedule.getRepeatDay(), i));
            }

        }

    }

    public void saveSchedule() {

        // Rejects the input if either time is unset (-1), no day is chosen, or the start hour is
        // after the end hour; 22:00 to 06:00 fails, so a span cannot cross midnight.
        if (startTime[0] < 0 || endTime[0] < 0 || repeatMask == 0 || startTime[0] > endTime[0]) {
            Toast.makeText(LowPowerPlanAddOrEditActivity.this, getResources().getString(R.string.txt_lowpower_tip_time_error), Toast.LENGTH_SHORT).show();
        } else {
            // With equal hours only the minutes decide, so equal start and end such as 8:30 to
            // 8:30 still passes.
            if (startTime[0] == endTime[0]) {//小时相等时 看分钟  开始分钟不能大于结束分钟
                if (startTime[1] > endTime[1]) {
                    Toast.makeText(LowPowerPlanAddOrEditActivity.this, getResources().getString(R.string.txt_lowpower_tip_time_error), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Times are sent unpadded, e.g. hour 8 minute 5 becomes "8:5"; the list page and the
            // edit-mode load read them back with Integer.parseInt, which accepts that form.
            String startTimeStr = startTime[0] + ":" + startTime[1];
            String endTimeStr = endTime[0] + ":" + endTime[1];
            // The reply callbacks below dismiss this dialog just before finish.
            loadingDialog = DialogUtils.showLoadingDialogRes(LowPowerPlanAddOrEditActivity.this, R.string.txt_wait_loading);
//要区分不同的模式 编辑还是 添加
            if (mode == 1) {
//把整个结构先弄出来 返回一个String 再去跟设备交互
                String scheduleJson = ScheduleManager.getInstance().updateScheduleJson(scheduleId, startTimeStr, endTimeStr, repeatMask);
                // When the reply arrives the page closes, and the list page's onActivityResult
                // reloads the schedules.
                DeviceApi.saveScheduleListType6(deviceId, scheduleJson, new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int requestCode, JSONObject response) {
                        Log.e("aaa", "修改成功   " + response.toString());

                        loadingDialog.dismiss();
                        //关闭页面，返回ListActivity
                        finish();
                    }
                });


            } else {
                // Add mode has no id; buildScheduleJson makes the list JSON with the new entry
                // built from the same three values.
                String scheduleJson = ScheduleManager.getInstance().buildScheduleJson(startTimeStr, endTimeStr, repeatMask);

                Log.e("aaa", "添加后的list " + scheduleJson);

                DeviceApi.saveScheduleListType6(deviceId, scheduleJson, new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int requestCode, JSONObject response) {

                        loadingDialog.dismiss();
                        //关闭页面，返回ListActivity
                        finish();
                    }
                });
            }
        }
    }

}
