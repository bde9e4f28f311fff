/*
 * Screen for creating, editing or deleting one repeating scene schedule: a time of day plus a
 * seven-bit weekday mask, held in local time while shown. initViewsAndListeners binds the views,
 * initData loads any passed ScheduleInfo, and clicks and the time picker then change minuteOfDay
 * and repeatDays. submitSchedule converts the local time to UTC, rotates the day mask by one when
 * the time crosses midnight, and calls the add or update endpoint. Each server callback dismisses
 * the shared progressDialog and either posts an EventMessage and closes, or shows an error and
 * restores repeatDays to the local mask.
 */
package app.scenemode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cydedex.AppResources;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.library.base.TitleBarActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

/**
 * Bit i of repeatDays matches DAY_VIEW_IDS[i], so bit 0 is Sunday and bit 6 is Saturday in every
 * mask built or read here.
 */
public class ScheduleAddFragment extends TitleBarActivity implements View.OnClickListener {
    private static final int[] DAY_VIEW_IDS = new int[]{AppResources.id.tv_date_sun, AppResources.id.tv_date_mon,
            AppResources.id.tv_date_tue, AppResources.id.tv_date_wed, AppResources.id.tv_date_thu,
            AppResources.id.tv_date_fri, AppResources.id.tv_date_sat};
    private TextTextItemView timeItem;
    private TimePicker timePicker;
    private TextView timeText;
    private View deleteButton;

    /**
     * Each entry is filled in initViewsAndListeners in the same order as DAY_VIEW_IDS.
     */
    private TextView[] dayViews = new TextView[DAY_VIEW_IDS.length];
    /**
     * Number of selected day views, rebuilt on each day click and in initData; submitSchedule
     * refuses to send while it is zero.
     */
    private int selectedDayCount;

    /**
     * Weekday mask in local time while editing; submitSchedule overwrites it with the UTC-shifted
     * mask, and the failure paths put the local mask back.
     */
    int repeatDays = 0;
    /**
     * Local start time as minutes since midnight, 0 to 1439; for example 7:30 is 450.
     */
    private int minuteOfDay = 0;
    /**
     * Mode value read from the arguments in onCreate, used only when a new ScheduleInfo is built.
     */
    private int mode = 0;
    /**
     * Null until submit when creating; set from the arguments when editing, and its non-null state
     * is what makes the screen an editor.
     */
    ScheduleInfo scheduleInfo;
    private boolean isNewSchedule = true;
    /**
     * Shared by the save, update and delete requests; each callback dismisses whichever dialog was
     * last assigned.
     */
    Dialog progressDialog;

    /**
     * Keeps minuteOfDay and the label in step with the picker; the alive check stops callbacks
     * that arrive after the screen is gone from touching its views.
     */
    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            if (!isFragmentAlive()) {
                return;
            }
            // For example, 14:05 gives 14 * 60 + 5 = 845.
            minuteOfDay = hourOfDay * 60 + minute;
            Logger.logDebugMessage("start = " + minuteOfDay + " -- hourOfDay = " + hourOfDay + " -- minuteOfDay = " + minute);
            String timeString = formatTime(hourOfDay, minute);
            timeText.setText(String.format(getResources().getString(AppResources.string.scene_schedule_time_format),
                    timeString, getAmPm(hourOfDay)));
        }
    };

    /**
     * Result handler for the add request, keeping the local day mask so it can be restored if the
     * save fails.
     */
    private class ScheduleSaveCallback implements HttpRequestManager.OnHttpResultListener {
        final int previousDays;
        ScheduleSaveCallback(int days) {
            previousDays = days;
        }

        @Override
        public void onHttpResult(int errCode, JSONObject obj) {
            progressDialog.dismiss();
            // A success code with a null body falls through to the generic toast branch below.
            if (ErrorCodes.isSuccess(errCode) && obj != null) {
                try {
                    JSONObject dataObj = obj.getJSONObject("data");
                    // The server-assigned id is copied into scheduleInfo before it is posted, so
                    // the receiver can later update or delete this schedule.
                    scheduleInfo.id = dataObj.getInt("id");
                    EventMessage eventMessage = new EventMessage(318, scheduleInfo);
                    NavigationHelper.openPlayer(eventMessage);
                    finish();
                } catch (JSONException e) {
                    AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                    e.printStackTrace();
                }
            } else if (errCode == 100500034) {
                DialogUtils.showMessageDialogRes(getActivity(), AppResources.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule,
                        AppResources.string.txt_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                    repeatDays = previousDays;
                                }
                            }
                        });
            } else {
                AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                // Restoring the local mask means a retry shifts from local days again instead of
                // shifting the already-shifted mask a second time.
                repeatDays = previousDays;
            }
        }
    }

    /**
     * Sends the UTC values that submitSchedule has just stored in scheduleInfo.
     */
    private void createSchedule(final int previousDays) {
        LoginManager.addSchedule(scheduleInfo.mode, scheduleInfo.start_time, null, scheduleInfo.repeat_day, new ScheduleSaveCallback(previousDays));
    }

    /**
     * Asks for confirmation, then deletes by id; on success it posts the removed id and closes,
     * otherwise it shows a toast and stays open.
     */
    private void confirmDelete() {
        DialogUtils.showConfirmDialogRes(getContext(), AppResources.string.dlg_txt_delete_this_schdeule,
                AppResources.string.cancel, AppResources.string.txt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            progressDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
                            // The id is sent as a decimal string.
                            LoginManager.deleteSchedules("" + scheduleInfo.id, new HttpRequestManager.OnHttpResultListener() {

                                @Override
                                public void onHttpResult(int errCode, JSONObject obj) {
                                    progressDialog.dismiss();
                                    if (ErrorCodes.isSuccess(errCode)) {
                                        EventMessage eventMessage = new EventMessage(320, scheduleInfo.id);
                                        NavigationHelper.openPlayer(eventMessage);
                                        finish();
                                    } else {
                                        AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                                    }
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * A null info leaves the schedule key out of the bundle, which initData reads as a new
     * schedule.
     */
    public static ScheduleAddFragment newInstance(int mode, ScheduleInfo info) {
        ScheduleAddFragment fragment = new ScheduleAddFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_mode_info", mode);
        if (info != null) {
            bundle.putParcelable("extra_schedule_info", info);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Splits minutes since midnight into {hour, minute}; 615 gives {10, 15}.
     */
    private int[] splitTime(int minuteOfDay) {
        int[] time = new int[2];
        time[0] = minuteOfDay / 60;  //hours
        time[1] = minuteOfDay - time[0] * 60;  //minutes

        return time;
    }

    /**
     * Pushes minuteOfDay into the picker and the label; setting the picker can also fire
     * timeChangedListener, which writes the same value back.
     */
    private void refreshTimeDisplay() {
        int[] time = splitTime(minuteOfDay);
        timePicker.setCurrentHour(time[0]);
        timePicker.setCurrentMinute(time[1]);
        String timeString = formatTime(time[0], time[1]);
        timeText.setText(String.format(getResources().getString(AppResources.string.scene_schedule_time_format), timeString, getAmPm(time[0])));
    }

    private void submitSchedule() {
        // At least one weekday must be selected before anything is sent.
        if (selectedDayCount <= 0) {
            Logger.logDebug();
            AppUtils.showShortToastRes(AppResources.string.tip_device_set_notify_schedule_seldate_tip);
            return;
        }

        progressDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        // Not cancelable, so the user cannot leave the dialog while the request is in flight.
        progressDialog.setCancelable(false);
        final int[] time = splitTime(minuteOfDay);
        // the schedule is sent in UTC; crossing midnight moves the repeat days by one
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
        // Subtracting the offset turns local time into UTC. With UTC+8 the offset is 480, so 7:30
        // becomes hour -1 and minute 30; with UTC-5:30 it is -330, so hours rise by 5 and minutes
        // by 30.
        time[0] -= offsetMinutes / 60;
        time[1] -= offsetMinutes % 60;
        // Normalises minutes into 0..59 by carrying into the hour, so only the hour can leave
        // 0..23.
        if (time[1] < 0) {
            time[1] += 60;
            time[0]--;
        } else if (time[1] >= 60) {
            time[1] -= 60;
            time[0]++;
        }

        // Local mask, kept for the callbacks to restore on failure.
        int oldDays = repeatDays;
        // UTC falls on the previous day: each bit i moves to i - 1 and Sunday wraps to Saturday.
        // For example, 7:30 local at UTC+8 on Sunday is sent as 23:30 Saturday.
        if (time[0] < 0) {
            time[0] += 24;
            repeatDays = 0;
            Logger.logDebugMessage("oldDays = " + Integer.toBinaryString(oldDays));
            Logger.logDebugMessage("days = " + Integer.toBinaryString(repeatDays));
            int target;
            for (int i = 0; i < 7; ++i) {
                target = i - 1;
                if (target < 0) {
                    target = 6;
                }
                repeatDays = (int) CommonUtils.setBit(repeatDays, CommonUtils.getBit(oldDays, i), target % 7);
            }
        } else if (time[0] >= 24) {
            time[0] -= 24;
            repeatDays = 0;
            int target;
            for (int i = 0; i < 7; ++i) {
                target = i + 1;
                if (target > 6) {
                    target = 0;
                }
                repeatDays = (int) CommonUtils.setBit(repeatDays, CommonUtils.getBit(oldDays, i), target % 7);
            }
        }
        // For a new schedule this creates the object; the id -1 is replaced by the server id when
        // the save succeeds.
        if (scheduleInfo == null) {
            scheduleInfo = new ScheduleInfo(time[0] + ":" + time[1], null, mode, repeatDays, -1);
        }
        // The time string has no zero padding, so 2:05 is sent as "2:5".
        scheduleInfo.start_time = time[0] + ":" + time[1];
        scheduleInfo.start = time;
        scheduleInfo.repeat_day = repeatDays;
        if (isNewSchedule) {
            createSchedule(oldDays);
        } else {
            updateSchedule(oldDays);
        }
    }

    /**
     * Same flow as ScheduleSaveCallback but sends the existing id; success has no body to parse.
     */
    private void updateSchedule(final int previousDays) {
        LoginManager.updateSchedule(scheduleInfo.mode, scheduleInfo.start_time, null, scheduleInfo.repeat_day, scheduleInfo.id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errCode, JSONObject obj) {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccess(errCode)) {
                    EventMessage eventMessage = new EventMessage(319, scheduleInfo);
                    NavigationHelper.openPlayer(eventMessage);
                    finish();
                } else if (errCode == 100500034) {
                    DialogUtils.showMessageDialogRes(getActivity(), AppResources.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule,
                            AppResources.string.txt_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        dialog.dismiss();
                                        repeatDays = previousDays;
                                    }
                                }
                            });
                } else {
                    AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                    repeatDays = previousDays;
                }
            }
        });
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        submitSchedule();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Expects initViewsAndListeners to have already run, since deleteButton, timePicker and
        // timeItem are used here.
        scheduleInfo = (ScheduleInfo) parcelableFromArguments("extra_schedule_info");
        setTitle(AppResources.string.set_schedule);

        isNewSchedule = scheduleInfo == null;  //如果schedule_info不等于null,则表示是编辑schedule,不是新建则显示删除按钮
        deleteButton.setVisibility(isNewSchedule ? View.GONE : View.VISIBLE);
        timePicker.setOnTimeChangedListener(timeChangedListener);
        timeItem.setOnClickListener(this);

        if (scheduleInfo != null) {
            // the stored schedule is in UTC; crossing midnight moves the repeat days by one
            int rtz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
            // This reverses the shift done in submitSchedule. It adds the current offset to the
            // stored UTC time and moves the day bits the opposite way when the hour leaves the
            // range 0..23.
            int hour = scheduleInfo.start[0] + rtz / 60;
            // Adding the offset undoes the subtraction in submitSchedule; with UTC+8, a stored
            // 23:30 gives hour 31, which is wrapped below.
            int minute = scheduleInfo.start[1] + rtz % 60;
            if (minute < 0) {
                minute += 60;
                hour--;
            } else if (minute >= 60) {
                minute -= 60;
                hour++;
            }
            // The mask rotates the opposite way to submitSchedule, so a Saturday bit stored for
            // 23:30 UTC comes back as Sunday 7:30 at UTC+8.
            int target = 0;
            if (hour < 0) {
                hour += 24;
                for (int i = 0; i < 7; ++i) {
                    target = i - 1;
                    if (target < 0) {
                        target = 6;
                    }
                    repeatDays = (int) CommonUtils.setBit(repeatDays, CommonUtils.getBit(scheduleInfo.repeat_day, i), target % 7);
                }
            } else if (hour >= 24) {
                hour -= 24;
                for (int i = 0; i < 7; ++i) {
                    target = i + 1;
                    if (target > 6) {
                        target = 0;
                    }
                    repeatDays = (int) CommonUtils.setBit(repeatDays, CommonUtils.getBit(scheduleInfo.repeat_day, i), target % 7);
                }
            } else {
                // No midnight crossing, so the stored mask is already the local one.
                repeatDays = scheduleInfo.repeat_day;
            }
            minuteOfDay = hour * 60 + minute;
            // Marks each day view whose bit is set and counts them, so an edit can be resubmitted
            // without touching the days.
            selectedDayCount = 0;
            for (int i = 0; i < DAY_VIEW_IDS.length; ++i) {
                if ((repeatDays & (1 << i)) != 0) {
                    dayViews[i].setSelected(true);
                    selectedDayCount++;
                }
            }
        }

        // Runs on both paths, so a new schedule starts the picker at 0:00.
        refreshTimeDisplay();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Tapping the time row only redraws the picker and the label from minuteOfDay.
        if (id == AppResources.id.item_switch_time) {
            refreshTimeDisplay();
        } else if (id == AppResources.id.button_delete) {
            confirmDelete();
        } else {
            // Any other click is taken to be a day view: it toggles that view, then rebuilds the
            // whole mask and count from every view's selected state.
            selectedDayCount = 0;
            repeatDays = 0;
            for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
                if (DAY_VIEW_IDS[i] == view.getId()) {
                    TextView v = dayViews[i];
                    v.setSelected(!v.isSelected());
                    break;
                }
            }

            for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
                if (dayViews[i].isSelected()) {
                    repeatDays = (int) CommonUtils.setBit(repeatDays, 1, i);
                    selectedDayCount++;
                } else {
                    repeatDays = (int) CommonUtils.setBit(repeatDays, 0, i);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the default 0 when the arguments have no mode.
        mode = intFromArguments("extra_mode_info", mode);
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener before the views go away keeps late picker callbacks off
        // timeText.
        timePicker.setOnTimeChangedListener(null);
        super.onDestroyView();
    }

    @Override
    protected void initViewsAndListeners() {
        timePicker = (TimePicker) findView(AppResources.id.time_picker);
        timeItem = (TextTextItemView) findView(AppResources.id.item_switch_time);
        timeText = timeItem.getValueView();
        deleteButton = findView(AppResources.id.button_delete);
        deleteButton.setOnClickListener(this);
        View patternLayout = findView(AppResources.id.ll_repeat_day);
        // Views are kept in DAY_VIEW_IDS order, so the index doubles as the bit position in
        // repeatDays.
        for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
            dayViews[i] = (TextView) patternLayout.findViewById(DAY_VIEW_IDS[i]);
            dayViews[i].setSelected(CommonUtils.isBitSet(repeatDays, i));
            dayViews[i].setOnClickListener(this);
        }
    }

    /**
     * Converts a 24-hour time to a zero-padded 12-hour string: (0, 5) gives "12:05", (12, 0) gives
     * "12:00" and (15, 7) gives "03:07"; getAmPm supplies the suffix.
     */
    public String formatTime(int hourOfDay, int minute) {
        String hourStr, minuteStr = "";
        if (hourOfDay >= 12) {
            if (hourOfDay > 12) {
                hourOfDay -= 12;
            }
            hourStr = hourOfDay < 10 ? ("0" + hourOfDay) : "" + hourOfDay;
            minuteStr = minute < 10 ? ("0" + minute) : "" + minute;
            return (hourStr + ":" + minuteStr);
        } else {
            hourOfDay = hourOfDay == 0 ? 12 : hourOfDay;
            hourStr = hourOfDay < 10 ? ("0" + hourOfDay) : "" + hourOfDay;
            minuteStr = minute < 10 ? ("0" + minute) : "" + minute;
            return (hourStr + ":" + minuteStr);
        }
    }

    /**
     * Hours 12 to 23 give the PM string and 0 to 11 give AM, matching the 12-hour split in
     * formatTime.
     */
    public String getAmPm(int hourOfDay) {
        if (hourOfDay >= 12) {
            return AppUtils.getStringRes(AppResources.string.pm);
        }
        return AppUtils.getStringRes(AppResources.string.am);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        // A null parent means the root layout params are not taken from the container.
        return inflater.inflate(AppResources.layout.fragment_scene_mode_schedule_add, null);
    }
}
