/*
 * Loads a device's alarm duration and alarm interval and lets the user change each through a row
 * of buttons. onCreate reads the device id and requests the device record. The callback maps
 * alarm_duration 10/20/30 to positions 0–2 and alarm_interval 0/120/300/600 to positions 0–3, and
 * any other value to position 0. Both button views are looked up right after the request is
 * issued, and the callback writes to them when it runs. A click on either row sends the new value
 * through ScheduleManager and shows a success toast, or a failure toast when the status is
 * negative.
 */
package com.cydedex.ui.devset;

import app.schedule2.ScheduleManager;
import app.api.DeviceApi;
import account.DeviceManager;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.FourButtonsView;
import com.cydedex.support.widget.ThreeButtonsView;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Low power setting
 */
public class LowPowerSettingActivity extends BaseActivity {

    /**
     * Read by both click listeners when they send a new value.
     */
    private String deviceId;
    private FourButtonsView intervalButtons;
    private ThreeButtonsView durationButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lowpower_setting);
        setTitle(getResources().getString(R.string.txt_lowpower_title_notification));

        this.deviceId = getIntent().getStringExtra("extra_device_id");
        // Looked up from the local DeviceManager; only its alarm_duration is read below.
        DeviceItem item = DeviceManager.getInstance().getDevice(this.deviceId);

        DeviceApi.getDeviceListByIds(this.deviceId, (resultCode,resultJson) -> {
            try {
                // Only the first element of the "data" array is used.
                JSONObject data = (JSONObject)resultJson.getJSONArray("data").get(0);

                int alarm_duration = data.getInt("alarm_duration");
                int alarm_interval = data.getInt("alarm_interval");

                // Example: a stored duration of 20 selects position 1; an unexpected value such as
                // 15 falls back to position 0.
                if (alarm_duration == 10) {
                    this.durationButtons.setPosition(0);
                } else if(alarm_duration == 20) {
                    this.durationButtons.setPosition(1);
                } else if(alarm_duration == 30) {
                    this.durationButtons.setPosition(2);
                } else {
                    this.durationButtons.setPosition(0);
                }

                // Example: an interval of 300 selects position 2; an unlisted value such as 60
                // falls back to position 0.
                if (alarm_interval == 0) {
                    this.intervalButtons.setPosition(0);
                } else if(alarm_interval == 120) {
                    this.intervalButtons.setPosition(1);
                } else if(alarm_interval == 300) {
                    this.intervalButtons.setPosition(2);
                } else if(alarm_interval == 600) {
                    this.intervalButtons.setPosition(3);
                } else {
                    this.intervalButtons.setPosition(0);
                }
            }
            catch (JSONException ignored) {
            }
        });

        int duration = item.alarm_duration;
        this.intervalButtons = findViewById(R.id.tbv_record_interval);
        this.durationButtons = findViewById(R.id.tbv_record_time);

        this.intervalButtons.setOnButtonClickListener(new FourButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                // Inverse of the load mapping: positions 0–3 send 0, 120, 300 and 600; a position
                // outside that range sends 0.
                int interval = 0;
                switch (position) {
                    case 0:
                        interval = 0;
                        break;
                    case 1:
                        interval = 120;
                        break;
                    case 2:
                        interval = 300;
                        break;
                    case 3:
                        interval = 600;
                        break;
                }

                // The interval goes through setAlarmInterval, while the duration goes through
                // setAlarmDuration. In both, a negative result shows the failure toast.
                ScheduleManager.getInstance().setAlarmInterval(deviceId, interval, new ScheduleManager.StatusCallback() {
                    @Override
                    public void onStatus(int result) {
                        if (result < 0) {
                            Toast.makeText(LowPowerSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(LowPowerSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        });


        this.durationButtons.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                Log.e("aaa", "选择地址AAA   " + position);
                Log.e("aaa", "" + position);
                // Position 0, 1 or 2 gives 10, 20 or 30, the same values the load callback maps
                // back to these positions.
                int duration = (position + 1) * 10;
                ScheduleManager.getInstance().setAlarmDuration(deviceId, duration, new ScheduleManager.StatusCallback() {
                    @Override
                    public void onStatus(int result) {
                        if (result < 0) {
                            Toast.makeText(LowPowerSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(LowPowerSettingActivity.this, getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

}
