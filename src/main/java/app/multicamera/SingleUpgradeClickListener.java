/*
 * Handles the upgrade button of the dialog from LiveSingleFragment.showUpgradeDialog by asking the
 * fragment's device manager to start a firmware upgrade for the held device, with
 * UpgradeConfirmCallback taking the reply.
 */
package app.multicamera;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

class SingleUpgradeClickListener implements android.content.DialogInterface.OnClickListener {

    final LiveSingleFragment fragment;
    final DeviceItem         item;

    SingleUpgradeClickListener( LiveSingleFragment fragment, DeviceItem item ) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // Without a device manager the click starts nothing.
        if ( fragment.deviceManager != null ) {
            fragment.deviceManager.startUpgrade( item, new UpgradeConfirmCallback( this ) );
        }
    }


}
