/*
 * Adapts the event mode screen to one device's alert setting. It sets the title to the device
 * name, shows a tip about the device's cloud service, and lists only the off option and the
 * options set in selectedMask. It allows editing only for a device the user owns, when the screen
 * is neither read-only nor locked.
 */
package com.cydedex.ui.event.mode.device;

import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.event.mode.EventModeActivity;

public class DevAlertActivity extends EventModeActivity implements View.OnClickListener {
    
    protected DeviceItem deviceItem = null;
    
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // deviceItem is set before the superclass setup runs, so any overridden hook that setup
        // calls already sees the device.
        deviceItem = (DeviceItem)getSerializeFromExtra("device_item");
        super.initViewsAndEvents(savedInstanceState);
        if (tipText != null) {
               tipText.setVisibility(View.VISIBLE);
            // If either support_cvr or if_cvr is 0, the not-subscribed text is shown; only when
            // both are nonzero does the subscribed text appear.
            if (deviceItem.support_cvr == 0) {
                tipText.setText(R.string.txt_alert_device_without_subscribing_cloud_service);
            } else if (deviceItem.if_cvr == 0){
                tipText.setText(R.string.txt_alert_device_without_subscribing_cloud_service);
            } else {
                tipText.setText(R.string.txt_alert_device_subscribed_cloud_service);
            }
        }
    }
    
    @Override
    protected void setupTitle() {
        setTitle(deviceItem.device_name);
    }
    
    @Override
    protected void buildItems() {
        
        for (int i = 0; i < optionIds.size(); ++i) {
            int itemId = optionIds.get(i);
            // Option ids act as bit flags: with selectedMask 6, ids 2 and 4 are kept, id 1 is
            // dropped, and id 0 is always kept.
            if (itemId == 0 || (selectedMask & itemId) != 0) {//only add the off option and the options set in the mask
                ModeOption option = optionMap.get(itemId);
                ModeOptionItem item = new ModeOptionItem(option);
                item.description = DeviceModeHelper.buildDescription(deviceItem, option.flag, option.noContentDesc);
                optionItems.add(item);
            } 
        }
    }
    
    @Override
    protected boolean isEditable() {
        return deviceItem != null && !readOnly && !locked && deviceItem.isOwned();
    }
}
