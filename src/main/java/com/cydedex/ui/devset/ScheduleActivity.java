/*
 * Opens the schedule screen for a device. It looks the device up by the intent's id and builds a
 * ScheduleFragment with the schedule type extra, or -1 if the extra is absent. Share info is
 * passed only when the intent carries it, and then the fragment is shown.
 */
package com.cydedex.ui.devset;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.cydedex.data.DeviceItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.ui.fragment.BaseStandardActivity;

public class ScheduleActivity extends BaseStandardActivity {

    public static final String EXTRA_SCHEDULE_TYPE = "schedule_type";
    public static final String EXTRA_SHARE_INFO = "share_info";

    private DeviceItem mDeviceItem;
    private SharingInfo mSharedInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        mDeviceItem = DeviceMgr.getInstanceDevice(getIntentExtraId());
        ScheduleFragment frag = ScheduleFragment.getInstance(intent.getIntExtra(EXTRA_SCHEDULE_TYPE, -1), mDeviceItem);
        if (intent.hasExtra(EXTRA_SHARE_INFO)) {
            mSharedInfo = (SharingInfo) intent.getSerializableExtra(EXTRA_SHARE_INFO);
            frag.setShareInfo(mSharedInfo);
        }
        replaceFragment(frag, true);

    }

    /**
     * Overrides the two-argument form without calling super, so nothing is written through this
     * path.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }
}
