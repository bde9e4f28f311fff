/*
 * Turns an alarm into the right viewer screen. openAlarmWithCloudCheck is the main entry: it
 * fetches the source device, may jump straight to a cloud player, and otherwise hands off to
 * routeAlarmView. routeAlarmView picks a device-based player, an image or video detail screen, or
 * resolveAndOpenAlarm. Most paths fetch a DeviceItem through DeviceManager's async callback and
 * start activities from inside that callback. openAlarmWithCloudCheck still routes the alarm when
 * the device is null, while the other lookups here start nothing in that case.
 */
package alert.home;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.event.detail.image.AlarmDetailImageActivity;

import account.CloudDeviceCache;
import account.DeviceManager;
import app.api.CloudApi;
import app.playback2.CameraPlayLauncher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes an alarm to the matching viewer: live or recorded
 */
public abstract class AlarmNavigator {
    /**
     * Intent extra keys used by the screens started here; EXTRA_DEVICE_ITEM carries the fetched or
     * given DeviceItem.
     */
    static final String EXTRA_ALARM_ITEM = "extra_alarm_item";
    static final String EXTRA_ALARM_LIST = "extra_alarm_list";
    static final String EXTRA_SELECT_INDEX = "extra_select_index";
    static final String EXTRA_DEVICE_ITEM = "device_item";

    /**
     * Opens the play screen for one passive device on the parent, building an AlarmItem with only
     * from_id, passive_id and channel set. It does nothing when the parent has no passive devices
     * or none uses channelId; the first matching channel_id wins.
     */
    public static void startAlarmPlayback(Context context, DeviceItem parent, int channelId) {
        if (parent.passive_device != null && parent.passive_device.size() > 0) {
            ArrayList<AccessItem> accessItems = parent.passive_device;
            AccessItem selectedItem = null;
            if (accessItems != null && accessItems.size() > 0) {
                for (AccessItem item : accessItems) {
                    if (channelId == item.channel_id) {
                        selectedItem = item;
                        break;
                    }
                }
            }

            if (selectedItem == null) {
                return;
            }
            AlarmItem alarmItem = new AlarmItem();
            alarmItem.from_id = parent.physical_id;
            alarmItem.passive_id = selectedItem.physical_id;
            alarmItem.channel = channelId;
            Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
            intent.putExtra(EXTRA_ALARM_ITEM, alarmItem);
            intent.putExtra(EXTRA_DEVICE_ITEM, parent);
            context.startActivity(intent);
        }
    }

    /**
     * Without video (video_last of 0 or less) it opens the image screen with the whole list and
     * selected index; otherwise it opens the play screen with just this alarm. alarmList must be
     * Serializable because it is cast for the extra. With needDevice true, the activity starts
     * only once the lookup returns a non-null device.
     */
    private static void startAlarmDetail(final Context context, final AlarmItem item, final int currentIndex, final List alarmList, boolean needDevice) {
        Logger.logDebug();
        if (item.video_last <= 0) {
            final Intent intent = new Intent(context, AlarmDetailImageActivity.class);
            intent.putExtra(EXTRA_ALARM_LIST, (Serializable) alarmList);
            intent.putExtra(EXTRA_SELECT_INDEX, currentIndex);
            if (needDevice) {
                DeviceManager.getInstance().getDeviceAsync(item.from_id, new DeviceManager.DeviceItemCallback() {

                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            intent.putExtra(EXTRA_DEVICE_ITEM, deviceItem);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                context.startActivity(intent);
            }
        } else {
            final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
            intent.putExtra(EXTRA_ALARM_ITEM, item);
            if (needDevice) {
                DeviceManager.getInstance().getDeviceAsync(item.from_id, new DeviceManager.DeviceItemCallback() {

                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            intent.putExtra(EXTRA_DEVICE_ITEM, deviceItem);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Always waits for the device lookup, so a null device means no screen opens.
     */
    public static void startAlarmPlayer(final Context context, final AlarmItem alarmItem) {
        final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
        intent.putExtra(EXTRA_ALARM_ITEM, alarmItem);
        DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {

            @Override
            public void onDevice(DeviceItem deviceItem) {
                if (deviceItem != null) {
                    intent.putExtra(EXTRA_DEVICE_ITEM, deviceItem);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * cloud_playback 1 or 2 goes to the device-based player. Otherwise an alarm without video
     * opens the image screen unless it is type 0 with no images, and an alarm with video opens the
     * play screen only when a video URL is present. For example, video_last 30 with both URLs
     * empty falls to resolveAndOpenAlarm.
     */
    private static void routeAlarmView(Context context, AlarmItem alarmItem, int index, List alarmList, boolean needDevice) {
        if (alarmItem.cloud_playback == 1 || alarmItem.cloud_playback == 2) {
            startAlarmFromDevice(context, alarmItem);
        } else {
            if (alarmItem.video_last <= 0) {
                if (alarmItem.type == 0 && alarmItem.imageCount() <= 0) {
                    resolveAndOpenAlarm(context, alarmItem);
                } else {
                    startAlarmDetail(context, alarmItem, index, alarmList, needDevice);
                }
            } else if (!TextUtils.isEmpty(alarmItem.video_url) || !TextUtils.isEmpty(alarmItem.video_file_url)) {
                startAlarmDetail(context, alarmItem, index, alarmList, needDevice);
            } else {
                resolveAndOpenAlarm(context, alarmItem);
            }
        }
    }

    /**
     * For an owned device with support_cvr 1 and if_cvr 0, the cached cloud status may send the
     * alarm straight to the cloud player. Every other case, including a null device, goes to
     * routeAlarmView.
     */
    public static void openAlarmWithCloudCheck(final Context context, final AlarmItem alarmItem, final int index, final List alarmList, final boolean needDevice) {
        DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {

            @Override
            public void onDevice(DeviceItem deviceItem) {
                if (deviceItem != null && deviceItem.isOwned() &&
                        deviceItem.support_cvr == 1 && deviceItem.if_cvr == 0) {
                    // On a cache miss the cloud status is fetched and stored if non-empty, but
                    // this call returns without opening anything; a later call may find the cached
                    // entry.
                    CloudDeviceItem item = CloudDeviceCache.getInstance().findDevice(deviceItem.physical_id);
                    if (item == null) {
                        CloudApi.getCloudStatus(null, (code, status, total, message) -> {
                            if (status != null && status.size() > 0) {
                                CloudDeviceCache.getInstance().setDeviceList(status);
                            }
                        });
                        return;
                    }
                    // Cloud status 2 or 6 combined with cloud_playback 1 opens the device through
                    // CameraPlayLauncher.launch; other statuses fall through to normal routing.
                    if ((item.status == 2 || item.status == 6) && alarmItem.cloud_playback == 1) {
                        CameraPlayLauncher.launch(context, deviceItem, 0, 4, 0L);
                        return;
                    }
                }

                routeAlarmView(context, alarmItem, index, alarmList, needDevice);
            }
        });
    }

    /**
     * Opens the default view for the alarm's device: directly at alarmItem.channel when it has no
     * hub, at its member index in a 0xFFFF-type group, or through openAlarmOnHubChannel with
     * defaultTab 0 and selfOwned true.
     */
    private static void resolveAndOpenAlarm(final Context context, final AlarmItem alarmItem) {
        Logger.logDebug();
        DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {

            @Override
            public void onDevice(final DeviceItem device) {
                if (device != null) {
                    if (TextUtils.isEmpty(device.hub_id)) {
                        CameraPlayLauncher.launchDefault(context, device, alarmItem.channel);
                    } else {
                        if (device.hub_type == 0xFFFF) {
                            DeviceManager.getInstance().findGroup(device.hub_id, new DeviceManager.GroupCallback() {

                                @Override
                                public void onGroup(DeviceItem deviceItem) {
                                    // Matches members by physical_id; the first match's index is
                                    // used, and no match opens nothing.
                                    for (int i = 0; i < deviceItem.members.size(); i++) {
                                        if (device.physical_id.equals(deviceItem.members.get(i))) {
                                            CameraPlayLauncher.launchDefault(context, deviceItem, i);
                                            break;
                                        }
                                    }
                                }
                            });
                        } else {
                            openAlarmOnHubChannel(context, device.hub_id, alarmItem.from_id, alarmItem.create_time, 0, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the hub and plays the channel of the passive device whose physical_id equals
     * alarmFromId. It falls back to channel 0 when none matches or the hub lists no passive
     * devices.
     */
    static void openAlarmOnHubChannel(final Context context, String hubPhysicalId, final String alarmFromId, final long alarmTime, final int defaultTab, final boolean selfOwned) {
        DeviceManager.getInstance().getDeviceAsync(hubPhysicalId, new DeviceManager.DeviceItemCallback() {

            @Override
            public void onDevice(DeviceItem hubItem) {
                if (hubItem == null) {
                    return;
                }
                boolean foundPassive = false;
                if (hubItem.passive_device != null && hubItem.passive_device.size() > 0) {
                    // The loop does not break, so several passive entries with the same id each
                    // trigger launchPlayer.
                    for (AccessItem passiveItem : hubItem.passive_device) {
                        if (passiveItem.physical_id.equals(alarmFromId)) {
                            CameraPlayLauncher.launchPlayer(context, hubItem, passiveItem.channel_id, defaultTab, alarmTime, selfOwned);
                            foundPassive = true;
                        }
                    }
                }
                if (!foundPassive) {
                    CameraPlayLauncher.launchPlayer(context, hubItem, 0, defaultTab, alarmTime, selfOwned);
                }
            }
        });
    }

    /**
     * AlarmDeviceCallback then chooses direct, group or hub playback at the alarm's create_time.
     */
    private static void startAlarmFromDevice(Context context, AlarmItem alarmItem) {
        DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id, new AlarmDeviceCallback(context, alarmItem));
    }
}
