/*
 * Hosts one of two feature-intro fragments for the device in the "device_item" extra. The "type"
 * extra picks both the fragment and the screen title, and the fragment is placed in
 * fragment_content with a fade transition.
 */
package com.cydedex.ui.cloud;

import milevex.MileVexOpenFragment2;
import milevex.MileVexOpenFragment1;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;

public class MileVexOpenActivityNew extends BaseActivity {
    private Fragment contentFragment;
    private DeviceItem deviceItem;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        this.deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        String type = getIntent().getStringExtra("type");
        // "flashback" selects MileVexOpenFragment1 and "clip" selects MileVexOpenFragment2. The
        // extra must be non-null, because a String switch on null throws NullPointerException. Any
        // other value leaves contentFragment unset before the replace.
        switch (type) {
            case "flashback":
                this.contentFragment = MileVexOpenFragment1.newInstance(this.deviceItem);
                setTitle("Watch Time-lapse Videos");
                break;
            case "clip":
                this.contentFragment = MileVexOpenFragment2.newInstance(this.deviceItem);
                setTitle("Edit and Share Your Clips");
                break;
        }
        // replace removes whatever fragment already sits in fragment_content before adding the new
        // one.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(AppResources.id.fragment_content, this.contentFragment);
        // Fade transition
        transaction.setTransition(4099);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_cloud_not_available);
    }
}
