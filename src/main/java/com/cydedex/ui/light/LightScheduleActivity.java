/*
 * Shows whether a street light's timer is enabled and the current on and off times. The page is
 * built once the device named in the intent has been loaded. The switch writes the
 * "light_schedule" setting and refreshes the view only after the server confirms. Schedule type 16
 * is fetched to fill the time labels and the onSeconds/offSeconds fields. Tapping the schedule row
 * opens LightScheduleSetActivity with those seconds, and a RESULT_OK reply there updates the
 * labels and fields again.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

import account.DeviceManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.http.ErrorCodes;

import app.util2.DialogUtils;
import app.util2.ScheduleUtil;
import app.util2.ToastUtils;

/**
 * 路灯定时
 */
public class LightScheduleActivity extends BaseActivity2 implements View.OnClickListener {

    protected TextView keyView;
    protected DeviceItem deviceItem;
    protected TextTextItemView switchItemView;
    protected LoadingSwitch scheduleSwitch;
    /**
     * Holds either the day slices built from the server list or the nested list returned by the
     * set screen.
     */
    protected List scheduleList = null;
    private View sunriseItem;
    private TextView sunriseTimeView;
    private TextView sunsetTimeView;
    private String onTimeText;
    private String offTimeText;
    /**
     * Both counts are seconds from 00:00, built from HH:MM text, and are passed as extras to the
     * set screen; 0 when no time is known.
     */
    private int onSeconds;
    private int offSeconds;

    private void loadSchedule() {
        final Dialog loadingDlg = DialogUtils.showDefaultLoadingDialog(this);
        // Type 16 matches the default scheduleType of LightScheduleSetActivity, so this screen
        // reads what that one saves.
        DeviceApi.getScheduleList(deviceItem, null, 16, new DeviceApi.ScheduleListListener() {
            @Override
            public void onScheduleList(int error, List scheduleList, List removeList) {
                loadingDlg.dismiss();
                if (ErrorCodes.isSuccess(error)) {
                    // The parameter scheduleList shadows the field; the field receives the
                    // coloured day slices, while the raw list feeds the time labels below.
                    List dayList = ScheduleUtil.buildDayColoredSlices(LightScheduleActivity.this, scheduleList);
                    setScheduleList(dayList);
                    // Only the first ScheduleData is used for the labels; an empty or null list
                    // leaves the labels and seconds unchanged.
                    if(scheduleList != null && !scheduleList.isEmpty() && scheduleList.get(0) != null){
                        showScheduleTimes(((ScheduleData)scheduleList.get(0)).timeToString(false, true),
                                ((ScheduleData)scheduleList.get(0)).timeToString(true, true));
                    }
                } else {
                    ToastUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                }
            }
        });
    }

    private void updateSwitchState() {
        // Any value other than 1 counts as off and hides the schedule row.
        if (deviceItem.light_schedule == 1) {
            scheduleSwitch.setSwitchState(1);
            sunriseItem.setVisibility(View.VISIBLE);
        } else {
            scheduleSwitch.setSwitchState(0);
            sunriseItem.setVisibility(View.GONE);
        }
    }

    public void setScheduleList(List scheduleList) {
        this.scheduleList = scheduleList;
    }

    protected void initView() {

        switchItemView = findViewById(AppResources.id.switch_content);
        keyView = switchItemView.getKeyView();
        scheduleSwitch = switchItemView.getLoadingSwitchView();
        scheduleSwitch.setSwitchState(0);
        scheduleSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View switchButton, int isChecked) {
                // The switch shows loading until ScheduleSwitchCallback answers; deviceItem is not
                // touched before then.
                scheduleSwitch.setLoading(true);
                DeviceManager.getInstance().updateDeviceSetting(deviceItem, "light_schedule", isChecked, new ScheduleSwitchCallback(isChecked));
            }
        });

        sunriseItem = findViewById(AppResources.id.sunrise_schedule_item);
        sunriseTimeView = findViewById(AppResources.id.sunrise_time);
        sunsetTimeView = findViewById(AppResources.id.sunset_time);
        sunriseItem.setOnClickListener(this);
    }

    class ScheduleSwitchCallback implements MomentCallbacks.ResultListener {

        /**
         * The state that was requested, applied to deviceItem only on success.
         */
        final int switchState;

        public ScheduleSwitchCallback(int _switchState) {
            switchState = _switchState;
        }

        @Override
        public void onResult(int error) {
            scheduleSwitch.setLoading(false);
            if (ErrorCodes.isSuccess(error)) {
                deviceItem.light_schedule = switchState;
                updateSwitchState();
            } else {
                // On failure the switch is cancelled and deviceItem keeps its old light_schedule
                // value.
                scheduleSwitch.cancel();
                ToastUtils.showShortToast(ErrorCodes.getErrorMessage(error));
            }
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.fragment_light_schedule);
        setTitle(AppResources.string.light_schedule);

        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        deviceItem = item;
                        initView();
                        // Order matters: initView must create the switch and row before
                        // updateSwitchState uses them, and loadSchedule needs sunriseTimeView for
                        // its labels.
                        updateSwitchState();
                        loadSchedule();
                    } else
                        finish();
                }
            });
        }
    }

    protected void showScheduleTimes(String onString, String offString) {
        onTimeText = onString;
        offTimeText = offString;
        // Text such as "18:30" gives 18*3600 + 30*60 = 66600. Null or empty text gives 0, and text
        // without a ':' throws.
        if(onTimeText != null && !onTimeText.equals("")){
            String[] onTimes = onTimeText.split(":");
            onSeconds = Integer.valueOf(onTimes[0]) * 3600 + Integer.valueOf(onTimes[1]) * 60;
        }else{
            onSeconds = 0;
        }
        if(offTimeText != null && !offTimeText.equals("")){
            String[] offTimes = offTimeText.split(":");
            offSeconds = Integer.valueOf(offTimes[0]) * 3600 + Integer.valueOf(offTimes[1]) * 60;
        }else{
            offSeconds = 0;
        }
        // Rebuilds the labels from the parsed seconds, so the shown times carry only hours and
        // minutes.
        ScheduleData scheduleData = new ScheduleData();
        scheduleData.setOffSeconds(offSeconds);
        scheduleData.setOnSeconds(onSeconds);
        sunriseTimeView.setText(scheduleData.timeToString(false, false));
        sunsetTimeView.setText(scheduleData.timeToString(true, false));
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        if((responseCode == RESULT_OK) && data != null){
            try {
                // Handles any RESULT_OK reply with data, whatever the request code. An empty list
                // or a wrong type throws and is only printed.
                scheduleList = (List)data.getSerializableExtra("result");
                ScheduleData scheduleData = new ScheduleData();
                // The first slice of the first inner list supplies the times: its start goes into
                // off seconds and its end into on seconds.
                if(scheduleList.get(0) != null && ((List) scheduleList.get(0)).get(0) != null){
                    scheduleData.setOffSeconds((int)((TimeSliceItem) ((List) scheduleList.get(0)).get(0)).start);
                    scheduleData.setOnSeconds((int)((TimeSliceItem) ((List) scheduleList.get(0)).get(0)).end);
                }
                sunriseTimeView.setText(scheduleData.timeToString(true, false));
                sunsetTimeView.setText(scheduleData.timeToString(false, false));
                // The seconds are formatted and parsed back to whole minutes, and the parse
                // expects text of the form "HH:MM". The next visit to the set screen starts from
                // these values.
                onTimeText = ScheduleUtil.formatTime(scheduleData.getOffSeconds());
                offTimeText = ScheduleUtil.formatTime(scheduleData.getOnSeconds());
                if(onTimeText != null && !onTimeText.equals("")){
                    String[] onTimes = onTimeText.split(":");
                    onSeconds = Integer.valueOf(onTimes[0]) * 3600 + Integer.valueOf(onTimes[1]) * 60;
                }else{
                    onSeconds = 0;
                }
                if(offTimeText != null && !offTimeText.equals("")){
                    String[] offTimes = offTimeText.split(":");
                    offSeconds = Integer.valueOf(offTimes[0]) * 3600 + Integer.valueOf(offTimes[1]) * 60;
                }else{
                    offSeconds = 0;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == AppResources.id.sunrise_schedule_item) {
            Intent intent = new Intent(this, LightScheduleSetActivity.class);
            intent.putExtra("device_item", deviceItem);
            intent.putExtra("turn_on_time", onSeconds);
            intent.putExtra("turn_off_time", offSeconds);
            // Request code 2; onActivityResult reads the reply stored under the "result" key.
            startActivityForResult(intent, 2);
        }

    }

    /**
     * Writes nothing into either bundle and does not call super for this variant.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }
}
