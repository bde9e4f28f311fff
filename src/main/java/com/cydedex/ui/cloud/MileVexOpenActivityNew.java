package com.cydedex.ui.cloud;

import milevex.CloudClipsLeadFragment;
import milevex.CloudFlashbackLeadFragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.r_2;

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
        // Only "flashback" and "clip" set a fragment and a title. Either way the same device is
        // passed.
        switch (type) {
            case "flashback":
                this.contentFragment = CloudFlashbackLeadFragment.newInstance(this.deviceItem);
                setTitle("Watch Time-lapse Videos");
                break;
            case "clip":
                this.contentFragment = CloudClipsLeadFragment.newInstance(this.deviceItem);
                setTitle("Edit and Share Your Clips");
                break;
        }
        // The fragment goes into fragment_content, so that container must exist in
        // activity_cloud_not_available, which onCreate sets.
        r_2 transaction = getSupportFragmentManager().catch_();
        transaction.public_(AppResources.id.fragment_content, this.contentFragment);
        // Fade transition
        transaction.default_(4099);
        transaction.class_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_cloud_not_available);
    }
}
