/*
 * Displays the night-vision sunrise and sunset times of one device and opens
 * `LightNightVisionScheduleSetActivity` to edit them. The device is fetched from the local cache
 * first and shown at once, then refreshed from the server through `DeviceInfoCallback`. The "H:M"
 * strings are turned into seconds of the day in `sunriseSeconds` and `sunsetSeconds`, which are
 * handed to the editor. An edited `ScheduleData` comes back through `onActivityResult` and updates
 * both labels and second counts.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import account.DeviceManager;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.DialogUtils;
import app.util2.ScheduleUtil;

import com.cydedex.R;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;

import org.json.JSONObject;

public class LightNightVisionScheduleActivity extends BaseActivity2 implements View.OnClickListener {


    /**
     * Held only while the server refresh runs; it is cleared once that refresh returns.
     */
    private Dialog loadingDialog = null;
    protected DeviceItem device;
    private TextView sunriseTimeView;
    private TextView sunsetTimeView;
    private View sunriseItemView;
    /**
     * Time strings are split on ":", and only hours and minutes count toward the second fields.
     */
    private String sunsetTime;
    private int sunsetSeconds;
    private int sunriseSeconds;
    private String sunriseTime;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_light_night_vision_schedule);
        setTitle(R.string.light_night_vision_schedule);
        DeviceManager mDeviceManager = DeviceManager.getInstance();
        if (mDeviceManager != null) {
            mDeviceManager.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem devitem) {
                    if (devitem != null) {
                        device = devitem;
                        // The views must exist before `refreshTimeViews` writes the labels.
                        initView();
                        refreshTimeViews();
                        loadDevice();
                    } else {
                        //设备未找到
                        finish();
                    }
                }
            });
        }
    }

    private void loadDevice() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first back press closes only the loading dialog, not the activity. A refresh
                // still in flight will update the views when it returns.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        DeviceApi.getDeviceListByIds(device.physical_id, new DeviceInfoCallback());
    }

    protected void initView() {
        sunriseItemView = findViewById(R.id.sunrise_schedule_item);
        sunriseTimeView = findViewById(R.id.sunrise_time);
        sunsetTimeView = findViewById(R.id.sunset_time);
        sunriseItemView.setOnClickListener(this);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            try {
                ScheduleData scheduleData = (ScheduleData) data.getSerializableExtra("result");
                sunriseTimeView.setText(scheduleData.timeToString(true, false));
                sunsetTimeView.setText(scheduleData.timeToString(false, false));
                sunsetTime = ScheduleUtil.formatTime(scheduleData.getOffSeconds());
                sunriseTime = ScheduleUtil.formatTime(scheduleData.getOnSeconds());

                if (sunsetTime != null && !sunsetTime.equals("")) {
                    String[] sunsetTimes = sunsetTime.split(":");
                    sunsetSeconds = Integer.valueOf(sunsetTimes[0]) * 3600 + Integer.valueOf(sunsetTimes[1]) * 60;
                } else {
                    sunsetSeconds = 0;
                }

                if (sunriseTime != null && !sunriseTime.equals("")) {
                    String[] sunriseTimes = sunriseTime.split(":");
                    sunriseSeconds = Integer.valueOf(sunriseTimes[0]) * 3600 + Integer.valueOf(sunriseTimes[1]) * 60;
                } else {
                    sunriseSeconds = 0;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sunrise_schedule_item) {
            // The device and the current second counts go out as extras, and the result returns
            // with request code 2.
            Intent mIntent = new Intent(this, LightNightVisionScheduleSetActivity.class);
            mIntent.putExtra("extra_device_id", device);
            mIntent.putExtra("sunrise_time", sunsetSeconds);
            mIntent.putExtra("sunset_time", sunriseSeconds);
            startActivityForResult(mIntent, 2);
        }
    }

    class DeviceInfoCallback implements HttpRequestManager.OnHttpResultListener {
        @Override
        public void onHttpResult(int result, JSONObject object) {
            // The dialog may already be gone if back was pressed.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (ErrorCodes.isSuccess(result)) {
                try {
                    object = object.getJSONArray("data").getJSONObject(0);
                    device.fromJsonObj(object);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when parsing fails, so the labels show whatever `device` now
                    // holds.
                    refreshTimeViews();
                }
            } else {
                // On failure, only a toast is shown, and the cached values stay on screen.
                showToast(ErrorCodes.getErrorMessage(result));
            }
        }
    }

    /**
     * Reads the times from `device`. A null or empty string gives 0; for example, "22:15" gives
     * 80100. A `ScheduleData` is built only to format the two labels.
     */
    protected void refreshTimeViews() {
        sunriseTime = device.sunrise;
        sunsetTime = device.sunset;

        if (sunsetTime != null && !sunsetTime.equals("")) {
            String[] sunsetTimes = sunsetTime.split(":");
            sunsetSeconds = Integer.valueOf(sunsetTimes[0]) * 3600 + Integer.valueOf(sunsetTimes[1]) * 60;
        } else {
            sunsetSeconds = 0;
        }

        if (sunriseTime != null && !sunriseTime.equals("")) {
            String[] sunriseTimes = sunriseTime.split(":");
            sunriseSeconds = Integer.valueOf(sunriseTimes[0]) * 3600 + Integer.valueOf(sunriseTimes[1]) * 60;
        } else {
            sunriseSeconds = 0;
        }

        ScheduleData scheduleData = new ScheduleData();
        scheduleData.setOffSeconds(sunriseSeconds);
        scheduleData.setOnSeconds(sunsetSeconds);
        sunsetTimeView.setText(scheduleData.timeToString(true, false));
        sunriseTimeView.setText(scheduleData.timeToString(false, false));
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }
}
