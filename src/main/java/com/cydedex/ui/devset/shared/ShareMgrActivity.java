/*
 * Resolves the device named by the intent id and shows a ShareManagerFragment for it with false as
 * the second argument, where ShareMgrEditActivity passes true. If no device is found, the activity
 * stays open with no fragment.
 */
package com.cydedex.ui.devset.shared;

import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.activity.StandardActivity;

import account.DeviceManager;

import app.devset.ShareManagerFragment;

/**
 * 共享管理界面
 */
public class ShareMgrActivity extends StandardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null) {
            mgr.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        showFragment(ShareManagerFragment.newInstance(item, false), true);
                    }
                }
            });
        }
    }

}
