/*
 * Builds Intents that open a camera playback screen for a DeviceItem and starts them. Which
 * activity it picks depends on the device type, the platform, NVR or group status, and the play
 * type. Every path puts the device under "device_item", along with the channel, the play type and
 * optional start and end times. launchPlayer handles device types 36 and 38 apart from the rest,
 * before any capability check. launchCameraPlay and the general path of launchPlayer reset a
 * home-popup preference after starting the activity.
 */
package app.playback2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.prefs.UserPrefs;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFlashActivity;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.media.multichannel.SingleCameraPlayActivity;

public abstract class CameraPlayLauncher
{
    /**
     * The playType argument is stored under "device_channel". Zero start or end times are left
     * out, so the activity sees no such extra.
     */
    public static void launchCloudFlash(Context context, DeviceItem deviceItem, int playType, long cloudStartTime, long cloudEndTime) {
        if (deviceItem == null) {
            return;
        }

        Intent intent = new Intent(context, CameraPlayCloudFlashActivity.class);
        intent.putExtra("device_item", deviceItem);
        intent.putExtra("device_channel", playType);
        if (cloudStartTime != 0) {
            intent.putExtra("start_time", cloudStartTime);
        }
        if (cloudEndTime != 0) {
            intent.putExtra("end_time", cloudEndTime);
        }
        context.startActivity(intent);
    }

    public static void launchDefault(Context context, DeviceItem deviceItem, int playType) {
        // Passes playType as the channel, with play type 0 and no start time.
        launch(context, deviceItem, playType, 0, 0L);
    }

    public static void launch(Context context, DeviceItem deviceItem, int channel, int playType, long startTime) {
        // Always asks the next screen to return to live.
        launchPlayer(context, deviceItem, channel, playType, startTime, true);
    }

    public static void launchSingleCamera(Activity context, DeviceItem deviceItem, int channel, int playType, long startTime, int requestCode){
        // Requires capability 0 or a group device. It starts for a result, so the caller gets
        // requestCode back in onActivityResult.
        if (deviceItem == null || (!deviceItem.isFuncCapacityValid(0) && !deviceItem.isGroup())) {
            return;
        }

        Intent intent = new Intent(context, SingleCameraPlayActivity.class);
        intent.putExtra("device_item", deviceItem);
        intent.putExtra("device_channel", channel);
        intent.putExtra("play_type", playType);
        if (startTime != 0) {
            intent.putExtra("start_time", startTime);
        }

        context.startActivityForResult(intent, requestCode);

    }

    public static void launchCameraPlay(Context context, DeviceItem deviceItem, int channel, int playType, long startTime, int cloudPlayType, boolean backLive) {
        if (deviceItem == null) {
            return;
        }

        if (!deviceItem.isFuncCapacityValid(0) && !deviceItem.isGroup()) {
        }

        Intent intent;

        // The multi-camera screen is used only for a new-platform NVR or group with play type 0. A
        // new-platform NVR with play type 2, for example, gets the single CameraPlayActivity.
        if (deviceItem.isNewPlatformDevice() && (deviceItem.isNvr() || deviceItem.isGroup()) && 0 == playType) {
            intent = new Intent(context, MultiCameraPlayActivity.class);
        } else {
            intent = new Intent(context, CameraPlayActivity.class);
        }

        intent.putExtra("device_item", deviceItem);
        intent.putExtra("device_channel", channel);
        intent.putExtra("play_type", playType);
        intent.putExtra("cloud_play_type", cloudPlayType);
        intent.putExtra("extra_back_to_live", backLive);
        // Only play type 2 marks the jump from main with 1; every other type gets 0.
        if (playType == 2) {
            Logger.logDebugTagged("op_report", "1111:");
            intent.putExtra("extra_jump_from_main", 1);
        } else {
            Logger.logDebugTagged("op_report", "0000:");
            intent.putExtra("extra_jump_from_main", 0);
        }
        // NEW_TASK lets a non-Activity context, such as the application context, start the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (startTime != 0) {
            intent.putExtra("start_time", startTime);
        }
        context.startActivity(intent);
        // Resets the stored popup time to 0 after the launch.
        UserPrefs.putUserInt("key_show_home_main_popup_time", 0);
    }

    public static void launchPlayer(Context context, DeviceItem deviceItem, int channel, int playType, long startTime, boolean backLive) {
        if (deviceItem == null) {
            return;
        }

        // Types 36 and 38 branch on play types 0, 3, 2 and 4 only. Any other play type, such as 1,
        // starts nothing and returns.
        if ((deviceItem.type() == 36 || deviceItem.type() == 38)) {
            if (0 == playType) {
                Log.e("aaa", "低功耗设备点播");
                Intent intent = new Intent(context, CameraPlayActivity.class);
                // Play type 0 sets no NEW_TASK flag and sends no start time.
                intent.putExtra("extra_jump_from_main", 0);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", playType);
                intent.putExtra("extra_back_to_live", backLive);
                context.startActivity(intent);
            } else if (playType == 3) {
                Log.e("aaa", "=======================  AAA");
                Intent intent = new Intent(context, CameraPlayActivity.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", playType);
                intent.putExtra("extra_back_to_live", backLive);
                if (playType == 2) {
                    Log.e("aaa", "=======================  BBB");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Log.e("aaa", "=======================  CCC");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (startTime != 0) {
                    intent.putExtra("start_time", startTime);
                }
                context.startActivity(intent);
            } else if (playType == 2) {

                Log.e("aaa", "=======================  DDD");
                Intent intent = new Intent(context, CameraPlayActivity.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", playType);
                intent.putExtra("extra_back_to_live", backLive);
                if (playType == 2) {
                    Logger.logDebugTagged("op_report", "1111:");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Logger.logDebugTagged("op_report", "0000:");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (startTime != 0) {
                    intent.putExtra("start_time", startTime);
                }
                context.startActivity(intent);
            } else if (playType == 4) {

                Log.e("aaa", "=======================  AAA");
                Intent intent = new Intent(context, CameraPlayActivity.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", playType);
                intent.putExtra("extra_back_to_live", backLive);
                if (playType == 2) {
                    Log.e("aaa", "=======================  BBB");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Log.e("aaa", "=======================  CCC");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (startTime != 0) {
                    intent.putExtra("start_time", startTime);
                }
                context.startActivity(intent);
            }
            // These device types never reach the multi-camera screen, and they leave the popup
            // preference untouched.
            return;
        }
        // Other devices need capability 0, group status, or device_type 37; otherwise nothing
        // starts.
        if (!(deviceItem.isFuncCapacityValid(0) || deviceItem.isGroup() || deviceItem.device_type == 37)) {
            return;
        }

        Intent intent;
        // The same screen choice as launchCameraPlay, from new platform, NVR or group, and play
        // type 0.
        if (deviceItem.isNewPlatformDevice() && (deviceItem.isNvr() || deviceItem.isGroup()) && 0 == playType) {
            intent = new Intent(context, MultiCameraPlayActivity.class);
        } else {
            intent = new Intent(context, CameraPlayActivity.class);
        }

        intent.putExtra("device_item", deviceItem);
        intent.putExtra("device_channel", channel);
        intent.putExtra("play_type", playType);
        intent.putExtra("extra_back_to_live", backLive);
        if (playType == 2) {
            Logger.logDebugTagged("op_report", "1111:");
            intent.putExtra("extra_jump_from_main", 1);
        } else {
            Logger.logDebugTagged("op_report", "0000:");
            intent.putExtra("extra_jump_from_main", 0);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (startTime != 0) {
            intent.putExtra("start_time", startTime);
        }
        context.startActivity(intent);
        // Resets the stored popup time to 0 only on this general path.
        UserPrefs.putUserInt("key_show_home_main_popup_time", 0);
    }
}
