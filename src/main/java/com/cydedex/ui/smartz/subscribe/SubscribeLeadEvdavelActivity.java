/*
 * Sets the shared detail layout and title, then swaps in a fragment built from a serialized
 * device, fading it into the fragment_content container.
 */
package com.cydedex.ui.smartz.subscribe;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import milevex.MileVexOpenFragment;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;

/**
 * Hosts MileVexOpenFragment for the device passed under the "device_item" extra.
 */
public class SubscribeLeadEvdavelActivity extends BaseActivity {

    private MileVexOpenFragment evdavelFragment;
    private DeviceItem deviceItem;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test);
        setTitle(R.string.title_events_alert_detail);
        // The cast throws ClassCastException if the extra holds a Serializable of another type.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        evdavelFragment = MileVexOpenFragment.newInstance(deviceItem);
        showFragment(evdavelFragment);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit schedules the replace rather than running it immediately.
        transaction.commit();
    }

}
