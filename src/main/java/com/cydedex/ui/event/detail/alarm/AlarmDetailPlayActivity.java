/*
 * Shows the playback screen for one alarm event. loadData resolves the alarm and its device from
 * the launching intent, fetching the device asynchronously when it was not passed in.
 * bindAlarmData then picks a playback fragment from the alarm's video URL and puts it in the
 * content container. Orientation changes toggle the action bar and the window's full-screen flag
 * through setFullScreen.
 */
package com.cydedex.ui.event.detail.alarm;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import account.DeviceManager;
import alarm2.AlarmPlayFragment;
import alarm.AlarmDetailPlayFragment;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;

public class AlarmDetailPlayActivity extends BaseActivity {

    private AlarmItem alarmItem;
    private DeviceItem deviceItem;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_detail_play);
        setTitle(R.string.title_events_alert_detail);
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                //竖屏
                setFullScreen(true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                //横屏
                setFullScreen(false);
                break;
        }
    }

    /**
     * Both setFlags calls use FLAG_FULLSCREEN as the mask, so only that bit changes. True clears
     * it and shows the action bar; false sets it and hides the bar.
     */
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getSupportActionBar().show();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        }
    }

    /**
     * The device comes from the "device_item" extra; otherwise its id comes from
     * "extra_device_id", falling back to the alarm's from_id. When the device must be fetched, the
     * screen closes if DeviceManager is unavailable or returns no device, so bindAlarmData only
     * runs with a device set.
     */
    private void loadData() {
        alarmItem = (AlarmItem) getSerializeFromExtra("extra_alarm_item");
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        if (null == deviceItem) {
            String devId = getStringFromExtra("extra_device_id");
            if (TextUtils.isEmpty(devId) && null != alarmItem) {
                devId = alarmItem.from_id;
            }
            DeviceManager deviceManager = DeviceManager.getInstance();
            if (null != deviceManager) {
                deviceManager.getDeviceAsync(devId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        if (null != deviceItem) {
                            AlarmDetailPlayActivity.this.deviceItem = deviceItem;
                            bindAlarmData();
                        } else {
                            AlarmDetailPlayActivity.this.finish();
                        }
                    }
                });
            } else {
                AlarmDetailPlayActivity.this.finish();
            }
        } else {
            bindAlarmData();
        }

    }

    /**
     * commitAllowingStateLoss lets the replacement go through when this runs from an async device
     * callback after the activity state was saved, where a plain commit would throw.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_content, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
    }

    /**
     * The device's aes_key is copied into the alarm before any fragment is built from it. An empty
     * video_url is replaced by video_file_url and written back, so the fragment reads the same
     * URL. A ".mp4" URL goes to AlarmPlayFragment. Any other non-null URL triggers a second lookup
     * by from_id to choose the aspect type. A null URL shows no fragment.
     */
    private void bindAlarmData() {
        setTitle(deviceItem.device_name);
        alarmItem.aes_key = deviceItem.aes_key;
        String url = alarmItem.video_url;
        if (TextUtils.isEmpty(url)) {
            url = alarmItem.video_url = alarmItem.video_file_url;
        }
        if (null != url) {
            if (url.endsWith(".mp4")) {
                Fragment fragment = AlarmPlayFragment.newInstance(alarmItem);
                showFragment(fragment);
            } else {
                DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            // 1: 16:9 (default), 2: 9:16, 3: 4:3
                            int deviceType = 1;
                            if (deviceItem.is_9vs16_Device()) {
                                deviceType = 2;
                            } else if (deviceItem.is_4vs3_Device()) {
                                deviceType = 3;
                            }
                            Fragment fragment = AlarmDetailPlayFragment.newInstance(alarmItem, deviceType, deviceItem);
                            showFragment(fragment);
                        } else {
                            // With no device returned, the default 16:9 type is used.
                            Fragment fragment = AlarmDetailPlayFragment.newInstance(alarmItem, 1, deviceItem);
                            showFragment(fragment);
                        }
                    }
                });

            }
        }
    }

}
