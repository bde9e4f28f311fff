/*
 * Starts the upgrade from the optional upgrade dialog's upgrade button and hands the reply to
 * UpgradeResultCallback.
 */
package app.multicamera;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

class UpgradeClickListener implements DialogInterface.OnClickListener {
    final SimpleCameraPlayLiveFragment fragment;
    final DeviceItem item;

    UpgradeClickListener(SimpleCameraPlayLiveFragment liveFragment, DeviceItem item) {
        this.fragment = liveFragment;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without an engine the click does nothing and the dialog stays open.
        if (null != fragment.deviceEngine) {
            fragment.deviceEngine.startUpgrade(item, new UpgradeResultCallback(this));
        }
    }
}
