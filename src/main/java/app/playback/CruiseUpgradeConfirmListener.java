/*
 * Dialog click handler: on either button it asks the fragment's device manager to upgrade the
 * stored device, and hands over an UpgradeResultCallback that later reads this listener's fragment
 * and device fields.
 */
package app.playback;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

final class CruiseUpgradeConfirmListener implements DialogInterface.OnClickListener {
    final LiveCruiseFragment  fragment;
    final DeviceItem device;

    CruiseUpgradeConfirmListener(LiveCruiseFragment fragment, DeviceItem device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no manager the click does nothing, and the dialog stays as the dialog helper leaves
        // it.
        if (fragment.deviceManager != null) {
            fragment.deviceManager.startUpgrade(device, new UpgradeResultCallback(this));
        }
    }
}
