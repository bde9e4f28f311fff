/*
 * Receives the device list loaded for a pushed alarm and finds the device whose physical_id equals
 * the alarm's dev_id. For that device it either starts playback at the alarm's time or queries the
 * alarm page, which AlarmListCallback handles. A null list or no matching device ends the flow
 * without navigating anywhere.
 */
package com.cydedex.ui;

import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.List;

import account.AlarmRequestManager;
import account.DeviceManager;

import app.playback2.CameraPlayLauncher;

// Route alarms based on alarm type
class AlarmRouteCallback implements DeviceManager.DeviceListCallback {

    /**
     * Activity that launches playback; AlarmListCallback also reaches it through this field.
     */
    final MainActivity activity;
    /**
     * Pushed alarm being routed; its id and dev_id drive the matching here and in
     * AlarmListCallback.
     */
    final PushAlarmInfo info;

    AlarmRouteCallback(MainActivity activity, PushAlarmInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onResult(List list) {
        if (list != null) {
            DeviceItem device = null;
            for (Object obj : list) {
                DeviceItem item = (DeviceItem) obj;
                if (info.dev_id.equals(item.physical_id)) {
                    device = item;
                    break;
                }
            }
            if (device != null) {
                // view_type 1, 2 and 3 share the playback branch; any other value, including 0,
                // takes the query branch.
                switch (info.view_type) {
                    case 1:    // cloud alarm
                    case 2:
                    case 3:
                        Logger.logDebugTagged("aaa", "##云告警   ");

                        // create_time is scaled by 1000, from seconds to milliseconds, so 1000
                        // becomes 1000000. The long literal keeps the product in long arithmetic
                        // so it cannot overflow int.
                        CameraPlayLauncher.launchPlayer(activity, device, 0, 2, info.create_time * 1000L, false);
                        return;
                    default:
                        Logger.logDebugTagged("aaa", "##普通告警   ");
                        // regular alarm: query alarm list for this device and dispatch
                        AlarmRequestManager.getInstance().queryAlarmsBatch(device.physical_id, info.id, new AlarmListCallback(this, device));
                        return;
                }
            }
        }
    }
}
