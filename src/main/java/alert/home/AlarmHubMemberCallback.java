/*
 * Finishes the group branch of AlarmDeviceCallback: it finds the alarm device's position in the
 * group's members list and plays that index, reusing the outer callback's context and alarm
 * create_time.
 */
package alert.home;

import com.cydedex.data.device.DeviceItem;

import account.DeviceManager;
import app.playback2.CameraPlayLauncher;

class AlarmHubMemberCallback implements DeviceManager.GroupCallback {

    final AlarmDeviceCallback outer;
    final DeviceItem device;

    AlarmHubMemberCallback(AlarmDeviceCallback outer, DeviceItem device) {
        this.outer = outer;
        this.device = device;
    }

    @Override
    public void onGroup(DeviceItem deviceItem) {
        // The loop index becomes the channel passed to launchPlayer; with no matching member
        // nothing launches.
        for (int i = 0; i < deviceItem.members.size(); i++) {
            if (device.physical_id.equals(deviceItem.members.get(i))) {
                CameraPlayLauncher.launchPlayer(outer.context, deviceItem, i, 2, outer.alarm.create_time, false);
                break;
            }
        }
    }
}
