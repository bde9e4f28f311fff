package com.cydedex.cruise;

import android.os.Bundle;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;

/**
 * Adds a cruise (favourite) point: hosts CruiseEditFragment in add mode with the camera's live
 * preview. Extras: "device_item" (the camera) and the player's "device_channel", "play_type" and
 * "extra_back_to_live", all handed to the page as its arguments.
 */
public class CruiseAddActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_container);
        if (savedInstanceState == null) {
            CruiseEditFragment fragment = CruiseEditFragment.newInstanceForAdd((DeviceItem) getSerializeFromExtra("device_item"));
            if (getIntent().getExtras() != null) {
                fragment.getArguments().putAll(getIntent().getExtras());
            }
            getSupportFragmentManager().beginTransaction().replace(AppResources.id.fragment_content, fragment).commit();
        }
    }
}
