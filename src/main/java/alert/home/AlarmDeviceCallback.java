/*
 * Opens a player for an alarm once its source device has been fetched. The device's hub_id and
 * hub_type choose between direct camera playback, a group-member lookup, or the hub channel lookup
 * in AlarmNavigator.
 */
package alert.home;

import android.content.Context;
import android.text.TextUtils;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;

import account.DeviceManager;
import app.playback2.CameraPlayLauncher;

class AlarmDeviceCallback implements DeviceManager.DeviceItemCallback {

    final Context context;
    final AlarmItem alarm;

    AlarmDeviceCallback(Context context, AlarmItem alarm) {
        this.context = context;
        this.alarm = alarm;
    }

    @Override
    public void onDevice(DeviceItem device) {
        if (device != null) {
            if (TextUtils.isEmpty(device.hub_id)) {
                CameraPlayLauncher.launchCameraPlay(context, device, 0, 2, alarm.create_time, alarm.cloud_playback, false);
            } else {
                // For hub_type 0xFFFF the hub is looked up as a group, so AlarmHubMemberCallback
                // can find this device's member index; a null device skips everything.
                if (device.hub_type == 0xFFFF) {
                    DeviceManager.getInstance().findGroup(device.hub_id, new AlarmHubMemberCallback(this, device));
                } else {
                    AlarmNavigator.openAlarmOnHubChannel(context, device.hub_id, alarm.from_id, alarm.create_time, 2, false);
                }
            }
        }
    }
}
