/*
 * Looks up the device by the intent's id and shows the share list fragment in view mode. It skips
 * saving of the persistable instance state.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.ui.fragment.BaseStandardActivity;

public class ShareMgrActivity extends BaseStandardActivity {
    protected DeviceItem mDeviceItem; //设备Item对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载默认DeviceItem对象
        mDeviceItem = DeviceMgr.getInstanceDevice(getIntentExtraId());
        // The false flag puts the fragment in view mode, where it loads the list itself and offers
        // the add tile.
        replaceFragment(ShareMgrFragment.getInstance(mDeviceItem, false), true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        //不保存状态
    }
}
