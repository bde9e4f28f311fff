/*
 * Shows and changes a device's automatic cruise settings: the on/off switch, mode 1 or 2, plan 1
 * or 2, and one schedule entry made of on and off times, repeat days and an interval.
 * initViewsAndEvents reads the device id, wires the views and then starts two independent async
 * loads. One fills the switch, mode and plan. The other finds the device's physical_id and loads
 * the schedule into the texts. The fields below are shared by those callbacks and by every click
 * handler. Each change sends a DeviceApi request and updates its field only when
 * ErrorCodes.isSuccess accepts the result code; mode, plan and switch changes then pass the
 * updated deviceItem to NavigationHelper.openPlayer.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import account.DeviceManager;
import account.DeviceManager.DeviceItemCallback;
import account.LoginManager;
import app.api.DeviceApi;
import app.cache.PageCache;
import app.cache.PageCache.LoadCallback;
import app.http.ErrorCodes;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.model.response.PlaceListResponse;
import app.model.response.PlaceListResponse.PlaceItem;
import app.model.response.ScheduleResponse;
import app.model.response.ScheduleResponse.ScheduleItem;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

/**
 * Implements View.OnClickListener so that one onClick method serves every row registered in
 * bindClickListeners.
 */
public class CruiseSettingActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView     modeAIcon;
    private ImageView     modeBIcon;
    private ImageView     planAIcon;
    private ImageView     planBIcon;
    private LoadingSwitch autoSwitch;
    private View          blockView;
    private TextView      timeText;
    private TextView      repeatText;
    private TextView      intervalText;
    private View          favouriteItem;
    private String        deviceId;
    private DeviceItem    deviceItem;
    /**
     * 0 shows blockView and 1 hides it in refreshCruiseViews; it changes only after the server
     * accepts a switch change or the device data loads.
     */
    private int   autoCruise = 0;               // 自动巡航开关
    /**
     * Starts at 0, which matches no case in refreshCruiseViews, so the mode icons keep their
     * layout state until a load or click sets 1 or 2.
     */
    private int   cruiseMode = 0;               // 巡航模式
    /**
     * Starts at 1, so plan icon A is the assumed choice until the device data arrives.
     */
    private int   cruisePlan = 1;               // 巡航方案
    /**
     * Holds at most one loading dialog at a time; showLoadingDialog replaces it and
     * dismissLoadingDialog clears it.
     */
    Dialog        loadingDialog                   = null;
    /**
     * Both times stay null until the schedule loads. While either one is empty, the time dialog is
     * opened without preset times.
     */
    String                                        onTime;
    String                                        offTime;
    /**
     * A day mask that formatRepeatDays reads by bit index: 0 is Sunday and 1 to 6 are Monday to
     * Saturday.
     */
    int                                           repeatDay;
    /**
     * The interval in seconds. It is copied from the loaded schedule after values under 10 are
     * raised to 10.
     */
    int                                           interval;
    /**
     * The first schedule entry from the server. It is null until loaded, and the repeat and
     * interval dialogs then start from 0.
     */
    private       ScheduleItem                    scheduleEntry; // 定时计划实体类
    /**
     * 初始化控件
     */
    private void initView() {
        // These lookups need setContentView to have run first, which initViewsAndEvents ensures.
        modeAIcon = findViewById(R.id.mIvSelect0);
        modeBIcon = findViewById(R.id.mIvSelect1);
        planAIcon = findViewById(R.id.mIvSelect2);
        planBIcon = findViewById(R.id.mIvSelect3);
        autoSwitch = findViewById(R.id.mSwitch);
        blockView = findViewById(R.id.mBlockC);
        timeText = findViewById(R.id.mTv_time);
        repeatText = findViewById(R.id.mTv_repeat);
        intervalText = findViewById(R.id.mTv_interval);
        favouriteItem = findViewById(R.id.mItemFavorite);
        autoSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, final int state) {
                // The block visibility changes at once, before the request, while autoCruise
                // changes only in the success callback.
                blockView.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
                Log.e("bbb", "设置的参数B   " + state);
                // Sends the new switch state in the first value slot and -1 in the other two. The
                // mode and plan calls below each fill only their own slot. This call uses
                // deviceId, whereas they use deviceItem.physical_id.
                DeviceApi.setAutoCruise(deviceId, state, -1, -1, new OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int resultId, JSONObject jsonObject) {
                        Log.e("bbb", "设置参数返回  " + jsonObject.toString());
                        if (ErrorCodes.isSuccess(resultId)) {
                            autoCruise = state;
                            if (deviceItem != null) {
                                deviceItem.auto_cruise = autoCruise;
                                // The updated deviceItem is wrapped with code 8, as after every
                                // successful mode or plan change.
                                NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                            }
                            Log.e("bbb", "保存的参数B   " + state);
                        }
                    }
                });
            }
        });
    }
    /**
     * 巡航点少于两个时提示添加
     */
    public void showNeedMorePositionsDialog() {
        // Asks the user to add cruise points. A positive answer looks the device up again and
        // opens CruiseAddActivity.
        DialogUtils.showAlertDialogDefault(this, getResources().getString(R.string.txt_tip_cruise_position_less_than2), getResources().getString(R.string.txt_tip_cruise_position_less_not_now), getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The callback parameter shadows the deviceItem field, so the intent carries
                    // the freshly looked-up device, not the field.
                    DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceItemCallback() {

                        @Override
                        public void onDevice(DeviceItem deviceItem) {
                            Log.e("aaa", "==================================002");
                            Intent intent = new Intent(CruiseSettingActivity.this, CruiseAddActivity.class);
                            intent.putExtra("device_item", deviceItem);
                            // Channel 0, play type 0 and the back-to-live flag are the same extras
                            // applyFavouriteMode sends to CruiseAddActivity.
                            intent.putExtra("device_channel", 0);
                            intent.putExtra("play_type", 0);
                            intent.putExtra("extra_back_to_live", true);
                            startActivity(intent);
                        }
                    });
                }
            }

        });
    }
    /**
     *@param week
     *@return 一周的形参转化为String
     */
    public String formatRepeatDays(int week) {
        // Builds the day list in two passes: Monday to Saturday in index order inside the loop,
        // then Sunday after it.
        StringBuffer buffer = new StringBuffer();
        // Index 0 has no case in the switch, so Sunday is skipped here and appended last. Bits
        // above index 6 are never read.
        for (int i = 0; i < 7; ++i) {
            if (CommonUtils.isBitSet(week, i)) {
                switch (i) {
                case 1:
                    buffer.append(getResources().getString(R.string.mon)).append(" ");
                    break;
                case 2:
                    buffer.append(getResources().getString(R.string.tue)).append(" ");
                    break;
                case 3:
                    buffer.append(getResources().getString(R.string.wed)).append(" ");
                    break;
                case 4:
                    buffer.append(getResources().getString(R.string.thu)).append(" ");
                    break;
                case 5:
                    buffer.append(getResources().getString(R.string.fri)).append(" ");
                    break;
                case 6:
                    buffer.append(getResources().getString(R.string.sat)).append(" ");
                    break;
                }
            }
        }

        // With indexes 0, 1 and 6 set, the result is the mon, sat and sun strings in that order,
        // each followed by a space. A mask of 0 gives an empty string.
        if (CommonUtils.isBitSet(week, 0)) {
            buffer.append(getResources().getString(R.string.sun)).append(" ");
        }

        // The result keeps its trailing space.
        return buffer.toString();
    }
    /**
     *关闭加载窗口
     */
    public void dismissLoadingDialog() {
        // The null check makes repeated calls harmless. Clearing the field stops a later call from
        // dismissing the same dialog twice.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    /**
     *获取设备信息
     */
    public void loadCruiseData() {
        // Both requests in this method run independently and may return in either order. Each one
        // assigns deviceItem, so the one that arrives last decides its value.
        DeviceApi.getDeviceListByIds(deviceId, new OnHttpResultListener() {
            @Override
            public void onHttpResult(int i, JSONObject jsonObject) {
                // 设备信息
                try {
                    // Only the first device in data is used. An empty or missing array, or any
                    // missing key below, throws into the empty catch, so the fields keep their
                    // defaults and the views are not refreshed.
                    JSONObject one = jsonObject.getJSONArray("data").getJSONObject(0);
                    DeviceItem deviceEntry = DeviceItem.createFromJson(one);
                    deviceItem = deviceEntry;
                    // These four values are read straight from the JSON and written over what
                    // createFromJson produced, so the cruise fields always match this response.
                    String physical_id = one.getString("physical_id");
                    int auto_cruise = one.getInt("auto_cruise");
                    int cruise_mode = one.getInt("cruise_mode");
                    int cruise_plan = one.getInt("cruise_plan");
                    deviceItem.physical_id = physical_id;
                    deviceItem.auto_cruise = auto_cruise;
                    deviceItem.cruise_mode = cruise_mode;
                    deviceItem.cruise_plan = cruise_plan;
                    autoCruise = deviceItem.auto_cruise;
                    cruiseMode = deviceItem.cruise_mode;
                    cruisePlan = deviceItem.cruise_plan;
                    Log.e("bbb", "请求的参数B   " + autoCruise);
                    Log.e("bbb", "获取的状态B    " + autoCruise);
                    Log.e("aaa", "巡航三个状态   " + deviceEntry.auto_cruise + "   " + deviceEntry.cruise_mode + "   " + deviceEntry.cruise_plan);
                    // The refresh runs only after all three states are read, so the switch and
                    // icons are never shown half updated.
                    refreshCruiseViews();
                } catch (Exception e) {
                }
            }
        });
        // This second path supplies the physical_id that the schedule query needs.
        DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceItemCallback() {
            @Override
            public void onDevice(DeviceItem deviceEntry) {
                deviceItem = deviceEntry;
                // 拿到设备id，查这个设备的定时
                DeviceApi.getScheduleSettings(deviceEntry.physical_id, new OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int i, JSONObject jsonObject) {
                        Log.e("aaa", "时间计划   " + jsonObject.toString());
                        Gson gson = new Gson();
                        // Gson maps the whole response onto ScheduleResponse. The steps inside the
                        // try read only its first entry.
                        ScheduleResponse response = gson.fromJson(jsonObject.toString(), ScheduleResponse.class);
                        try {
                            // An empty or null list throws here and is swallowed, so the time,
                            // repeat and interval texts keep their layout values.
                            scheduleEntry = response.getData().get(0);
                            // The displayed time is on_at and off_at joined by a dash. onTime and
                            // offTime keep the parts for later requests.
                            String time = scheduleEntry.on_at + "-" + scheduleEntry.off_at;
                            timeText.setText(time);
                            onTime = scheduleEntry.on_at;
                            offTime = scheduleEntry.off_at;
                            repeatText.setText(formatRepeatDays(scheduleEntry.repeat_day));
                            repeatDay = scheduleEntry.repeat_day;
                            // Raises small intervals to 10. For example, a stored 5 is shown as
                            // "10s" and saved in both interval and scheduleEntry.interval, so the
                            // interval dialog also opens at 10.
                            if (scheduleEntry.interval < 10) {
                                scheduleEntry.interval = 10;
                            }
                            intervalText.setText(scheduleEntry.interval + "s");
                            interval = scheduleEntry.interval;
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }
    /**
     * 绑定各个control
     */
    public void bindClickListeners() {
        // Every row here is routed to onClick, which branches on the view id.
        findViewById(R.id.mRl_time).setOnClickListener(this);
        findViewById(R.id.mRl_repeat).setOnClickListener(this);
        findViewById(R.id.mRl_interval).setOnClickListener(this);
        findViewById(R.id.mItemFavorite).setOnClickListener(this);
        findViewById(R.id.mItemA).setOnClickListener(this);
        findViewById(R.id.mItemB).setOnClickListener(this);
        findViewById(R.id.mItemC).setOnClickListener(this);
        findViewById(R.id.mItemD).setOnClickListener(this);
    }
    /**
     * 点击B时执行的操作
     */
    public void applyFavouriteMode() {
        // Does nothing until deviceItem is known, because the request needs its physical_id.
        if (deviceItem != null) {
            showLoadingDialog();
            // Sets mode 2 only, with -1 in the switch and plan slots.
            DeviceApi.setAutoCruise(deviceItem.physical_id, -1, 2, -1, new OnHttpResultListener() {
                @Override
                public void onHttpResult(int i, JSONObject jsonObject) {
                    Log.e("aaa", "设置后的状态   " + jsonObject.toString());
                    // The dialog is dismissed before the result is checked, so it closes whether
                    // or not the request succeeds.
                    dismissLoadingDialog();
                    if (ErrorCodes.isSuccess(i)) {
                        cruiseMode = 2;
                        refreshCruiseViews();
                        deviceItem.cruise_mode = cruiseMode;
                        NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                        // 加个判断提示
                        PageCache.load(deviceId, new LoadCallback() {
                            @Override
                            public void onLoaded(ArrayList positions) {
                                if (positions != null && !positions.isEmpty()) {
                                    return;
                                }
                                // 帮助：CruiseAddActivity
                                DialogUtils.showAlertDialogDefault(CruiseSettingActivity.this, "The favourite position is empty,please add at list ONE position", "Cancel", "Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Any button except the positive one just closes the
                                        // prompt.
                                        if (which != DialogInterface.BUTTON_POSITIVE) {
                                            return;
                                        }
                                        Log.e("aaa", "==================================001");
                                        Intent intent = new Intent(CruiseSettingActivity.this, CruiseAddActivity.class);
                                        // Unlike showNeedMorePositionsDialog, this passes the
                                        // deviceItem field rather than a fresh lookup.
                                        intent.putExtra("device_item", deviceItem);
                                        intent.putExtra("device_channel", 0);
                                        intent.putExtra("play_type", 0);
                                        intent.putExtra("extra_back_to_live", true);
                                        startActivity(intent);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }
    /**
     * 弹出一个窗口
     */
    public void showLoadingDialog() {
        // Dismisses any existing dialog first. Otherwise, replacing the field would leave the old
        // dialog on screen with no reference to close it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        // Runs before the layout is set, ahead of any view or network work on this screen.
        LoginManager.clearPendingLogins();
        setContentView(R.layout.courise_setting_activity);
        setTitle(getResources().getText(R.string.txt_title_cruise_auto));
        // Every request keyed by deviceId, and the device lookup, use this extra. If the extra is
        // absent, the value is null.
        deviceId = getIntent().getStringExtra("extra_device_id");
        // initView and bindClickListeners must run before loadCruiseData, because its callbacks
        // write to the views and rely on the listeners.
        initView();
        bindClickListeners();
        loadCruiseData();
    }
    /**
     * 刷新巡航状态显示
     */
    public void refreshCruiseViews() {
        // Redraws the switch and icons from the three fields. Callers set a field first, then call
        // this method.
        autoSwitch.setSwitchState(autoCruise);
        Log.e("aaa", "==========================  autoMode   " + autoCruise);
        // Only 0 and 1 are handled. Any other value leaves blockView as it was.
        if (autoCruise == 0) {
            blockView.setVisibility(View.VISIBLE);
        } else {
            if (autoCruise == 1) {
                blockView.setVisibility(View.GONE);
            }
        }
        // Mode 1 shows icon A and hides the favourite row. Mode 2 shows icon B and the favourite
        // row. Other values change nothing.
        switch (cruiseMode) {
        case 1:
            modeAIcon.setVisibility(View.VISIBLE);
            modeBIcon.setVisibility(View.GONE);
            favouriteItem.setVisibility(View.GONE);
            break;
        case 2:
            modeAIcon.setVisibility(View.GONE);
            modeBIcon.setVisibility(View.VISIBLE);
            favouriteItem.setVisibility(View.VISIBLE);
            break;
        }
        // Plan 1 shows icon A and plan 2 shows icon B. Other values change nothing.
        switch (cruisePlan) {
        case 1:
            planAIcon.setVisibility(View.VISIBLE);
            planBIcon.setVisibility(View.GONE);
            break;
        case 2:
            planAIcon.setVisibility(View.GONE);
            planBIcon.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Checks the view id against each row in turn, and only the first match runs.
        int id = v.getId();
        if (id == R.id.mItemFavorite) {
            // 打开收藏点页面
            Intent intent = new Intent(CruiseSettingActivity.this, CruiseFavouriteActivity.class);
            // Reads deviceItem without a null check, so this branch relies on a load having set
            // deviceItem already.
            intent.putExtra("physical_id", deviceItem.physical_id);
            startActivity(intent);
        } else {
            if (id == R.id.mRl_time) {
                Log.e("aaa", "================000");
                String[] curTimes = null;
                // Preset times are passed only when both are non-empty. Otherwise the dialog gets
                // null.
                if (!TextUtils.isEmpty(onTime) && !TextUtils.isEmpty(offTime)) {
                    curTimes = new String[] { onTime, offTime };
                }
                (new CruiseTimeDialog(this, curTimes, new CruiseTimeDialog.OnTimesSelectedListener() {
                    @Override
                    public void onTimesSelected(final String[] times) {
                        Log.e("aaa", "选择的时间   " + times[0] + "   " + times[1]);
                        String time = times[0] + "-" + times[1];
                        // The text updates at once. onTime and offTime change only when the server
                        // accepts the request.
                        timeText.setText(time);
                        // Sends a one-item array that pairs the new times with the current
                        // repeatDay and interval. For example, repeatDay 127 and interval 10
                        // produce one object with on_at, off_at, repeat_day 127 and interval 10.
                        JSONArray array = new JSONArray();
                        JSONObject object = new JSONObject();
                        try {
                            object.put("on_at", times[0]);
                            object.put("off_at", times[1]);
                            object.put("repeat_day", repeatDay);
                            object.put("interval", interval);
                            array.put(object);
                        } catch (Exception e) {
                        }
                        // The interval is also passed as its own argument, beside the array.
                        DeviceApi.setScheduleList(deviceItem.physical_id, interval, array.toString(), new OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int i, JSONObject jsonObject) {
                                Log.e("aaa", "设置重复天数   " + jsonObject.toString());
                                if (ErrorCodes.isSuccess(i)) {
                                    onTime = times[0];
                                    offTime = times[1];
                                }
                            }
                        });
                    }
                })).show();
            } else {
                if (id == R.id.mRl_repeat) {
                    (new CruiseRepeatDialog(this, scheduleEntry != null ? scheduleEntry.repeat_day : 0, new CruiseRepeatDialog.RepeatListener() {
                        @Override
                        public void onRepeatSelected(final int week) {
                            Log.e("aaa", "选择天数   " + week);
                            String week_text = formatRepeatDays(week);
                            repeatText.setText(week_text);
                            JSONArray array = new JSONArray();
                            JSONObject object = new JSONObject();
                            try {
                                // Keeps the current times and interval so that only repeat_day
                                // changes in the saved entry.
                                object.put("on_at", onTime);
                                object.put("off_at", offTime);
                                object.put("repeat_day", week);
                                object.put("interval", interval);
                                array.put(object);
                            } catch (Exception e) {
                            }
                            // The repeat change uses setModeScheduleList, while the time and
                            // interval changes use setScheduleList.
                            DeviceApi.setModeScheduleList(deviceItem.physical_id, interval, array.toString(), new OnHttpResultListener() {
                                @Override
                                public void onHttpResult(int i, JSONObject jsonObject) {
                                    Log.e("aaa", "设置重复天数   " + jsonObject.toString());
                                    if (ErrorCodes.isSuccess(i)) {
                                        repeatDay = week;
                                        // Writing the mask back into scheduleEntry makes the
                                        // dialog reopen at the saved value.
                                        if (scheduleEntry != null) {
                                            scheduleEntry.repeat_day = repeatDay;
                                        }
                                    }
                                }
                            });
                        }
                    })).show();
                } else {
                    if (id == R.id.mRl_interval) {
                        (new CruiseIntervalDialog(this, scheduleEntry != null ? scheduleEntry.interval : 0, new CruiseIntervalDialog.IntervalListener() {
                            @Override
                            public void onIntervalSelected(final int value) {
                                Log.e("aaa", "选择秒数   " + value);
                                String val_text = value + "s";
                                intervalText.setText(val_text);
                                JSONArray array = new JSONArray();
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("on_at", onTime);
                                    object.put("off_at", offTime);
                                    object.put("repeat_day", repeatDay);
                                    // The new value goes into the array and also into the separate
                                    // interval argument. The interval field updates only on
                                    // success.
                                    object.put("interval", value);
                                    array.put(object);
                                } catch (Exception e) {
                                }
                                DeviceApi.setScheduleList(deviceItem.physical_id, value, array.toString(), new OnHttpResultListener() {
                                    @Override
                                    public void onHttpResult(int i, JSONObject jsonObject) {
                                        Log.e("aaa", "设置时间戳   " + jsonObject.toString());
                                        if (ErrorCodes.isSuccess(i)) {
                                            interval = value;
                                        }
                                    }
                                });
                            }
                        })).show();
                    } else {
                        if (id == R.id.mItemA) {
                            if (deviceItem != null) {
                                // Mode 1 needs no point check, unlike mode 2 below.
                                showLoadingDialog();
                                DeviceApi.setAutoCruise(deviceItem.physical_id, -1, 1, -1, new OnHttpResultListener() {
                                    public void onHttpResult(int i, JSONObject jsonObject) {
                                        Log.e("aaa", "设置后的状态   " + jsonObject.toString());
                                        if (ErrorCodes.isSuccess(i)) {
                                            cruiseMode = 1;
                                            refreshCruiseViews();
                                            deviceItem.cruise_mode = cruiseMode;
                                            NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                                        }

                                        // Dismissed after the result is handled, so the dialog
                                        // closes on failure as well.
                                        dismissLoadingDialog();
                                    }
                                });
                            }
                        } else {
                            if (id == R.id.mItemB) {
                                // Before mode 2 is chosen, the preset positions are counted. Fewer
                                // than two prompt the user to add more. Two or more go on to
                                // applyFavouriteMode.
                                DeviceApi.getPresetPositionList(deviceId, new OnHttpResultListener() {
                                    @Override
                                    public void onHttpResult(int i, JSONObject jsonObject) {
                                        // A failed request shows a toast and leaves the mode
                                        // unchanged.
                                        if (!ErrorCodes.isSuccess(i)) {
                                            Toast.makeText(CruiseSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Gson gson = new Gson();
                                        PlaceListResponse resp = gson.fromJson(jsonObject.toString(), PlaceListResponse.class);
                                        if (resp != null) {
                                            ArrayList<PlaceItem> containers = resp.getData();
                                            // When the response parses but its data is null,
                                            // nothing happens at all. There is no prompt and no
                                            // mode change.
                                            if (containers != null) {
                                                int size = containers.size();
                                                Log.e("aaa", "巡航点   " + size);
                                                if (size < 2) {
                                                    showNeedMorePositionsDialog();
                                                } else {
                                                    applyFavouriteMode();
                                                }
                                            }
                                        } else {
                                            // A null parse result is treated like having too few
                                            // points.
                                            showNeedMorePositionsDialog();
                                        }

                                    }

                                });
                            } else {
                                if (id == R.id.mItemC) {
                                    if (deviceItem != null) {
                                        showLoadingDialog();
                                        // Sets plan 1 only, with -1 in the switch and mode slots.
                                        DeviceApi.setAutoCruise(deviceItem.physical_id, -1, -1, 1, new OnHttpResultListener() {
                                            @Override
                                            public void onHttpResult(int i, JSONObject jsonObject) {
                                                dismissLoadingDialog();
                                                Log.e("aaa", "设置后的状态   " + jsonObject.toString());
                                                if (ErrorCodes.isSuccess(i)) {
                                                    cruisePlan = 1;
                                                    refreshCruiseViews();
                                                    deviceItem.cruise_plan = cruisePlan;
                                                    NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                                                }

                                            }
                                        });
                                    }
                                } else {
                                    // The id and the null check are joined in one condition, so a
                                    // tap before deviceItem loads does nothing.
                                    if (id == R.id.mItemD && deviceItem != null) {
                                        showLoadingDialog();
                                        // Sets plan 2 in the third slot. On success, the field,
                                        // the icons and deviceItem are updated as for plan 1.
                                        DeviceApi.setAutoCruise(deviceItem.physical_id, -1, -1, 2, new OnHttpResultListener() {
                                            @Override
                                            public void onHttpResult(int i, JSONObject jsonObject) {
                                                dismissLoadingDialog();
                                                Log.e("aaa", "设置后的状态   " + jsonObject.toString());
                                                if (ErrorCodes.isSuccess(i)) {
                                                    cruisePlan = 2;
                                                    refreshCruiseViews();
                                                    deviceItem.cruise_plan = cruisePlan;
                                                    NavigationHelper.openPlayer(new EventMessage(8, deviceItem));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
