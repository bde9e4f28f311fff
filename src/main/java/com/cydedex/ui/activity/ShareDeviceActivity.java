/*
 * Opens ShareWithFragment for the devices named by the launching intent, after calling
 * CydedexApp.initSMSSDK.
 */
package com.cydedex.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.CydedexApp;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.ui.fragment.ShareWithFragment;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceActivity extends StandardActivity {

    public static final String EXTRA_DEVICE_LIST = "device_list";
    public static final String EXTRA_DEVICE_ITEM = "device_item";

    protected List<DeviceItem> mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CydedexApp.initSMSSDK();
        mDeviceList = getDevicesFromExtra();
        showFragment(new ShareWithFragment(mDeviceList), true);
    }

    protected List<DeviceItem> getDevicesFromExtra() {
        List<DeviceItem> datas = null;
        Intent intent = getIntent();
        // Checks extras in a fixed order: "device_id" looked up through DeviceMgr, then a
        // serialized device list, then a single serialized item. The first one present wins. With
        // none of them, or no intent, the result is null, and the fragment receives null.
        if (intent != null && intent.hasExtra("device_id")) {
            String deviceId = intent.getStringExtra("device_id");
            DeviceItem devItem = DeviceMgr.getInstanceDevice(deviceId);
            datas = new ArrayList<DeviceItem>();
            // The lookup result becomes the single entry as returned, null included.
            datas.add(devItem);
        }else if (intent != null && intent.hasExtra(EXTRA_DEVICE_LIST)) {
            datas = (List<DeviceItem>) intent.getSerializableExtra(EXTRA_DEVICE_LIST);
        }else if (intent != null && intent.hasExtra(EXTRA_DEVICE_ITEM)) {
            DeviceItem deviceItem = (DeviceItem) intent.getSerializableExtra(EXTRA_DEVICE_ITEM);
            datas = new ArrayList<DeviceItem>();
            datas.add(deviceItem);
        }

        return datas;
    }
}
