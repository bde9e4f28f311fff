/*
 * Opens settings for the device whose ID is in the intent, closing at once if DeviceMgr does not
 * know it. Owned groups get the group fragment, owned single devices the device fragment, and
 * devices not owned the shared-device fragment.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;

import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.ui.fragment.BaseStandardActivity;

/**
 * Equipment set  Activity
 */
public class DeviceSettingActivity extends BaseStandardActivity {

	protected DeviceItem mDeviceItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");

		String deviceId = getIntentExtraId();
		mDeviceItem = DeviceMgr.getInstanceDevice(deviceId);
		if (mDeviceItem == null) {
			finish();
			return;
		}

		if (mDeviceItem.isOwned()) {
			if (mDeviceItem.isGroup()) {
				replaceFragment(GroupDeviceSettingFragment.getInstance(deviceId), true);
				// Left null for groups.
				mDeviceItem = null;
			} else {
				replaceFragment(DeviceSettingFragment.newInstance(mDeviceItem.physical_id, true, false, true), true);
			}
		} else {
			replaceFragment(SharedSetFragment.getInstance(mDeviceItem), true);
		}
	}
}
