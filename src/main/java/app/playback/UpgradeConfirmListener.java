/*
 * Click listener for confirming the upgrade dialog. A click starts the upgrade of its device
 * through the fragment's DeviceManager and passes the result to UpgradeResultListener, which
 * reaches back to the fragment through this listener.
 */
package app.playback;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

class UpgradeConfirmListener implements DialogInterface.OnClickListener {
    final LivePlayFragment fragment;
    final DeviceItem device;

    UpgradeConfirmListener(LivePlayFragment fragment, final DeviceItem device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.deviceManager != null) {
            fragment.deviceManager.startUpgrade(device, new UpgradeResultListener(this));
        }
    }
}
