/*
 * Live-view fragment for a cruise-capable camera: it builds a DevicePlayer suited to the device
 * type, runs a play status machine in updateStatus, and adds a control panel for privacy, auto
 * cruise, motion tracing, presets, alarm and pet modes. Accepted statuses pass shouldIgnoreStatus,
 * which remembers the last one in currentStatus, and then reach the views that initData registers
 * on a PlayerEventDispatcher, so initViews must have found those views first. UI item ids arrive
 * in onMessageEvent and player results in onPlayEvent. Device commands go out as JSON strings
 * through a DeviceAccSetEngine made in createPlayer, and its replies come back through
 * accSetListener and on into onPlayEvent. A Timer polls device state every 5 seconds while
 * resumed, and pending firmware upgrades are offered one dialog at a time from pendingDeviceList,
 * moved along by events 310 and 311.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.cruise.ConfirmTipDialog;
import com.cydedex.cruise.CruiseDeleteActivity;
import com.cydedex.cruise.CruiseFavouriteActivity;
import com.cydedex.cruise.ImageTipDialog;
import com.cydedex.data.DevUpgradeIgnoreStore;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraLiveMediaViewCruise;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.api.OpReporter;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.cache.PageCache;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.playback2.BaseDeviceActivity;
import app.playback2.PlayerFragment;
import app.ui.preview.MultiCameraAdapter;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.prefs.DecodePrefs;
import account.DeviceManager;
import alert.home.AlarmNavigator;
import app.player.PlayStatusCodes;
import app.player.PlayerCallback;
import app.player.listener.PlayerEventDispatcher;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from newInstance, which puts the device in the arguments under "device_item";
 * channelIndex, deviceItem, context and the player come from PlayerFragment.
 */
@SuppressLint("ValidFragment")
public class LiveCruiseFragment extends PlayerFragment implements PlayerCallback {

    protected CameraCallingView callingView;
    protected Dialog progressDialog;
    protected CameraPlayView       cameraPlayView;
    private   CameraActionBarView  actionBarView;

    private CameraLiveMediaViewCruise cruiseView;
    private CameraLiveMediaView landMediaView;

    private CameraStatusView statusView;
    private CameraPlayFreeCloudExpiringView freeCloudExpiringView;

    /**
     * Null means no polling task is scheduled. startStatusTimer checks this, so repeated startPlay
     * calls never schedule a second task on the same timer.
     */
    TimerTask cruiseTimerTask;
    /**
     * cancelTimers cancels this timer and sets it to null, after which startStatusTimer schedules
     * nothing for the rest of the fragment's life.
     */
    Timer timer = new Timer();

    private RelativeLayout petLayout; //宠物移动布局显隐藏
    /**
     * Overlay holding the channel grid, used for multi-channel devices; a back press hides it
     * before anything else is handled.
     */
    private VisibilityListenerFrameLayout cruiseListContainer;
    private RecyclerView presetList;
    private MultiCameraAdapter cameraAdapter;

    private PlayerEventDispatcher statusPresenter;
    /**
     * Last status accepted by shouldIgnoreStatus; later statuses are dropped or let through by
     * comparing against it.
     */
    private PlayStatusCodes.PlayStatus currentStatus;
    /**
     * Last value seen by OnAbsoluteTime, so a repeated second does not redraw the time overlay.
     */
    private int lastAbsoluteTime = 0;

    /**
     * Raw list of DeviceItem entries that have an upgrade pending, filled by loadDeviceList;
     * entries are removed one by one as each prompt is answered or an upgrade event arrives.
     */
    private List pendingDeviceList;

    /**
     * The upgrade dialog currently open, if any. It is package-visible so UpgradeResultCallback
     * can dismiss it and set it to null after a successful upgrade start.
     */
    Dialog confirmDialog;
    /**
     * Store of physical ids whose upgrade prompt was declined; selectPendingDevice skips any id it
     * reports as ignored.
     */
    private DevUpgradeIgnoreStore deviceCache;
    private DeviceAccSetEngine accSetEngine;
    private int pendingChannel = -1;

    /**
     * Set when a device-info refresh starts. onResume then resumes play directly instead of
     * refreshing again, unless the device is offline.
     */
    private boolean resumePending = false;

    /**
     * Also read by CruiseUpgradeConfirmListener, which is why it is package-visible.
     */
    final DeviceManager deviceManager = DeviceManager.getInstance();

    /**
     * Receives each reply from accSetEngine. Replies are matched by substrings of the raw text, so
     * one message can update battery, wifi level, alarm and pet state in a single pass. Unless the
     * fragment is no longer alive or a battery value ends the method early, the reply is then
     * forwarded to onPlayEvent, and a parse exception caught here does not stop that forward.
     */
    final DeviceAccSetEngine.SetResultCallback accSetListener = new DeviceAccSetEngine.SetResultCallback() {
        @Override
        public void onSetResult(int resultCode, boolean success, String rawMsg) {
            try {
                if (isAlive()) {
                    // Battery percent goes to the action bar in Message.what under id 12345. A
                    // value of zero or less returns at once, so that reply is not forwarded to
                    // onPlayEvent either.
                    if (rawMsg.contains("battery_percent")) {
                        JSONObject jsonObject = new JSONObject(rawMsg);
                        int battery = jsonObject.getInt("battery_percent");
                        if (battery<=0)
                            return;
                        Message message = new Message();
                        message.what = battery;
                        actionBarView.onMessageEvent(12345, message);
                    }
                    // Wifi level goes to the action bar in Message.what under id 23456, with no
                    // range check.
                    if (rawMsg.contains("wifi_level")) {
                        JSONObject jsonObject = new JSONObject(rawMsg);
                        int level = jsonObject.getInt("wifi_level");
                        Message message = new Message();
                        message.what = level;
                        actionBarView.onMessageEvent(23456, message);
                    }

                        // An ok result confirms the value toggleAlarmSwitch last sent, so
                        // pendingAlarmSwitch becomes the state. A plain alarm_switch reply, such
                        // as the answer to requestAlarmSwitch, carries the state itself. A result
                        // text without ok also contains alarm_switch; if it has no numeric
                        // alarm_switch field, getInt throws and the pet checks below are skipped
                        // for that reply.
                        if (rawMsg.contains("\"alarm_switch_result\":\"ok\"")) {
                            alarmSwitchState = pendingAlarmSwitch;
                            cruiseView.onStatusChanged(alarmSwitchState == 1 ? PlayStatusCodes.PlayStatus.STATUS_ALARM_ON : PlayStatusCodes.PlayStatus.STATUS_ALARM_OFF);
                        } else if (rawMsg.contains("alarm_switch")) {
                            JSONObject jsonObject = new JSONObject(rawMsg);
                            alarmSwitchState = jsonObject.getInt("alarm_switch");
                            cruiseView.onStatusChanged(alarmSwitchState == 1 ? PlayStatusCodes.PlayStatus.STATUS_ALARM_ON : PlayStatusCodes.PlayStatus.STATUS_ALARM_OFF);
                        }
                        // Any pet switch result, whatever its value, commits the pendingPetSwitch
                        // value set by setPetSwitch.
                        if (rawMsg.contains("tease_pet_switch_result")) {
                            Log.e("aaa", "设置逗宠状态A   " + rawMsg);
                            petSwitchState = pendingPetSwitch;
                            cruiseView.onStatusChanged(petSwitchState == 1 ? PlayStatusCodes.PlayStatus.STATUS_PET_ON : PlayStatusCodes.PlayStatus.STATUS_PET_OFF);
                        }
                        // Copies the mode setPetMode last stored into pendingPetMode, the opposite
                        // direction from the switch case above.
                        if (rawMsg.contains("tease_pet_mode_result")) {
                            Log.e("aaa", "设置逗宠模式B   " + rawMsg);
                            pendingPetMode = petModeState;
                        }

                } else {
                    return;
                }
            } catch (Exception e) {
            }
            // Forwarding every reply lets onPlayEvent see codes such as 8 and 9, which set the
            // action bar image.
            onPlayEvent(resultCode, success, rawMsg);
        }
    };


    /**
     * statusCode is the request result and result the body with a "data" array. For a group, every entry
     * without "gid" updates a device. Otherwise only entry 0 is used. The checks that follow run
     * on the current device even after a parse error, so they see the previous flags.
     */
    private void parseDeviceInfo(int statusCode, JSONObject result) {
        // Only a successful request parses the body; a failure never touches the device fields.
        if (ErrorCodes.isSuccess(statusCode)) {
            try {
                if (deviceItem.isGroup()) {
                    JSONArray array = result.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (!jsonObject.has("gid")) {
                            updateDeviceInfo(DeviceItem.createFromJson(jsonObject));
                        }
                    }
                } else {
                    JSONArray array = result.getJSONArray("data");
                    JSONObject jsonObject = array.getJSONObject(0);
                    updateDeviceInfo(DeviceItem.createFromJson(jsonObject));
                }
            } catch (JSONException e) {
                stopDevicePlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
            }

            // The order of checks matters: offline wins over camera off, and camera off over
            // shared video off, so only the first matching state is posted.
            DeviceItem device = getCurrentDevice();
            if (!device.isOnline()) {
                stopDevicePlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
            } else if (!device.isDeviceon()) {
                stopDevicePlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF);
            } else if (device.isSharedVideoOff()) {
                stopDevicePlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
            }

        } else {
            // A network failure gets its own status so handleStatusAction can open the Wi-Fi
            // settings; any other failure reads as play failed.
            if (ErrorCodes.isNetworkUnavailable(statusCode)) {
                stopDevicePlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
            } else {
                stopDevicePlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
            }
        }
        // Posted on every path, after any failure status. It still passes shouldIgnoreStatus,
        // which drops it while permission is limited.
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }



    /**
     * Forwarded only while the fragment is alive and the dispatcher exists; the dispatcher is
     * created in initData.
     */
    @Override
    public void onError(int code, String extra) {
        if (isAlive()) {
            if (statusPresenter != null) {
                statusPresenter.onError(code, extra);
            }
        }
    }

    /**
     * Returns true when updateStatus must drop the status, and records each accepted status in
     * currentStatus. Example: with currentStatus OFFLINE, the PAUSE_PLAYING posted by onPause is
     * dropped, so the offline view stays. PERMISSION_LIMITED is dispatched here and then reported
     * as ignored, so updateStatus neither reports it nor runs its switch for it.
     */
    private boolean shouldIgnoreStatus(PlayStatusCodes.PlayStatus status) {

        Logger.logDebugMessage("mOldStatus = " + currentStatus + " -- newStatus = " + status
                + " -- network = "
                + DecodePrefs.getDecodeBoolean("key_network_available", false));

        // Pause, resume and timeout make no sense while the camera is off, offline, limited or
        // failed to open, so the blocking view is kept.
        if ((status == PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING
                || status == PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING
                || status == PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT)
                && (currentStatus == PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF
                || currentStatus == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED
                || currentStatus == PlayStatusCodes.PlayStatus.STATUS_OFFLINE
                || currentStatus == PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPEN_FAILED)) {

            return true;
        }

        // The same three are dropped while the network is down and the stored flag still says no
        // network; once the flag turns true they pass again.
        if ((status == PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING
                || status == PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING
                || status == PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT)
                && currentStatus == PlayStatusCodes.PlayStatus.STATUS_NETWORK_UNAVAILABLE
                && !DecodePrefs.getDecodeBoolean("key_network_available", false)) {
            return true;
        }

        // This dispatch has no null check, so it relies on initData having created the dispatcher.
        if (status == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED) {
            statusPresenter.onStatusChanged(status);
            currentStatus = status;
            return true;
        }

        // While limited, only REFRESH_DEV_INFO gets through; that refresh is the way out of the
        // limited state.
        if (currentStatus == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED
                && status != PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO) {
            return true;
        }

        currentStatus = status;

        return false;
    }

    /**
     * Opens a dialog for one pending device that is not in the ignore store. With currentOnly true only the
     * current device qualifies. With currentOnly false, any matching group member qualifies. Each answered
     * dialog calls this again with false, so the list is walked one entry at a time.
     */
    private void selectPendingDevice(boolean currentOnly) {
        // For an NVR its own entry is offered first, and finding it returns before the member scan
        // below.
        if (deviceItem.isNvr()) {
            for (DeviceItem item : (List<DeviceItem>)pendingDeviceList) {
                if (item.physical_id.equals(deviceItem.physical_id)
                        && !deviceCache.isIgnored(item.physical_id)) {
                    showSwitchDialog(item);
                    return;
                }
            }
        }

        boolean dialogShown = false;

        // The outer loop walks pending entries in list order; for groups and type 1 hubs it stops
        // after the first dialog, so one prompt is open at a time.
        for (DeviceItem item : (List<DeviceItem>)pendingDeviceList) {

            if (deviceItem.isGroup()) {
                List<DeviceItem> devices = deviceItem.devices;
                // With currentOnly true, an entry for the device now on screen opens its dialog
                // and returns at once.
                if (currentOnly) {
                    for (int j=0; j<devices.size(); j++) {
                        if (item.physical_id.equals(devices.get(j).physical_id)
                                && !deviceCache.isIgnored(item.physical_id) && item.physical_id.equals(getCurrentDevice().physical_id)) {
                            dialogShown = true;
                            showSwitchDialog(item);
                            break;
                        }
                    }

                    if (dialogShown)
                        return;
                }

                // With currentOnly false, any group member that is pending and not ignored
                // qualifies.
                for (int j=0; j<devices.size(); j++) {
                    if (item.physical_id.equals(devices.get(j).physical_id)
                            && !deviceCache.isIgnored(item.physical_id)) {
                        if (!currentOnly || item.physical_id.equals(getCurrentDevice().physical_id)) {
                            dialogShown = true;
                            showSwitchDialog(item);
                            break;
                        }
                    }
                }

                if (dialogShown)
                    break;
            } else if (deviceItem.type() == 1 && deviceItem.passive_device!=null) {
                List<AccessItem> passive_devices = deviceItem.passive_device;

                if (currentOnly) {
                    for (int j=0; j< passive_devices.size(); j++) {
                        if (item.physical_id.equals(passive_devices.get(j).physical_id)
                                && !deviceCache.isIgnored(item.physical_id) && item.physical_id.equals(getCurrentDevice().physical_id)) {
                            dialogShown = true;
                            showSwitchDialog(item);
                            break;
                        }
                    }

                    if (dialogShown)
                        return;
                }

                for (int j=0; j< passive_devices.size(); j++) {
                    if (item.physical_id.equals(passive_devices.get(j).physical_id)
                            && !deviceCache.isIgnored(item.physical_id)
                            && (!currentOnly || item.physical_id.equals(getCurrentDevice().physical_id))) {
                        dialogShown = true;
                        showSwitchDialog(item);
                        break;
                    }
                }

                if (dialogShown)
                    break;
            } else {
                // A plain device matches an entry with its own id. This branch has no break, so
                // the loop goes on through the remaining entries.
                if (item.physical_id.equals(deviceItem.physical_id)
                        && !deviceCache.isIgnored(item.physical_id)) {
                    showSwitchDialog(item);
                }
            }
        }
    }

    /**
     * Handles message 524288, whose obj is the status currently shown. Blocked states ask for a
     * device-info refresh, no network opens the system Wi-Fi settings, and any other state
     * refreshes when the camera is off or starts play when it is on.
     */
    private void handleStatusAction(PlayStatusCodes.PlayStatus status) {
        switch (status) {
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            default:
                if (!getCurrentDevice().isDeviceon()) {
                    updateStatus(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                } else {
                    updateStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                }
                break;
        }
    }

    /**
     * The device is stored as a Serializable argument, so it survives recreation of the fragment.
     */
    public static LiveCruiseFragment newInstance(DeviceItem item) {

        LiveCruiseFragment result = new LiveCruiseFragment();

        Bundle bd = new Bundle();
        bd.putSerializable("device_item", item);
        result.setArguments(bd);

        // Type 37 devices begin loading PageCache for their id here; the -4 favourite action
        // refuses to save until PageCache reports it is loaded.
        if (item.type() == 37) {
            PageCache.load(item.physical_id, null);
        }

        return result;
    }

    /**
     * Asks the device manager to upload version info and, when the call succeeds with a non-empty
     * list, replaces pendingDeviceList and first offers the device now on screen (currentOnly
     * true). Returns the manager's answer, or false when there is no manager.
     */
    private boolean loadDeviceList() {
        if (deviceManager != null) {
            return deviceManager.uploadDeviceVersions(deviceItem, true, new DeviceManager.ResultListCallback() {
                @Override
                public void onResult(int result, List items) {
                    if (ErrorCodes.isSuccess(result) && !CommonUtils.isListEmpty(items)) {
                        if (items.size() > 0) {
                            pendingDeviceList = items;
                            selectPendingDevice(true);
                        }
                    }
                }
            });
        }
        return false;
    }

    /**
     * Package-visible so UpgradeResultCallback can open the update screen for the device that was
     * upgraded.
     */
    final void openUpdateActivity(DeviceItem device) {
        Intent intent = new Intent(context, UpdateDeviceActivity.class);
        intent.putExtra("device_item", device);
        startActivity(intent);
    }

    /**
     * Shows the opening state first. On success the local flags are set to 1, so later checks such
     * as handleStatusAction treat the camera as on without a refetch. Play starts only when
     * isLive().
     */
    private void turnOnCamera() {
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPENING);

        if (deviceManager != null) {
            deviceManager.turnOn(getCurrentDevice(), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int result) {
                    if (ErrorCodes.isSuccess(result)) {
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isLive()) {
                            startPlay(channelIndex);
                        }
                    } else {
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtils.showShortToastRes(AppResources.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    /**
     * Shows the upgrade prompt with a cancel choice. The inline listener marks the device ignored,
     * removes its first pending entry and, while entries remain, opens the next prompt with
     * currentOnly false; the other listener starts the upgrade through
     * CruiseUpgradeConfirmListener.
     */
    private void showSwitchDialog(final DeviceItem device) {
        if (!isAlive())
            return;

        confirmDialog = DialogUtils.showForceUpgradeWithCancelDialog(context, device, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check turns a second click into a no-op once the dialog has
                        // already been cleared.
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                            confirmDialog = null;

                            deviceCache.addIgnored(device.physical_id);

                            // Only the first entry with this id is removed; the break right after
                            // remove keeps the index loop from skipping an element.
                            if (pendingDeviceList != null && pendingDeviceList.size() > 0) {
                                for (int i=0; i<pendingDeviceList.size(); i++) {
                                    DeviceItem item = (DeviceItem) pendingDeviceList.get(i);
                                    if (item.physical_id.equals(device.physical_id)) {
                                        pendingDeviceList.remove(i);
                                        break;
                                    }
                                }
                            }

                            if (!CommonUtils.isListEmpty(pendingDeviceList)) {
                                selectPendingDevice(false);
                            }
                        }
                    }
                }, new CruiseUpgradeConfirmListener(LiveCruiseFragment.this, device));
    }

    /**
     * Forced upgrade prompt with a single listener. It is skipped while another confirm dialog is
     * showing, so prompts do not stack. Success closes the dialog and opens the update screen;
     * failure keeps the dialog and toasts the error text.
     */
    private void showUpgradeDialog(final DeviceItem device) {
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = DialogUtils.showForceUpgradeDialog(context, device, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceManager.getInstance().startUpgrade(device, new MomentCallbacks.ResultListener() {
                        @Override
                        public void onResult(int result) {
                            if (ErrorCodes.isSuccess(result)) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                Intent intent = new Intent(context, UpdateDeviceActivity.class);
                                intent.putExtra("device_item", device);
                                startActivity(intent);
                            } else {
                                AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The 5 s status polling starts before the permission check, so polling runs even when canPlay
     * refuses play. The stream is chosen from what the player reports. Example: a type 1 device
     * reporting 1 is started on 0, while a full-screen device of another type reporting 1 stays on
     * 1.
     */
    private void startPlay(int channel) {
        startStatusTimer();

        if (!canPlay())
            return;

        cameraPlayView.onChannelChanged(channel);
        switchChannel(channel);
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            int mediaType = player.getMediaType();
            Logger.logDebugMessage("---------startPlay-----mediaType:"+mediaType);
            Logger.logDebugMessage("---------startPlay----device type:"+deviceItem.type());

            // With -1 reported, the device type decides: type 1 gets 0, type 30 gets 2, extend bit
            // 24 gets 2, and any other type gets 1 or 0 by full-screen support.
            if (mediaType == -1) {
                if (deviceItem.type() == 1) {
                    player.startLive(0);
                } else if (deviceItem.type() == 30) {
                    player.startLive(2);
                } else if (deviceItem.type() != 1) {
                    DeviceItem item = getCurrentDevice();

                    // Extend bit 24 is read from deviceItem, not from the current member, and
                    // returns after starting stream 2.
                    if (deviceItem.isExtendValid(24,false)) {
                        Logger.logDebug();
                        player.startLive(2);
                        return;
                    }
                    if (item.isSupportFullScreenPlay()) {
                        player.startLive(1);
                    } else {
                        player.startLive(0);
                    }
                }
            } else if (mediaType == 0) {
                if (getCurrentDevice().isSupportFullScreenPlay()) {
                    player.startLive(1);
                } else {
                    player.startLive(mediaType);
                }
            } else if (mediaType == 1) {
                if (getCurrentDevice().isSupportFullScreenPlay() && deviceItem.type() != 1) {
                    player.startLive(mediaType);
                } else {
                    player.startLive(0);
                }
            } else {
                player.startLive(mediaType);
            }
        }
    }

    /**
     * parseDeviceInfo calls this before posting each failure status; without a player it does
     * nothing.
     */
    private void stopDevicePlayer() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.stopPlay();
        }
    }

    /**
     * Runs after an upgrade event: while prompts remain it opens the next one; otherwise it
     * rebuilds the player for the current play type and channel and posts the given status.
     */
    private void refreshPendingDevices(final PlayStatusCodes.PlayStatus status) {
        if (!CommonUtils.isListEmpty(pendingDeviceList)) {
            selectPendingDevice(false);
        } else {
            resetPlayer(getPlayType(), channelIndex);
            updateStatus(status);
        }
    }

    /**
     * The time overlay is updated only when the second changes, only when BrandConfig reports the
     * extended brand, and only while the player is on stream 2, the stream that message 4 toggles
     * to.
     */
    @Override
    public void OnAbsoluteTime(int time) {
        super.OnAbsoluteTime(time);
        if (time != lastAbsoluteTime) {
            lastAbsoluteTime = time;
            if (cameraPlayView != null && BrandConfig.isExtendedBrand()) {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null && player.getMediaType() == 2) {
                    cameraPlayView.setAbsoluteTime(time);
                }
            }
        }
    }

    /**
     * No device, or an owned one, always plays. For a shared device the NVR itself is checked,
     * otherwise the current channel or member; a refusal also posts PERMISSION_LIMITED through
     * checkPlayPermission.
     */
    public boolean canPlay() {
        if (deviceItem == null || deviceItem.isOwned())
            return true;
        return (deviceItem.isNvr() ? checkPlayPermission(deviceItem) : checkPlayPermission(getCurrentDevice())) != 0;
    }

    /**
     * Returns 1 for an owned device or one granted "rb", else 0, posting PERMISSION_LIMITED as a
     * side effect before returning.
     */
    public int checkPlayPermission(DeviceItem item) {
        if (item.isOwned() || item.hasPermission("rb")) {
            return 1;
        }

        updateStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
        return 0;
    }

    /**
     * The check runs on the calling thread while the dismiss is posted to the UI thread; setting
     * null afterwards lets showProgressDialog create a fresh dialog next time.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
        }
    }

    /**
     * Called with false for play event code 8 and true for code 9.
     */
    public void updateActionBarImage(boolean isOn) {
        if (actionBarView != null) {
            actionBarView.setItemsImageRes(isOn);
        }
    }

    /**
     * Asks the device for its alarm switch state; the answer arrives in accSetListener's
     * alarm_switch branch. createPlayer calls this right after making the engine.
     */
    public void requestAlarmSwitch() {
        if (BrandConfig.isExtendedBrand()) {
            JSONObject jct = new JSONObject();
            try {
                jct.put("get_type", "alarm_switch");
                if (accSetEngine != null) {
                    accSetEngine.getCommonConfig(jct.toString());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches version reports for all devices and looks only at the entry whose id equals the
     * current device's. A forced upgrade gets showUpgradeDialog and any other entry
     * showSwitchDialog; an offline match ends the scan with no prompt. onCreateContentView calls
     * this while the view is built.
     */
    public void loadUpgradeList() {
        final DeviceItem device = getCurrentDevice();

        if (device == null) {
            return;
        }

        DeviceManager.getInstance().reportAllVersions(new DeviceManager.ResultListCallback() {
            @Override
            public void onResult(int result, List items) {
                Log.e("aaa","调试升级===========  ");
                if (ErrorCodes.isSuccess(result) && !CommonUtils.isListEmpty(items)) {

                    for (int i = 0; i < items.size(); i++) {
                        DeviceItem item = (DeviceItem) items.get(i);
                        // contentEquals compares text, so the match does not depend on the two ids
                        // being the same String object.
                        if (device.physical_id.contentEquals(item.physical_id)) {
                            if (!item.isOnline()) {
                                Log.e("aaa","返回升级===========  ");
                                return;
                            }

                            if (item.isForceUpgrade()) {
                                showUpgradeDialog(item);
                                Log.e("aaa","强制升级===========  "+item.device_name);
                            } else {
                                Log.e("aaa","普通升级===========  "+item.device_name);
                                showSwitchDialog(item);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Each frame's id is passed on as the record seconds shown by the play view.
     */
    @Override
    public void onVideoFrame(byte[] streamY, byte[] streamU, byte[] streamV, int frameId) {
        super.onVideoFrame(streamY, streamU, streamV, frameId);
        if (cameraPlayView != null) {
            cameraPlayView.setRecordSeconds(frameId);
        }
    }

    /**
     * The dispatcher is released before the base class releases the player.
     */
    @Override
    public void release() {
        statusPresenter.release();
        super.release();
    }

    /**
     * False between onPause and onResume. queryDeviceStatus checks it, so the timer keeps firing
     * in the background but sends nothing.
     */
    boolean resumed = true;

    /**
     * Sends op_type 4 with the device id. It runs on the Timer's own thread when started by
     * startStatusTimer, not on the UI thread.
     */
    public void queryDeviceStatus() {
        if (resumed) {
            JSONObject jct = new JSONObject();
            try {
                jct.put("op_type", 4);
                jct.put("physical_id", deviceItem.physical_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.logDebugTagged("aaa", "查询开始   "+jct.toString());

            if (accSetEngine!=null){
                accSetEngine.getCommonConfig(jct.toString());
            }
        }
    }



    /**
     * Hook for subclasses, called from initData after the dispatcher is built and before the
     * channel grid is set up.
     */
    protected void onExtraInit(Bundle state) {

    }

    /**
     * Hook for subclasses, called from onDestroy after the sensor release and before the engine is
     * destroyed.
     */
    protected void onExtraDestroy() {

    }

    /**
     * Flag and state pairs from the player go only to the dispatcher, and only while the fragment
     * is alive.
     */
    @Override
    public void onPlayInfo(int flag, int state) {
        if (isAlive()) {
            if (statusPresenter != null) {
                statusPresenter.onFlagState(flag, state);
            }
        }
    }

    /**
     * Reads auto_cruise from the first data entry of the server's reply: 0 shows cruise off, any
     * other value shows it on. Any parse failure, including a reply without data, is swallowed and
     * changes nothing. onResume calls this for type 37 devices.
     */
    public void refreshAutoCruiseMode() {
        Log.e("aaa","===================  refrestAutoMode");
        DeviceApi.getDeviceListByIds(deviceItem.physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int statusCode,JSONObject result) {
                try {
                    JSONArray dataArray = result.getJSONArray("data");
                    JSONObject obj = dataArray.getJSONObject(0);
                    int cruise = obj.getInt("auto_cruise");
                    Log.e("bbb","获取的状态A    "+cruise);
                    if (cruise==0){
                        cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_OFF);
                    }else {
                        cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_ON);
                    }
                }catch (Exception e){

                }
            }
        });

        // This second lookup only logs the cached auto_cruise value and does not update any view.
        DeviceManager.getInstance().getDeviceAsync(deviceItem.physical_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDevice(DeviceItem device) {
                int mode = device.auto_cruise;
                Log.e("aaa","请求的参数A   "+mode);
                Log.e("aaa","auto_cruise  "+mode);

            }
        });
    }


    /**
     * Handles both player results and engine replies forwarded by accSetListener. The dispatcher
     * sees every event first; then code 2 with success posts STOP_PLAYING and code 16 with success
     * posts DO_PLAYING.
     */
    @Override
    public void onPlayEvent(int code, boolean success, String extra) {

        Logger.logError("code = " + code + " -- ok = " + success + " -- content = " + extra);

        if (isAlive()) {
            if (statusPresenter != null) {
                statusPresenter.onResult(code, success, extra);
            }
            switch (code) {
                case 2:
                    if (success) {
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_STOP_PLAYING);
                    }
                    break;
                case 16:
                    if (success) {//start successfully
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
                    }
                    break;
                case 1:
                case 33:
                    // Codes 1 and 33 act only on failure: extra equal to "Device is offline" in
                    // any letter case posts OFFLINE, and anything else, including empty text,
                    // posts CONNECTED_TIME_OUT.
                    if (!success){
                        if (!TextUtils.isEmpty(extra) && extra.equalsIgnoreCase("Device is offline")) {
                            updateStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
                        } else {
                            updateStatus(PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                        }
                    }
                    break;
                case 8:
                    Log.e("aaa","指令关闭 ##");
                    updateActionBarImage(false);
                    break;
                case 9:
                    Log.e("aaa","指令打开 ##");

                    updateActionBarImage(true);
                    break;
            }
        }
    }

    /**
     * Central handler for UI item ids; the dispatcher sees each id before the switch.
     * onMessageCode calls this with a null msg, so the cases that read msg (4096, 524288 and -8)
     * need a caller that passes a real Message.
     */
    @Override
    public void onMessageEvent(int id, Message msg) {
        Logger.logDebugMessage("111111111111111111113>"+id);
        if (statusPresenter != null) {
            statusPresenter.onItem(id, msg);
        }

        switch (id) {
            case 2:
                togglePause();
                break;
            case 4096:
                // On 9:16 devices the activity's action bar is shown only when msg.what is 0.
                if (is9vs16Device()) {
                    ((BaseDeviceActivity) getActivity()).setActionBarVisible(msg.what == 0);
                }
                break;
            case 67108864:
                toggleOrientationLock();
                break;
            case 524288:
                handleStatusAction((PlayStatusCodes.PlayStatus) msg.obj);
                break;
            case 32:
                turnOnCamera();
                break;
            // Type 30 opens alarm playback on the current channel. Otherwise local record playback
            // (play type 2) is used when allowed and the type is neither 1 nor 2, else cloud
            // playback (1) when allowed.
            case 1048576:
                if (deviceItem.type() == 30) {
                    AlarmNavigator.startAlarmPlayback(context, deviceItem, channelIndex);
                } else if (canPlaybackRecord() && deviceItem.type() != 1 && deviceItem.type() != 2) {
                    ((CameraPlayActivity) getActivity()).switchPlayType(2);
                } else if (canUseCloudRecord()) {
                    ((CameraPlayActivity) getActivity()).switchPlayType(1);
                }
                break;
            // Toggles between stream 2 and the normal stream. Sbell players act through their sub
            // player. Example: a full-screen device of type 5 on stream 2 moves to 1 and hides the
            // time overlay, then back to 2 on the next tap; a type 1 device moves to 0 instead.
            case 4: {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player instanceof SbellPlayer) {
                    player = ((SbellPlayer) player).getSubPlayer();
                }

                if (player != null){
                    // With extend bit 24 the same toggle runs and posts CHANGE_STREAM before
                    // returning.
                    if (deviceItem.isExtendValid(24,false)) {

                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {
                            if (cameraPlayView != null) {
                                cameraPlayView.hideAbsoluteTime();
                            }
                            if(deviceItem.type() == 1) {
                                player.changeStreamType(0);
                            } else if (deviceItem.type() != 1) {
                                DeviceItem item = getCurrentDevice();
                                if (item.isSupportFullScreenPlay()) {
                                    player.changeStreamType(1);
                                } else {
                                    player.changeStreamType(0);
                                }
                            }
                        }
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_CHANGE_STREAM);
                        return;


                    }
                    if (player.getMediaType() != 2) {
                        player.changeStreamType(2);
                    } else {
                        if (cameraPlayView != null) {
                            cameraPlayView.hideAbsoluteTime();
                        }
                        if (deviceItem.type() == 1) {
                            player.changeStreamType(0);
                        } else if (deviceItem.type() != 1) {
                            DeviceItem item = getCurrentDevice();
                            if (item.isSupportFullScreenPlay()) {
                                player.changeStreamType(1);
                            } else {
                                player.changeStreamType(0);
                            }
                        }
                    }
                    updateStatus(PlayStatusCodes.PlayStatus.STATUS_CHANGE_STREAM);
                }
                break;
            }
            case 8:
                // Rotation is toggled only when the base class has an orientation listener.
                if (orientationListener != null) {
                    orientationListener.toggleOrientation();
                }
                break;
            // Opens the share screen for this device's physical id.
            case 1: {
                Intent intent = new Intent(context, ShareDeviceActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
                break;
            }

            // 巡航
            case -3: {
                // Flips privacy: device_on 1 sends 0 to setDeviceSchedule, and any other value
                // sends 1. onTemp is read before the call, so the result sets the value that was
                // sent even if device_on changes meanwhile. On success, 1 restarts play and clears
                // the privacy views, 0 stops the player and shows camera off; failure only closes
                // the progress dialog.
                if (!deviceItem.isOnline()){
                    Toast.makeText(getContext(),AppResources.string.device_is_offline,Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressDialog();
                int onTemp = deviceItem.device_on;
                int on = (onTemp == 1 ? 0 : 1);
                Log.e("aaa","AAA   "+onTemp);

                DeviceApi.setDeviceSchedule(deviceItem, on, 0, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        dismissProgress();

                        if (ErrorCodes.isSuccess(result)) {
                            deviceItem.device_on = (onTemp == 1 ? 0 : 1);
                            Log.e("aaa","修改成功   "+deviceItem.device_on);

                            if (deviceItem.device_on == 1) {
                                startPlay(channelIndex);
                                cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                                cameraPlayView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                                statusView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPENING);
                            } else {
                                stopDevicePlayer();
                                cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                                cameraPlayView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                                statusView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF);
                            }
                        }
                    }
                });
            }
            break;
            // Auto cruise toggle: any non-zero auto_cruise sends 0 and zero sends 1. The local
            // flag and the cruise view change only on success, and EventMessage 8 is then posted
            // with the updated device.
            case -1:
                {
                if (!deviceItem.isOnline()){
                    Toast.makeText(getContext(),AppResources.string.device_is_offline,Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressDialog();

                int on = (deviceItem.auto_cruise != 0 ? 0 : 1);
                Log.e("bbb","设置的参数A   "+on);

                DeviceApi.setAutoCruise(deviceItem.physical_id, on, -1, -1,new HttpRequestManager.OnHttpResultListener() {
                   @Override
                   public void onHttpResult(int statusCode,JSONObject result) {
                       dismissProgress();
                       if (ErrorCodes.isSuccess(statusCode)) {
                           if (on==0){
                               cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_OFF);
                           }else {
                               cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_ON);
                           }
                               deviceItem.auto_cruise = on;
                           NavigationHelper.openPlayer(new EventMessage(8,deviceItem));
                       }

                   }
               });
            }
            break;

            // For the values 0 and 1, (currentTrace + 1) % 2 equals trace: 0 sends 1, 1 sends 0. The local
            // value and the broadcast change only on success.
            case -2: {
                if (!deviceItem.isOnline()){
                    Toast.makeText(getContext(),AppResources.string.device_is_offline,Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressDialog();
                DeviceItem motionitem = deviceItem;
                int currentTrace = motionitem.motion_trace;
                // trace is captured before the request, so the callback sets the view and local
                // value to the value that was sent.
                int trace = currentTrace==0?1:0;
                DeviceApi.setMotionTrace(motionitem.physical_id, (currentTrace + 1) % 2,
                        new HttpRequestManager.OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int statusCode, JSONObject result) {
                                dismissProgress();
                                if (ErrorCodes.isSuccess(statusCode)) {
                                    if (trace==0){
                                        cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_TRACE_OFF);
                                    }else {
                                        cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_TRACE_ON);
                                    }
                                    deviceItem.motion_trace = trace;
                                    NavigationHelper.openPlayer(new EventMessage(8,deviceItem));
                                    if (trace==1) {
                                        AppUtils.showShortToast("Human shape tracking is on.");
                                    }else  {
                                        AppUtils.showShortToast("Human shape tracking is off.");
                                    }
                                } else {
                                    AppUtils.showShortToast(getResources()
                                            .getString(AppResources.string.tip_failed));
                                }
                            }
                        });
                break;
            }
            // Favourite save. It needs the device online and PageCache loaded, and below that the
            // saved count decides. Example: with 6 saved presets the confirm dialog offers the
            // delete screen; with 5, saveCruisePreset runs and raises the count to 6, so the next
            // tap shows the dialog.
            case -4: {
                //收藏
                if (!deviceItem.isOnline()){
                    Toast.makeText(getContext(),AppResources.string.device_is_offline,Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!PageCache.isLoaded()){
                    Log.e("aaa","======================检查失败A  "+PageCache.status);

                    return;
                }

                if (PageCache.getCount() >= 6) {
                    Log.e("aaa","======================检查失败B  ");
                    new ConfirmTipDialog(getContext(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), CruiseDeleteActivity.class);
                            intent.putExtra("physical_id", deviceItem.physical_id);
                            intent.putExtra("should_refresh", true);
                            startActivity(intent);
                        }
                    }).show();
                } else {

                Log.e("aaa","ITEM_COURISE_D");
                // The stamp is set on each save, so the 1500 ms window counts from the last save.
                // Taps at 0, 1000 and 2000 ms give save, drop, save.
                if (lastCruiseDialogTime <=0){
                    lastCruiseDialogTime = System.currentTimeMillis();
                }else {
                    if (System.currentTimeMillis()-lastCruiseDialogTime<1500){
                        Log.e("aaa","======================检查失败C  ");

                        return;
                    }
                }
                lastCruiseDialogTime = System.currentTimeMillis();
                saveCruisePreset();

                Log.e("aaa","收藏======================  ");
                    Log.e("aaa","修改预置位   弹窗  ==");
                    // The preview is a separate capture of the current frame, and a Handler on the
                    // calling thread's looper dismisses it after 1000 ms.
                    Bitmap bitmap = captureBitmapNoThrottle(-1, -1);
                    ImageTipDialog dialog = new ImageTipDialog(getContext(), bitmap);
                    dialog.show();

                    Handler  handler = new Handler();
                    handler.postDelayed(new   Runnable(){
                        public void run(){
                            dialog.dismiss();
                        }
                    },1000);
                        }


                break;
            }
            // Opens the favourites screen for this device with no online check.
            case -5: {
                Log.e("aaa","ITEM_COURISE_E");

               Intent hearIntent = new Intent(getContext(), CruiseFavouriteActivity.class);
                hearIntent.putExtra("physical_id",deviceItem.physical_id);
                startActivity(hearIntent);
                break;
            }

            // arg1 10 or 20 only hides or shows the pet layout and sends nothing. Otherwise
            // msg.what 0 hides it and switches pet mode off on the device, and any other value
            // shows it and switches it on.
            case -8:
                if (msg.arg1 == 10 ){
                    petLayout.setVisibility(View.GONE);
                }else if (msg.arg1 == 20){
                    petLayout.setVisibility(View.VISIBLE);
                }else {
                    if (msg.what == 0) {
                        petLayout.setVisibility(View.GONE);
                        setPetSwitch(0);
                    } else {
                        petLayout.setVisibility(View.VISIBLE);
                        setPetSwitch(1);
                    }
                }
                break;
            // The alarm toggle has no online check; it depends only on its own 1000 ms throttle.
            case -7:
                toggleAlarmSwitch();
                break;
            // Reset needs the device online. The toast shows at once, before any reply from the
            // device.
            case -6:
                if (!deviceItem.isOnline()){
                    Toast.makeText(getContext(),AppResources.string.device_is_offline,Toast.LENGTH_SHORT).show();
                    return;
                }
                resetPtzPosition();
                Toast.makeText(getContext(),AppResources.string.txt_dialog_cruise_reset,Toast.LENGTH_SHORT).show();

                break;
        }
    }

    /**
     * The first query runs after 1 s, then every 5 s until cancelTimers. Because the task field
     * stays set, later calls do not add another task; once the timer is null nothing is scheduled.
     */
    public void startStatusTimer() {
        if (cruiseTimerTask == null && timer != null) {
            cruiseTimerTask = new TimerTask() {
                @Override
                public void run() {
                    queryDeviceStatus();
                }
            };
            timer.schedule(cruiseTimerTask, 1000, 5000);
        }
    }


    /**
     * Starting at -1 lets the first toggle pass the 1000 ms check.
     */
    long lastAlarmToggleTime = -1;
    /**
     * Confirmed alarm state, written only from replies in accSetListener.
     */
    int alarmSwitchState = 0;
    /**
     * Value last sent by toggleAlarmSwitch; it becomes alarmSwitchState when an ok result arrives.
     */
    int pendingAlarmSwitch = 0;
    /**
     * Throttled to one send per 1000 ms, and extra taps are dropped, not queued. It sends the
     * opposite of the confirmed state as "1" or "0". Example: state 1, a tap at 0 ms sends "0", a
     * tap at 600 ms is ignored, and a tap at 1200 ms sends "0" again if no reply has changed the
     * state.
     */
    public void toggleAlarmSwitch() {
        long now = System.currentTimeMillis();

        if ((now - lastAlarmToggleTime) >= 1000) {
            lastAlarmToggleTime = now;

            JSONObject jct = new JSONObject();

            try {
                jct.put("msg_type", "alarm_switch");

                if (alarmSwitchState != 1) {
                    jct.put("switch", "1");
                    pendingAlarmSwitch = 1;
                } else {
                    jct.put("switch", "0");
                    pendingAlarmSwitch = 0;
                }
            } catch (Exception e) {
            }

            if (accSetEngine != null) {
                accSetEngine.setCommonConfig(jct.toString());
            }
        }
    }

    /**
     * Type 8 gets an SbellPlayer with the bound device, type 3 a DbellPlayer, and 65535 a plain
     * player on the current device; other types get a player for deviceItem. It also makes a new
     * DeviceAccSetEngine wired to accSetListener and asks for the alarm state, so every command
     * method depends on this having run.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle state) {
        DevicePlayer player;
        switch (deviceItem.type()) {
            case 8:
                DeviceItem device = deviceItem;
                player = new SbellPlayer(device, device.getBindDevice());
                break;
            case 3:
                player = new DbellPlayer(deviceItem);
                break;
            case 65535:
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            case 1:
            case 2:
                // Saved state wins over arguments. state.getInt returns 0 when the key is missing,
                // while the arguments path keeps the current channelIndex as its default.
                if (state != null) channelIndex = state.getInt("dev_channel");
                else if (getArguments() != null) channelIndex = getArguments().getInt("dev_channel", channelIndex);
                // For types 1 and 2, a known child device for the channel is played on channel 0;
                // otherwise the parent plays the channel itself.
                DeviceItem childDevice = getNvrChildDevice(channelIndex);
                if (childDevice != null) player = new DevicePlayer(childDevice, 0, 0);
                else player = new DevicePlayer(deviceItem, 0, channelIndex);
                break;
            case 30:
                if (state != null) channelIndex = state.getInt("dev_channel");
                else if (getArguments() != null) channelIndex = getArguments().getInt("dev_channel", channelIndex);
                player = new DevicePlayer(deviceItem, 0, channelIndex);
                break;
            default:
                player = new DevicePlayer(deviceItem, 0, 0);
                break;
        }

        // Commands sent before this line skip their send through the null checks on accSetEngine.
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetEngine.setResultCallback(accSetListener);

        requestAlarmSwitch();

        if (statusPresenter != null) {
            statusPresenter.onPlayerAttached(player);
        }

        return player;
    }

    /**
     * Sends ptz_reset_position; the reply, if any, takes the normal route through accSetListener.
     */
    public void resetPtzPosition() {
        JSONObject jct = new JSONObject();
        try {
            jct.put("msg_type", "ptz_reset_position");
            if (accSetEngine != null) {
                accSetEngine.setCommonConfig(jct.toString());
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Zero until the first favourite save, which the -4 handler treats as no earlier save.
     */
    long lastCruiseDialogTime;

    /**
     * Sends preset_add with an empty name once a frame can be captured.
     */
    public void saveCruisePreset(){
        // The count rises before the capture, so it grows even when captureBitmap returns null and
        // no command is sent.
        PageCache.increment();
        Bitmap bitmap = captureBitmap(-1, -1);
        if (bitmap != null) {

            Log.e("aaa","图片大小   "+bitmap.getWidth()+"   "+bitmap.getHeight());
            JSONObject jct = new JSONObject();
            try {
                jct.put("msg_type", "preset_add");
                jct.put("preset_name", "");
                Log.e("aaa","设置预置位   "+jct.toString());
                if (accSetEngine != null) {
                    accSetEngine.setCommonConfig(jct.toString());
                }
            } catch (JSONException e) {
            }
        }
    }






    /**
     * -1 means no pet button is selected; 1, 2 and 3 stand for buttons A, B and C and are sent as
     * the pet mode.
     */
    int selectedPet = -1;
    /**
     * Starting at -1 lets the first pet tap pass the 1000 ms check.
     */
    long lastClickTime = -1;


    /**
     * Stores the mode in petModeState before sending, so a later mode result copies this value
     * into pendingPetMode. Only the extended brand sends anything, and the mode goes out as a
     * string.
     */
    public void setPetMode(int mode){
        if (!BrandConfig.isExtendedBrand())
            return;
        petModeState = mode;
        JSONObject jct = new JSONObject();
        try {
            jct.put("msg_type", "tease_pet_mode");
            jct.put("tease_mode", ""+petModeState);
            if (accSetEngine != null) {
                accSetEngine.setCommonConfig(jct.toString());
            }
            Log.e("aaa","setPetMode:  "+jct.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Starting at -1 lets the first switch pass the 1000 ms check.
     */
    long lastPetSwitchTime = -1;

    int pendingPetMode = 0;

    /**
     * Written before the throttle check, so even a dropped call changes the value that the next
     * switch result commits.
     */
    int pendingPetSwitch = 0;

    int petSwitchState = 0;
    int petModeState = 0;

    /**
     * Throttled to one send per 1000 ms. onDestroy calls this with 0, and that send is dropped
     * when another pet switch was sent less than a second earlier.
     */
    public void setPetSwitch(int state){
        if (!BrandConfig.isExtendedBrand())
            return;
        pendingPetSwitch = state;
        long now = System.currentTimeMillis();
        if ((now - lastPetSwitchTime) >= 1000) {
            lastPetSwitchTime = now;

            JSONObject jct = new JSONObject();

            try {
                jct.put("msg_type", "tease_pet_switch");

                if (pendingPetSwitch != 1) {
                    jct.put("switch", "0");
                } else {
                    jct.put("switch", "1");
                }
                Log.e("aaa","setPetStatus:  "+jct.toString());
            } catch (Exception e) {
            }

            if (accSetEngine != null) {
                accSetEngine.setCommonConfig(jct.toString());
            }
        }
    }

    private View petViewA;
    private View petViewB;
    private View petViewC;

    /**
     * Shared by the three pet buttons; a tap within 1000 ms of the last accepted tap is dropped.
     * Tapping the selected button clears the selection and sends mode 0, while tapping another
     * selects it, sends its mode and highlights only that button. Example: A sends 1, and A again
     * a second later sends 0 with selectedPet back at -1.
     */
    View.OnClickListener petClickListener = view -> {

        long current = System.currentTimeMillis();
        if ((current - lastClickTime)<1000){

            Log.e("aaa","点击太快");
            return;
        }
        lastClickTime = current;
        if (view.getId() == AppResources.id.mIvPetA){

            if (selectedPet==1){
                selectedPet = -1;
                Log.e("aaa","-------- 1");

                setPetMode(0);
                petViewA.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
            }else {
                Log.e("aaa","-------- 2");

                selectedPet = 1;
                setPetMode(1);
                petViewA.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_cruise_on);
                petViewB.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
                petViewC.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
            }

        }else if (view.getId() == AppResources.id.mIvPetB){

            if (selectedPet==2){
                selectedPet = -1;
                Log.e("aaa","-------- 3");
                setPetMode(0);

                petViewB.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
            }else {
                Log.e("aaa","-------- 4");
                selectedPet = 2;
                setPetMode(2);

                petViewA.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
                petViewB.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_cruise_on);
                petViewC.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
            }
        }else if (view.getId() == AppResources.id.mIvPetC){

            if (selectedPet==3){
                selectedPet = -1;
                Log.e("aaa","-------- 5");
                setPetMode(0);

                petViewC.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
            }else {
                Log.e("aaa","-------- 6");
                selectedPet = 3;
                setPetMode(3);

                petViewA.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
                petViewB.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_new_media);
                petViewC.setBackgroundResource(AppResources.drawable.shape_imagview_round_bg_cruise_on);
            }
        }
    };

    /**
     * Builds the dispatcher from the views found in initViews; the play and calling views are
     * added only when found. Multi-channel devices then get the channel grid, INITIAL is posted,
     * and the extended brand wires the pet buttons.
     */
    @Override
    protected void initData(Bundle state) {
        deviceCache = DevUpgradeIgnoreStore.getInstance();

        statusPresenter = new PlayerEventDispatcher();

        statusPresenter.addListener(freeCloudExpiringView);
        statusPresenter.addListener(actionBarView);
        statusPresenter.addListener(statusView);
        statusPresenter.addListener(cruiseView);

        statusPresenter.addListener(landMediaView);
        if (cameraPlayView != null) {
            statusPresenter.addListener(cameraPlayView);
        }
        if (callingView != null) {
            statusPresenter.addListener(callingView);
        }
        // Hands the dispatcher this fragment as both host and callback, plus the player that
        // exists at this point.
        statusPresenter.onPlayerEvent(this, (DevicePlayer) getPlayer(), this);

        onExtraInit(state);

        if (isMultiChannelDevice()) {
            cameraAdapter = new MultiCameraAdapter(getActivity(), deviceItem);
            cameraAdapter.setItemClickListener(new MultiCameraAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Only a different channel triggers a switch; tapping the current one does
                    // nothing.
                    if (channelIndex != position) {
                        channelIndex = position;

                        FragmentActivity activity = getActivity();
                        if (activity instanceof CameraPlayActivity) {
                            ((CameraPlayActivity) activity).selectChannel(position);
                        }

                        // For type 30, the chosen accessory's battery is copied onto deviceItem.
                        // Accessory capability bit 1 ORs fixed flags into the extend and supply
                        // masks; without it, extend bits 11 and 16 and supply bit 7 are flipped
                        // when isExtendValid reports them.
                        if (deviceItem.type() == 30) {
                            if (deviceItem.passive_device != null && channelIndex < deviceItem.passive_device.size()) {
                                AccessItem item = deviceItem.passive_device.get(channelIndex);
                                if (item != null) {
                                    deviceItem.battery_level = item.battery_level;
                                    if ((item.device_capacity & 1) != 0) {
                                        deviceItem.device_extend_capacity |= 0x10800L;
                                        deviceItem.device_supply_capacity |= 0x80L;
                                    } else {
                                        if (deviceItem.isExtendValid(11, false)) {
                                            deviceItem.device_extend_capacity = CommonUtils.flipBit(deviceItem.device_extend_capacity, 11, 64);
                                        }
                                        if (deviceItem.isExtendValid(16, false)) {
                                            deviceItem.device_extend_capacity = CommonUtils.flipBit(deviceItem.device_extend_capacity, 16, 64);
                                        }
                                        if (deviceItem.isExtendValid(7, true)) {
                                            deviceItem.device_supply_capacity = CommonUtils.flipBit(deviceItem.device_supply_capacity, 7, 64);
                                        }
                                    }
                                }
                            }
                        }

                        // Groups and NVRs refetch device info first, others start play at once.
                        // The grid closes, and EventMessage 401 is posted with the new position.
                        updateStatus(deviceItem.isGroup() || deviceItem.isNvr() ? PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO : PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                        cruiseListContainer.setVisibility(View.GONE);
                        NavigationHelper.openPlayer(new EventMessage(401, position));
                    }
                }
            });

            presetList.setAdapter(cameraAdapter);
            // Two-column grid of channels.
            RecyclerView.LayoutManager manager = new GridLayoutManager(getContext(), 2);
            presetList.setLayoutManager(manager);
            presetList.setItemAnimator(new DefaultItemAnimator());

            cruiseListContainer.setVisibility(View.GONE);
            // One listener object handles both visibility changes and background clicks of the
            // overlay.
            LayoutVisibilityListener visibilityListener = new LayoutVisibilityListener();
            cruiseListContainer.setVisibilityListener(visibilityListener);
            cruiseListContainer.setOnClickListener(visibilityListener);

            ((CameraPlayActivity) getActivity()).selectChannel(channelIndex);
        } else {
            if (cruiseListContainer != null) {
                cruiseListContainer.setVisibility(View.GONE);
            }
        }

        // Posted after the listeners are registered, so every view receives the first status.
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);

        // Outside the extended brand the pet views stay null; setPetMode and setPetSwitch also
        // return early there.
        if (BrandConfig.isExtendedBrand()){
            petViewA = findView(AppResources.id.mIvPetA);
            petViewB = findView(AppResources.id.mIvPetB);
            petViewC = findView(AppResources.id.mIvPetC);


            findView(AppResources.id.mIvPetA).setOnClickListener(petClickListener);
            findView(AppResources.id.mIvPetB).setOnClickListener(petClickListener);
            findView(AppResources.id.mIvPetC).setOnClickListener(petClickListener);
        }

    }

    /**
     * Skips when a dialog is already showing. The dialog is created on the UI thread and set
     * non-cancelable, so the back key does not close it and dismissProgress must.
     */
    public void showProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing())
            return;

        runOnUi(new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogUtils.showDefaultLoadingDialog(context);
                progressDialog.setCancelable(false);
            }
        });
    }

    /**
     * Each call flips the channel grid between shown and hidden.
     */
    @Override
    public void onDeviceReady() {
        if (cruiseListContainer != null) {
            cruiseListContainer.setVisibility(cruiseListContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Rotation hides the channel grid and carries the talk state across: entering landscape copies
     * it from the portrait cruise view, and entering portrait copies it back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        statusPresenter.onConfigChanged(newConfig);

        if (isMultiChannelDevice()) {
            cruiseListContainer.setVisibility(View.GONE);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landMediaView.setTalking(cruiseView.getTalking());
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            cruiseView.setTalking(landMediaView.getTalking());
        }
    }

    /**
     * Pet mode off is sent first, while accSetEngine still exists, since it is destroyed further
     * down.
     */
    @Override
    public void onDestroy() {
        setPetSwitch(0);

        statusPresenter.clearListeners();

        // Timers stop before the engine is destroyed, so the timer thread no longer queries it.
        cancelTimers();

        if (playView instanceof YuvPlayView) {
            ((YuvPlayView) playView).releaseSensor();
        }
        onExtraDestroy();

        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }

        super.onDestroy();
    }



    /**
     * resumed false stops the timer's queries. PAUSE_PLAYING stops the player unless
     * shouldIgnoreStatus drops it for an offline, off or limited device.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
    }

    /**
     * The first resume always refreshes, because resumePending starts false.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Later resumes restart play directly, unless the device is offline.
        if (resumePending && !isDeviceOffline()) {
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
        }
        // Refetches the current device: parseDeviceInfo updates the flags, then motion_trace,
        // device_on and device_online from the first entry set the cruise and privacy views.
        DeviceApi.getDeviceListByIds(getCurrentDevice().physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int statusCode,JSONObject result) {
                parseDeviceInfo( statusCode,result);
                try {
                    // get(0) throws on a missing or empty data array, and the catch then leaves
                    // the views unchanged.
                    JSONArray dataArray = result.getJSONArray("data");
                    JSONObject obj = (JSONObject) dataArray.get(0);
                    int cruise= obj.getInt("motion_trace");
                    int on= obj.getInt("device_on");
                    int onlin= obj.getInt("device_online");

                    Log.e("aaa","device_on  "+on);

                    Message msg = new Message();
                    msg.what = cruise;
                    if (cruise==0){
                        cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_TRACE_OFF);
                    }else {
                        cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_TRACE_ON);

                    }

                    // device_on is stored before the views change, so the -3 toggle flips from the
                    // fetched value.
                    deviceItem.device_on = on;
                    if (on==1){
                        cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                        cameraPlayView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);

                    }else {
                        cruiseView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                        cameraPlayView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);

                        statusView.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF);
                    }

                    deviceItem.device_online = onlin;

                }catch (Exception e){

                }
            }
        });
        // Type 37 devices also refresh their auto cruise state on each resume.
        if (deviceItem.type() == 37) {
            refreshAutoCruiseMode();
        }
    }


    /**
     * The dispatcher gets the current configuration at each start, not only on rotation.
     */
    @Override
    public void onStart() {
        super.onStart();
        statusPresenter.onConfigChanged(getResources().getConfiguration());
    }

    /**
     * Sends channel operation 3 for the current channel each time the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (accSetEngine != null) {
            accSetEngine.sendChannelOperation(3, channelIndex);
        }
    }

    /**
     * Looks up the views that initData registers; on 9:16 devices the cruise panel gets the
     * reversed gradient background.
     */
    @Override
    protected void initViews() {

        Logger.logDebug();

        cruiseListContainer = (VisibilityListenerFrameLayout) findView(AppResources.id.fl_scroll_grid_view_multi_row);
        presetList = (RecyclerView) findView(AppResources.id.scroll_grid_view_multi_row);
        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(AppResources.id.camera_play_free_cloud_expiring_view);
        cruiseView = (CameraLiveMediaViewCruise) findView(AppResources.id.camera_media_view_port);
        landMediaView = (CameraLiveMediaView) findView(AppResources.id.camera_media_view_land);
        actionBarView = (CameraActionBarView) findView(AppResources.id.camera_action_view);
        statusView = (CameraStatusView) findView(AppResources.id.status_view);
        cameraPlayView = (CameraPlayView) findView(AppResources.id.camera_play_view);
        callingView = (CameraCallingView) findView(AppResources.id.camera_calling_view);
        petLayout = (RelativeLayout) findView(AppResources.id.mRl_Pet);
        if (is9vs16Device()) {
            cruiseView.setBackgroundResource(AppResources.drawable.gradient_reverse);
        }
    }

    /**
     * This reuses the YuvPlayView inside cameraPlayView, so initViews must have run. On 9:16 devices
     * the ratio is 9 / 16 = 0.5625, and the screen is locked to portrait with auto-rotate off.
     */
    @Override
    protected AbsPlayView createPlayView(View parent) {

        Logger.logDebug();

        YuvPlayView playView = (YuvPlayView) cameraPlayView.getPlayView();
        if (is9vs16Device()) {
            playView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
            playView.setViewRatio(0.5625f);
            setAutoRotate(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return playView;
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * Each step has its own try, so a task that was never started does not stop the timer from
     * being cancelled. Afterwards timer is null and startStatusTimer does nothing.
     */
    public void cancelTimers() {
        try {
            cruiseTimerTask.cancel();
            cruiseTimerTask = null;
        } catch (Exception e) {
        }

        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {
        }
    }

    /**
     * Routes a bare code through onMessageEvent with a null Message.
     */
    @Override
    public void onMessageCode(int code) {
        this.onMessageEvent(code, null);
    }

    /**
     * Audio goes to both media views, so whichever orientation is showing has the data.
     */
    @Override
    public void onData(byte[] data, int length) {
        super.onData(data, length);
        cruiseView.setAudioPlayData(data, length);
        landMediaView.setAudioPlayData(data, length);
    }


    /**
     * Single entry point for play status; statuses dropped by shouldIgnoreStatus stop here.
     * Failure states report a failed live-view operation (type 2, seconds since the epoch) and
     * DO_PLAYING reports ok; the dispatcher then gets the status, and some statuses run an action.
     */
    public void updateStatus(PlayStatusCodes.PlayStatus status) {
        Logger.logDebugMessage("updateStatus status:"+status);

        if (shouldIgnoreStatus(status))
            return;

        if ((status == PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF) ||
                (status == PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPEN_FAILED) ||
                (status == PlayStatusCodes.PlayStatus.STATUS_CONNECTION_BROKEN) ||
                (status == PlayStatusCodes.PlayStatus.STATUS_OFFLINE) ||
                (status == PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT)) {

            OpReporter.reportOperation(deviceItem.physical_id,
                    2,
                    System.currentTimeMillis() / 1000,
                    "failed",
                    new HttpRequestManager.OnHttpResultListener() {
                        @Override
                        public void onHttpResult(int errCode, JSONObject data) {
                            Logger.logDebugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + errCode);
                        }
                    });

        } else if (status == PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING) {
            OpReporter.reportOperation(deviceItem.physical_id,
                    2,
                    System.currentTimeMillis() / 1000,
                    "ok",
                    new HttpRequestManager.OnHttpResultListener() {
                        @Override
                        public void onHttpResult(int errCode, JSONObject data) {
                            Logger.logDebugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + errCode);

                        }
                    });
        }


        if (statusPresenter != null) {
            statusPresenter.onStatusChanged(status);
        }

        switch (status) {
            // REFRESH_DEV_INFO marks resumePending, posts START_PLAY at once, then refetches.
            // Groups and NVRs load the upgrade list and, for a new-platform current device, its
            // info; single devices fetch info when new-platform and load the upgrade list
            // otherwise.
            case STATUS_REFRESH_DEV_INFO:

                resumePending = true;

                // This nested call runs the whole START_PLAY path, including startPlay, before the
                // refetch below begins.
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);

                if (deviceItem.isGroup() || deviceItem.isNvr()) {
                    loadDeviceList();
                    DeviceItem device = getCurrentDevice();
                    if (device.isNewPlatformDevice()) {
                        DeviceApi.getDeviceListByIds(device.physical_id, new HttpRequestManager.OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int statusCode,JSONObject result) {
                                parseDeviceInfo(statusCode, result);
                            }
                        });
                    }
                    break;
                } else {
                    DeviceItem device = getCurrentDevice();
                    if (device.isNewPlatformDevice()) {
                        DeviceApi.getDeviceListByIds(device.physical_id, new HttpRequestManager.OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int statusCode,JSONObject result) {
                                parseDeviceInfo(statusCode, result);
                            }
                        });
                    } else {
                        loadDeviceList();
                    }
                }
                break;
            case STATUS_START_PLAY_H264:

                Logger.logDebugMessage("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
                break;
            case STATUS_START_PLAY_H265:

                Logger.logDebugMessage("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);

                break;
            case STATUS_START_PLAY:
                Logger.logDebugMessage("STATUS_START_PLAY -- mCurrChannel = " + channelIndex);

                startPlay(channelIndex);
                break;
            // Pause stops both the player and the stream, and only when a player exists.
            case STATUS_PAUSE_PLAYING:
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stopPlay();
                    stopStream();
                }
                break;
            // Resume goes through startPlay, whose timer start does nothing once a task exists.
            case STATUS_RESUME_PLAYING:
                startPlay(channelIndex);
                break;
        }
    }

    /**
     * The upgrade check starts while the view is built, independent of play state.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        Logger.logDebug();

        loadUpgradeList();
        return inflater.inflate(AppResources.layout.media_fragment_play_live_cruise, container, false);
    }

    /**
     * A visible channel grid consumes the back press; otherwise the base class decides.
     */
    @Override
    public boolean onBackPressed() {
        if (cruiseListContainer != null && cruiseListContainer.getVisibility() == View.VISIBLE) {
            cruiseListContainer.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * For 310 and 311, obj must be a DeviceItem; any other event number is ignored.
     */
    @Override
    protected void onEvent(EventMessage event) {
        switch (event.what) {
            // Closes the prompt and drops the device's first pending entry without marking it
            // ignored, then shows the next prompt or restarts the player with START_PLAY.
            case 311: {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }

                if (pendingDeviceList != null && pendingDeviceList.size() > 0) {
                    String physicalId = ((DeviceItem)event.obj).physical_id;

                    for (int i=0; i<pendingDeviceList.size(); i++) {
                        DeviceItem item = (DeviceItem) pendingDeviceList.get(i);
                        if (item.physical_id.equals(physicalId)) {
                            pendingDeviceList.remove(i);
                            break;
                        }
                    }
                }
                refreshPendingDevices(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                break;
            }
            // When pendingDeviceList is empty only the dialog is closed. Otherwise the entry is
            // dropped and marked ignored, the stored device gets the version and update fields
            // from obj plus supply flag 0x40000000 before saving, and the flow moves on with
            // REFRESH_DEV_INFO.
            case 310: {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }

                int pos;

                if (pendingDeviceList != null && pendingDeviceList.size() > 0) {
                    DeviceItem item, info = (DeviceItem)event.obj;
                    for (pos=0; pos<pendingDeviceList.size(); pos++) {
                        item = (DeviceItem) pendingDeviceList.get(pos);
                        if (item.physical_id.equals(info.physical_id)) {
                            pendingDeviceList.remove(pos);
                            deviceCache.addIgnored(info.physical_id);
                            break;
                        }
                    }

                    if (deviceItem.isGroup()) {
                        for (pos = 0; pos < deviceItem.devices.size(); pos++) {
                            item = deviceItem.devices.get(pos);
                            if (item.physical_id.equals(info.physical_id)) {
                                item.last_version = info.last_version;
                                item.update_url = info.update_url;
                                item.update_state = info.update_state;
                                item.silence_upgrade = info.silence_upgrade;
                                item.device_supply_capacity |= 0x40000000L;
                                if (deviceManager != null) {
                                    deviceManager.saveDevice(item, -1, null);
                                }
                                break;
                            }
                        }
                        refreshPendingDevices(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else if (deviceItem.isNvr()) {
                        if (deviceItem.physical_id.equals(info.physical_id)) {
                            deviceItem.last_version = info.last_version;
                            deviceItem.update_url = info.update_url;
                            deviceItem.update_state = info.update_state;
                            deviceItem.silence_upgrade = info.silence_upgrade;
                            deviceItem.device_supply_capacity |= 0x40000000L;
                            if (deviceManager != null) {
                                deviceManager.saveDevice(deviceItem, -1, null);
                            }
                        } else if (deviceItem.passive_device != null) {
                            for (AccessItem accessItem : deviceItem.passive_device) {
                                if (accessItem.physical_id.equals(info.physical_id)) {
                                    if (deviceManager != null) {
                                        deviceManager.getDeviceAsync(accessItem.physical_id, new DeviceManager.DeviceItemCallback() {
                                            @Override
                                            public void onDevice(DeviceItem item) {
                                                if (item != null) {
                                                    item.last_version = info.last_version;
                                                    item.update_url = info.update_url;
                                                    item.update_state = info.update_state;
                                                    item.silence_upgrade = info.silence_upgrade;
                                                    item.device_supply_capacity |= 0x40000000L;
                                                    deviceManager.saveDevice(item, -1, null);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        }
                        refreshPendingDevices(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else if (deviceManager != null) {
                        deviceManager.getDeviceAsync(deviceItem.physical_id, new DeviceManager.DeviceItemCallback() {
                            @Override
                            public void onDevice(DeviceItem item) {
                                if (item != null) {
                                    deviceItem = item;
                                    item.device_supply_capacity |= 0x40000000L;
                                    deviceManager.saveDevice(deviceItem, -1, null);
                                }
                                refreshPendingDevices(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }


    /**
     * Hides the overlay when the overlay background or the grid view itself is clicked. Visibility
     * changes flip the activity's title arrow and turn auto-rotate off while the grid is visible.
     */
    private class LayoutVisibilityListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {


        @Override
        public void onClick(View v) {
            if (v.getId() == AppResources.id.fl_scroll_grid_view_multi_row || v.getId() == AppResources.id.scroll_grid_view_multi_row){
                cruiseListContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).setTitleArrowUp(visibility == View.VISIBLE);
            if (visibility == View.VISIBLE) {
                disableAutoRotate();
            } else {
                enableAutoRotate();
            }
        }
    }
}
