package com.cydedex.ui.devset;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.DeviceMgr;

/**
 * The accessories connected to a hub (ConnectAccessFragment) as a screen of its own. Extra
 * "device_id" names the hub; an unknown id closes the screen.
 */
public class ConnectAccessActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container);
        DeviceItem hub = DeviceMgr.getInstanceDevice(getIntent().getStringExtra("device_id"));
        if (hub == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, ConnectAccessFragment.getInstance(hub, false)).commit();
        }
    }
}
