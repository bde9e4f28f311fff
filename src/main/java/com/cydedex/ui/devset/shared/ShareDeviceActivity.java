/*
 * Builds the list of devices to share from the launching intent and shows it in a
 * ShareWithFragment. loadDevices checks three extras in order. extra_device_id is resolved
 * asynchronously into a one-item list, device_list is used as given, and device_item is wrapped in
 * a one-item list.
 */
package com.cydedex.ui.devset.shared;

import app.devset.ShareWithFragment;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

import account.DeviceManager;

/**
 * 共享设备
 */
public class ShareDeviceActivity extends StandardActivity {

    /**
     * Set by loadDevices before showDeviceList passes it to the fragment.
     */
    protected List deviceList;

    private void showDeviceList() {
        showFragment(new ShareWithFragment(deviceList), true);
    }

    protected void loadDevices() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("extra_device_id")) {
            String deviceId = intent.getStringExtra("extra_device_id");
            DeviceManager mgr = DeviceManager.getInstance();
            if (mgr != null) {
                mgr.getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(DeviceItem item) {
                        if (item != null) {
                            deviceList = new ArrayList();
                            deviceList.add(item);
                            showDeviceList();
                        } else {
                            // An unknown id closes the activity; with none of the three extras,
                            // nothing is shown.
                            finish();
                        }
                    }
                });
            }
        } else if (intent != null && intent.hasExtra("device_list")) {
            // The size log dereferences the list, so device_list must hold a non-null list.
            deviceList = (List) intent.getSerializableExtra("device_list");
            Logger.logDebugTagged("ShareDeviceActivity", "mDeviceList size:" + deviceList.size());
            showDeviceList();
        } else if (intent != null && intent.hasExtra("device_item")) {
            DeviceItem deviceItem = (DeviceItem) intent.getSerializableExtra("device_item");
            deviceList = new ArrayList();
            ((ArrayList<DeviceItem>) deviceList).add(deviceItem);
            showDeviceList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDevices();
    }

}
