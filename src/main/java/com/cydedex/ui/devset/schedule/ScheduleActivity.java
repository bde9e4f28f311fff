/*
 * Resolves a device from the launching intent's id and shows a ScheduleSetFragment for it, built
 * with the intent's schedule_type (-1 when absent). A share_info extra, when present, is also
 * handed to the fragment. The activity finishes if there is no DeviceManager instance or the
 * lookup returns no device.
 */
package com.cydedex.ui.devset.schedule;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.activity.StandardActivity;

import account.DeviceManager;

import app.schedule.ScheduleSetFragment;

/**
 * 设备定时器
 */
public class ScheduleActivity extends StandardActivity {

    private DeviceItem device;
    private SharingInfo sharingInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null) {
            // The fragment can only be built inside this callback, because it needs the resolved
            // device.
            mgr.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        device = item;
                        Intent intent = getIntent();
                        ScheduleSetFragment fragment = ScheduleSetFragment.newInstance(intent.getIntExtra("schedule_type", -1), device);
                        if (intent.hasExtra("share_info")) {
                            sharingInfo = (SharingInfo) intent.getSerializableExtra("share_info");
                            fragment.setShareInfo(sharingInfo);
                        }
                        showFragment(fragment, true);
                    } else {
                        finish();
                    }
                }
            });
        } else {
            finish();
        }
    }
}
