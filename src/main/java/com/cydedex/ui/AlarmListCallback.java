/*
 * Receives the alarm page that AlarmRouteCallback requested for a pushed alarm and decides where
 * MainActivity goes next. If an item's id matches the pushed alarm, it opens the alarm detail
 * player for that item. The exception is when the first item matches but has neither video URL;
 * then live playback opens instead. Live playback is also the fallback for every other outcome,
 * including an empty page or a failed query.
 */
package com.cydedex.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;

import java.util.List;

import account.AlarmRequestManager;

import app.http.ErrorCodes;

// Queries alarm list for a device and routes accordingly
class AlarmListCallback implements AlarmRequestManager.PageListener {

    /**
     * Supplies the pushed alarm (info) and the MainActivity that launches the next screen.
     */
    final AlarmRouteCallback routeCallback;
    /**
     * Device whose alarms were queried; the detail screen receives it as device_item.
     */
    final DeviceItem device;

    AlarmListCallback(AlarmRouteCallback routeCallback, DeviceItem device) {
        this.routeCallback = routeCallback;
        this.device = device;
    }

    @Override
    // Dispatch to the alarm detail page based on the alarm state
    public void onPageLoaded(int code, List list, int count) {
        // list holds AlarmItem objects behind a raw type, and count is not used; every path below
        // ends in exactly one navigation.
        if (ErrorCodes.isSuccess(code)) {
            if (list.size() > 0) {
                // Only the first item is tested here. If it is the pushed alarm and neither video
                // URL is set, live play opens. Otherwise the loop runs, and it still picks the
                // first item when that item matched but has a URL.
                if (routeCallback.info.id.contentEquals(((AlarmItem) list.get(0)).id) && TextUtils.isEmpty(((AlarmItem) list.get(0)).video_url) && TextUtils.isEmpty((((AlarmItem) list.get(0)).video_file_url))) {
                    Logger.logDebugTagged("aaa", "=============================  faaa");
                    routeCallback.activity.gotoLivePlayActivity(routeCallback.info);
                    Logger.logDebugTagged("aaa", "##普通告警   b");
                    return;
                } else {
                    Logger.logDebugTagged("aaa", "##普通告警   c");
                    // Find the alarm with the pushed id and open its detail page
                    for (AlarmItem matchedAlarm : (List<AlarmItem>) list) {
                        if (routeCallback.info.id.contentEquals(matchedAlarm.id)) {
                            Logger.logDebugTagged("aaa", "------------------ a  " + matchedAlarm.toString());
                            Intent intent = new Intent(routeCallback.activity, AlarmDetailPlayActivity.class);
                            intent.putExtra("extra_alarm_item", matchedAlarm);
                            intent.putExtra("device_item", device);
                            routeCallback.activity.startActivity(intent);
                            return;
                        }
                    }
                    // No item carries the pushed id, so live play is the fallback.
                    routeCallback.activity.gotoLivePlayActivity(routeCallback.info);
                    return;
                }
            }
            // Alarm list is empty — fall through to live play
            Logger.logDebugTagged("aaa", "------------------ b");
            routeCallback.activity.gotoLivePlayActivity(routeCallback.info);
            return;
        }
        // Query failed — fall through to live play
        Logger.logDebugTagged("aaa", "------------------ c");
        routeCallback.activity.gotoLivePlayActivity(routeCallback.info);
    }
}
