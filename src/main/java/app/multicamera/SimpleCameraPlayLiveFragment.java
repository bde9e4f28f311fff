/*
 * Runs live video for one camera cell of a multi-camera screen: createPlayer picks a player by
 * device type, and the player's events, messages and errors reach a PlayerEventDispatcher and an
 * optional PlayerEventListener that is told this cell's position. Every status change goes through
 * setPlayStatus, which first asks filterStatus whether to drop it. REFRESH_DEV_INFO restarts play
 * and fetches fresh device data, and handleDeviceInfo may then stop the player and show an
 * offline, camera-off or limited status. Creating the view starts an upgrade check that can open
 * an optional or forced upgrade dialog. Those dialogs and event-bus messages 310 and 311 share the
 * dialog field, deviceList and the ignore store. Pausing stops play, resuming restarts or
 * refreshes it, and low-power devices are polled every 2.5 seconds while the fragment is resumed.
 */
package app.multicamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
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
import com.cydedex.ui.doorbell.CallingController;
import com.cydedex.ui.media.view.SimpleCameraPlayView;
import com.cydedex.ui.media.view.SimpleCameraStatusView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.DeviceManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.playback2.CameraPlayLauncher;
import app.playback2.PlayerFragment;
import app.player.listener.PlayerEventDispatcher;
import app.prefs.DecodePrefs;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import app.player.PlayStatusCodes.PlayStatus;
import app.player.PlayerCallback;
import app.play.PlayerEventListener;

/**
 * The fragment is its own player callback, call-state listener, click and double-tap listener and
 * accessory set-result callback, so all of these sources reach the same handlers below.
 */
@SuppressLint("ValidFragment")
public class SimpleCameraPlayLiveFragment extends PlayerFragment implements PlayerCallback, CallingController.CallStateListener, View.OnClickListener, SimpleCameraPlayView.DoubleTapListener, DeviceAccSetEngine.SetResultCallback {
    private final String TAG = "SimpleCameraPlayLiveFragment";

    /**
     * Hidden in initData and forced hidden in landscape by onConfigurationChanged; onDeviceReady
     * toggles it between shown and hidden.
     */
    private VisibilityListenerFrameLayout scrollGridView;
    private SimpleCameraStatusView statusView;
    private SimpleCameraPlayView cameraPlayView;
    /**
     * Created only in the type-30 branch of createPlayer; onStop sends it a channel operation and
     * onDestroy destroys it and sets it back to null.
     */
    private DeviceAccSetEngine accSetEngine = null;
    /**
     * False until a REFRESH_DEV_INFO status has been handled; onResume uses it to choose between a
     * full refresh and a plain resume.
     */
    private boolean needResume = false;

    private PlayerEventListener playListener;
    /**
     * Set of ignored physical ids: refreshDeviceList skips them, and cancelling the optional
     * upgrade dialog or receiving event 310 adds to it.
     */
    private DevUpgradeIgnoreStore hiddenDevices;

    /**
     * The upgrade dialog that is open, if any; it is package-visible so UpgradeResultCallback can
     * dismiss it and clear it.
     */
    Dialog dialog;
    /**
     * Package-visible so UpgradeClickListener can start upgrades through it.
     */
    final DeviceManager deviceEngine = DeviceManager.getInstance();
    /**
     * Index of this cell, passed with every playListener call; setPositionListener and findViews
     * both write it.
     */
    private int position = 0;
    /**
     * oldStatus starts as null, so no early status matches its checks in filterStatus;
     * currentStatus holds the last status handed to playController.
     */
    private PlayStatus oldStatus, currentStatus = PlayStatus.STATUS_INITIAL;

    /**
     * Raw list of DeviceItem filled by fetchDeviceList; entries are removed as their upgrade
     * dialogs are dismissed or events 310 and 311 arrive.
     */
    private List deviceList;
    /**
     * Timer and task are created together in startStatusPolling and cleared together in
     * stopPolling.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * False between onPause and onResume; while false the polling task sends no request.
     */
    boolean resumed = true;

    /**
     * Media type of the player when it was created; OnAbsoluteTime draws the time stamp only when
     * it is 2.
     */
    int streamMode = 0;

    /**
     * Fans status, events, errors and configuration changes out to the status view and the play
     * view; initData creates it.
     */
    private PlayerEventDispatcher playController;

    /**
     * Handles the reply to getDeviceListByIds. On success, a group updates from every entry in
     * data that has no "gid" key, and any other device updates from the first entry only. The
     * current device is then checked in a fixed order, and the first match wins: offline and not
     * low-power gives OFFLINE, switched off and not low-power gives CAMERA_OFF, shared video off
     * gives PERMISSION_LIMITED. Network and other failures stop play with their own status.
     */
    private void handleDeviceInfo(int code, JSONObject jobj) {
        if (ErrorCodes.isSuccess(code)) {
            try {
                if (deviceItem.isGroup()) {
                    JSONArray array = jobj.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (!object.has("gid")) {
                            DeviceItem item = DeviceItem.createFromJson(object);
                            updateDeviceInfo(item);
                        }
                    }
                } else {
                    JSONArray array = jobj.getJSONArray("data");
                    JSONObject object = array.getJSONObject(0);
                    DeviceItem item = DeviceItem.createFromJson(object);
                    updateDeviceInfo(item);
                }
            } catch (JSONException e) {
                stopPlayer();
                setPlayStatus(PlayStatus.STATUS_PLAY_FAILED);
            }

            DeviceItem item = getCurrentDevice();
            if (!(item.isOnline() || item.isLowpowerDevice())) {
                stopPlayer();
                setPlayStatus(PlayStatus.STATUS_OFFLINE);
            } else if (!item.isDeviceon() && !item.isLowpowerDevice()) {
                stopPlayer();
                setPlayStatus(PlayStatus.STATUS_CAMERA_OFF);
            } else if (item.isSharedVideoOff()) {
                stopPlayer();
                setPlayStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            }
        } else if (ErrorCodes.isNetworkUnavailable(code)) {
            stopPlayer();
            setPlayStatus(PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlayer();
            setPlayStatus(PlayStatus.STATUS_PLAY_FAILED);
        }

        // Posted on every reply. Once PERMISSION_LIMITED has been set, filterStatus drops it,
        // because only REFRESH_DEV_INFO passes that state.
        setPlayStatus(PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Returns true when newStatus must be dropped, and only accepted statuses update oldStatus.
     * Example: with oldStatus OFFLINE, a PAUSE_PLAYING from onPause is dropped, so the player is
     * not stopped again.
     */
    private boolean filterStatus(PlayStatus newStatus) {
        Logger.logDebugTagged(TAG, "mOldStatus = " + oldStatus + " -- newStatus = " + newStatus + " -- network = " + DecodePrefs.getDecodeBoolean("key_network_available", false));
        // Pause, resume and timeout statuses are dropped while the cell shows camera off, limited,
        // offline or open failed. After NETWORK_UNAVAILABLE they are dropped only while the
        // key_network_available preference is still false.
        if (newStatus == PlayStatus.STATUS_PAUSE_PLAYING || newStatus == PlayStatus.STATUS_RESUME_PLAYING || newStatus == PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if (oldStatus == PlayStatus.STATUS_CAMERA_OFF
                    || oldStatus == PlayStatus.STATUS_PERMISSION_LIMITED
                    || oldStatus == PlayStatus.STATUS_OFFLINE
                    || oldStatus == PlayStatus.STATUS_CAMERA_OPEN_FAILED) {
                return true;
            } else if (oldStatus == PlayStatus.STATUS_NETWORK_UNAVAILABLE) {
                if (!DecodePrefs.getDecodeBoolean("key_network_available", false)) {
                    return true;
                }
            }
        }

        // PERMISSION_LIMITED goes straight to playController here and reports true, so
        // setPlayStatus neither tells playListener nor runs its switch for it.
        if (newStatus == PlayStatus.STATUS_PERMISSION_LIMITED) {
            playController.onStatusChanged(newStatus);
            currentStatus = newStatus;
            oldStatus = newStatus;
            return true;
        }

        // While limited, every status except REFRESH_DEV_INFO is dropped. For example, START_PLAY
        // is ignored until a refresh arrives, and oldStatus stays PERMISSION_LIMITED.
        if (oldStatus == PlayStatus.STATUS_PERMISSION_LIMITED) {
            if (newStatus != PlayStatus.STATUS_REFRESH_DEV_INFO) {
                return true;
            }
        }

        oldStatus = newStatus;
        return false;
    }

    /**
     * Searches deviceList for an entry that matches this device, a group member or a passive
     * device and is not in the ignore store. With preferCurrent true, entries matching the current device are
     * preferred.
     */
    private void refreshDeviceList(boolean preferCurrent) {
        boolean isFind = false;
        // For an NVR the search stops at once if deviceList holds the NVR's own id and that id is
        // not ignored.
        if (deviceItem.isNvr()) {
            for (DeviceItem item : (List<DeviceItem>) deviceList) {
                if (item.physical_id.equals(deviceItem.physical_id) && !hiddenDevices.isIgnored(item.physical_id)) {
                    isFind = true;
                    break;
                }
            }
            if (isFind) {
                return;
            }
        }

        // Each entry is compared against the group members or the passive devices. With
        // preferCurrent, a first pass accepts only the current device's id; the next pass checks
        // members again, and the first hit ends the outer loop.
        for (DeviceItem item : (List<DeviceItem>) deviceList) {
            isFind = false;
            if (deviceItem.isGroup()) {
                List<DeviceItem> devices = deviceItem.devices;
                if (preferCurrent) {
                    for (int i = 0; i < devices.size(); i++) {
                        if (item.physical_id.equals(devices.get(i).physical_id) && !hiddenDevices.isIgnored(item.physical_id) && item.physical_id.equals(getCurrentDevice().physical_id)) {
                            isFind = true;
                            break;
                        }
                    }
                    if (isFind) {
                        break;
                    }
                }
                for (int i = 0; i < devices.size(); i++) {
                    // When preferCurrent is true, only an entry equal to the current device counts. When preferCurrent
                    // is false, any member that is not ignored counts.
                    if (item.physical_id.equals(devices.get(i).physical_id) && !hiddenDevices.isIgnored(item.physical_id) && (!preferCurrent || item.physical_id.equals(getCurrentDevice().physical_id))) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    break;
                }
            } else if (deviceItem.type() == 1 && deviceItem.passive_device != null) {
                List<AccessItem> access_device = deviceItem.passive_device;
                if (preferCurrent) {
                    for (int i = 0; i < access_device.size(); i++) {
                        if (item.physical_id.equals(access_device.get(i).physical_id) && !hiddenDevices.isIgnored(item.physical_id) && item.physical_id.equals(getCurrentDevice().physical_id)) {
                            isFind = true;
                            break;
                        }
                    }
                    if (isFind) {
                        break;
                    }
                }
                for (int i = 0; i < access_device.size(); i++) {
                    if (item.physical_id.equals(access_device.get(i).physical_id) && !hiddenDevices.isIgnored(item.physical_id)) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    break;
                }
            } else if (item.physical_id.equals(deviceItem.physical_id)) {
                hiddenDevices.isIgnored(item.physical_id);
            }

            if (isFind) {
                break;
            }
        }
    }

    /**
     * Packs the arguments under the keys that findViews (extra_current_position) and createPlayer
     * (dev_channel) read back.
     */
    public static SimpleCameraPlayLiveFragment newInstance(DeviceItem deviceItem, int channelIndex, int position) {
        SimpleCameraPlayLiveFragment fragment = new SimpleCameraPlayLiveFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("extra_current_position", position);
        args.putSerializable("dev_channel", channelIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns what uploadDeviceVersions returns, or false when there is no engine. Its callback
     * keeps the list only when the result is a success and the list is not empty, then searches it
     * preferring the current device.
     */
    private boolean fetchDeviceList() {
        if (null != deviceEngine) {
            return deviceEngine.uploadDeviceVersions(deviceItem, true, new DeviceManager.ResultListCallback() {

                @Override
                public void onResult(int result, List devices) {
                    if (ErrorCodes.isSuccess(result) && !CommonUtils.isListEmpty(devices)) {
                        if (devices.size() > 0) {
                            deviceList = devices;
                            refreshDeviceList(true);
                        }
                    }
                }
            });
        }
        return false;
    }

    /**
     * Package-visible and final so UpgradeResultCallback can open the update screen through the
     * fragment.
     */
    final void startUpdateActivity(DeviceItem deviceItem) {
        Intent intent = new Intent(context, UpdateDeviceActivity.class);
        intent.putExtra("device_item", deviceItem);
        startActivity(intent);
    }

    /**
     * Shows CAMERA_OPENING at once, then asks the engine to turn the current device on.
     */
    private void powerOnCamera() {
        setPlayStatus(PlayStatus.STATUS_CAMERA_OPENING);
        if (null != deviceEngine) {
            deviceEngine.turnOn(getCurrentDevice(), new MomentCallbacks.ResultListener() {

                @Override
                public void onResult(int result) {
                    if (ErrorCodes.isSuccess(result)) {
                        // The device is marked on locally, so later status checks see it as on
                        // without a fresh fetch. Live play restarts only if the fragment is still
                        // in live mode.
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isLive()) {
                            startPlay(channelIndex);
                        }

                        return;
                    }
                    // On failure the status becomes CAMERA_OPEN_FAILED; filterStatus then drops
                    // pause and resume statuses until a refresh arrives.
                    setPlayStatus(PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                    AppUtils.showShortToastRes(R.string.tip_play_failed_on_camera);
                }

            });
        }
    }

    /**
     * Optional upgrade dialog; it is skipped when the fragment is not attached. Its cancel button
     * ignores the device from then on, drops its first entry from deviceList and searches the
     * rest. The upgrade button goes through UpgradeClickListener.
     */
    private void showUpgradeDialog(final DeviceItem item) {
        if (!isAttached()) return;
        dialog = DialogUtils.showForceUpgradeWithCancelDialog(context, item, false, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checking the field makes a second click after dismissal do nothing.
                if (SimpleCameraPlayLiveFragment.this.dialog != null) {
                    SimpleCameraPlayLiveFragment.this.dialog.dismiss();
                    SimpleCameraPlayLiveFragment.this.dialog = null;
                    hiddenDevices.addIgnored(item.physical_id);
                    if (deviceList != null && deviceList.size() > 0) {
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (((DeviceItem) deviceList.get(i)).physical_id.equals(item.physical_id)) {
                                deviceList.remove(i);
                                break;
                            }
                        }
                    }
                    if (!CommonUtils.isListEmpty(deviceList)) {
                        refreshDeviceList(false);
                    }
                }
            }
        }, new UpgradeClickListener(this, item));
    }

    /**
     * At most one forced dialog at a time: it returns while any tracked dialog is showing. The
     * button starts the upgrade directly through DeviceManager.
     */
    private void showForceUpgradeDialog(DeviceItem item) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = DialogUtils.showForceUpgradeDialog(context, item, false, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceManager.getInstance().startUpgrade(item, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        if (ErrorCodes.isSuccess(result)) {
                            // Only success closes the dialog and opens the update screen; on
                            // failure the dialog stays up with a toast, so the user can try again.
                            SimpleCameraPlayLiveFragment.this.dialog.dismiss();
                            SimpleCameraPlayLiveFragment.this.dialog = null;
                            Intent intent = new Intent(context, UpdateDeviceActivity.class);
                            intent.putExtra("device_item", item);
                            startActivity(intent);
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the stream but keeps the player object, so startPlay can use it again.
     */
    @Override
    public void stopPlayer() {
        DevicePlayer player = getDevicePlayer();
        if (player != null) {
            player.stopPlay();
        }
    }

    /**
     * With a non-empty deviceList it only searches the list again, and the player and status are
     * left as they are. Otherwise it rebuilds the player for the same channel and posts newStatus.
     */
    private void retryWithStatus(PlayStatus newStatus) {
        if (!CommonUtils.isListEmpty(deviceList)) {
            refreshDeviceList(false);
        } else {
            resetPlayer(getPlayType(), channelIndex);
            setPlayStatus(newStatus);
        }
    }

    /**
     * The listener receives this position with every callback. findViews later reads position from
     * the arguments again.
     */
    public void setPositionListener(int position, PlayerEventListener listener) {
        this.playListener = listener;
        this.position = position;
    }

    /**
     * A null device or an owned device may always play. An NVR is checked as a whole, and any
     * other device through getCurrentDevice, which for a group is the selected member.
     */
    public boolean hasPlayPermission() {
        if (deviceItem == null) {
            return true;
        }
        if (deviceItem.isOwned()) {
            return true;
        } else if (deviceItem.isNvr()) {
            return checkPermission(deviceItem) != 0;
        } else {
            return checkPermission(getCurrentDevice()) != 0;
        }
    }

    /**
     * Returns 1 for owned devices or those with the "rb" permission. Otherwise it returns 0 and,
     * as a side effect, posts PERMISSION_LIMITED.
     */
    public int checkPermission(DeviceItem item) {
        if (item.isOwned() || item.hasPermission("rb")) {
            return 1;
        } else {
            setPlayStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }
    }

    public int getDefaultStreamType() {
        return 0;
    }

    /**
     * The time stamp is drawn only for stream mode 2 and only if the key_is_hide_time_stamp
     * preference is not set.
     */
    @Override
    public void OnAbsoluteTime(int time) {
        super.OnAbsoluteTime(time);
        if (streamMode == 2 && cameraPlayView != null && !DecodePrefs.getDecodeBoolean("key_is_hide_time_stamp", false)) {
            cameraPlayView.postAbsoluteTime(time);
        }
    }

    public void setSelectedView(boolean isSelected) {
        if (cameraPlayView != null) {
            cameraPlayView.setFlSelectedViewSeleted(isSelected);
        }
    }

    /**
     * Acts on the status the user taps, which comes in message 0x80000. Offline, limited and
     * camera-off statuses trigger a refresh; no network opens the system Wi-Fi settings; any other
     * status restarts play.
     */
    public void handleStatusAction(PlayStatus status) {
        switch (status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                setPlayStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE: {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            }
            default:
                setPlayStatus(PlayStatus.STATUS_START_PLAY);
                break;
        }
    }

    /**
     * Every branch of createPlayer builds a DevicePlayer or a subclass of it, so the cast holds
     * for players made here.
     */
    public DevicePlayer getDevicePlayer() {
        return (DevicePlayer) super.getPlayer();
    }

    /**
     * Skipped for null and low-power devices. It fetches version reports for all devices and looks
     * for the current device by physical id.
     */
    public void checkForUpgrade() {
        final DeviceItem currentDevice = getCurrentDevice();
        if (currentDevice == null || currentDevice.isLowpowerDevice()) {
            return;
        }
        DeviceManager.getInstance().reportAllVersions(new DeviceManager.ResultListCallback() {
            @Override
            public void onResult(int result, List list) {
                if (!ErrorCodes.isSuccess(result) || CommonUtils.isListEmpty(list)) {
                    return;
                }

                for (DeviceItem item : (List<DeviceItem>) list) {
                    if (!currentDevice.physical_id.contentEquals(item.physical_id)) {
                        continue;
                    }

                    // A matching device that is offline ends the check without showing a dialog.
                    if (!item.isOnline()) {
                        return;
                    }

                    // A forced upgrade gets the dialog that cannot be skipped, any other upgrade
                    // the dialog with a cancel button.
                    if (item.isForceUpgrade()) {
                        showForceUpgradeDialog(item);
                    } else {
                        showUpgradeDialog(item);
                    }
                }
            }
        });
    }

    /**
     * Does nothing without permission, and hasPlayPermission may itself post PERMISSION_LIMITED.
     * Otherwise it updates the view and switches channel before starting live stream 0.
     */
    public void startPlay(int channelIndex) {
        if (hasPlayPermission()) {
            cameraPlayView.onOnlineStatusChanged(channelIndex);
            switchChannel(channelIndex);
            DevicePlayer player = getDevicePlayer();
            if (null != player) {
                player.startLive(0);
            }
        }
    }

    /**
     * Only stream 2 starts live as 2; any other value, for example 1, is passed to
     * switchChannelWithType but starts live as 0.
     */
    public void startPlayWithStream(int channelIndex, int stream) {
        if (hasPlayPermission()) {
            cameraPlayView.onOnlineStatusChanged(channelIndex);
            switchChannelWithType(channelIndex, stream);
            DevicePlayer player = getDevicePlayer();
            if (null != player) {
                if (2 == stream) {
                    player.startLive(2);
                } else {
                    player.startLive(0);
                }
            }
        }
    }

    /**
     * Synchronized, and it creates the timer only when none exists, so repeated calls never stack
     * timers. Each tick asks for device detail only while resumed is true.
     */
    public synchronized void startStatusPolling(final String deviceId) {
        if (timer == null) {
            timer = new Timer();
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (resumed) {
                            DeviceApi.getDeviceDetail(deviceId, new HttpRequestManager.OnHttpResultListener() {
                                @Override
                                public void onHttpResult(int result, JSONObject data) {

                                }
                            });
                        }
                    }
                };
            }
            // First run after 2500 ms, then every 2500 ms until stopPolling.
            timer.schedule(timerTask, 2500, 2500);
        }
    }

    /**
     * The index passed with each frame sets the screen mode of the cell's view.
     */
    @Override
    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int index) {
        super.onVideoFrame(y, u, v, index);
        if (cameraPlayView != null) {
            cameraPlayView.setScreenMode(index);
        }
    }

    /**
     * Clearing both fields lets a later startStatusPolling build a new timer. Any exception while
     * cancelling is swallowed.
     */
    public void stopPolling() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The dispatcher is released before the base class stops playback.
     */
    @Override
    public void stopPlayback() {
        playController.onRelease();
        super.stopPlayback();
    }

    /**
     * playController hears info only while attached, but playListener hears it at any time, tagged
     * with position.
     */
    @Override
    public void onPlayInfo(int infoType, int info) {
        if (isAttached() && playController != null) {
            playController.onFlagState(infoType, info);
        }

        if (playListener != null) {
            playListener.onFlagChanged(position, infoType, info);
        }
    }

    /**
     * Listeners are told first, then the result code is mapped to a status. Codes 1 and 33 failing
     * become OFFLINE when msg is "Device is offline" (any case) and CONNECTED_TIME_OUT otherwise;
     * 16 and 2 succeeding become DO_PLAYING and STOP_PLAYING.
     */
    @Override
    public void onPlayEvent(int result, boolean success, String msg) {
        if (isAttached()) {
            if (playController != null) {
                playController.onResult(result, success, msg);
            }

            if (playListener != null) {
                playListener.onPlayEvent(position, result, success, msg);
            }

            switch (result) {
                case 1:
                case 33: {
                    if (!success) {
                        if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Device is offline")) {
                            setPlayStatus(PlayStatus.STATUS_OFFLINE);
                        } else {
                            setPlayStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
                        }
                    }
                    break;
                }
                case 16: {
                    if (success) {
                        setPlayStatus(PlayStatus.STATUS_DO_PLAYING);
                    }

                    break;
                }
                case 2: {
                    if (success) {
                        setPlayStatus(PlayStatus.STATUS_STOP_PLAYING);
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handles item messages from the views; onMessage calls it with a null msg. The dispatcher
     * sees every id before the switch below acts on it.
     */
    @Override
    public void onPlayerMessage(int id, Message msg) {
        if (playController != null) {
            playController.onItem(id, msg);
        }

        switch (id) {
            case 1: {
                Intent shareIntent = new Intent(context, ShareDeviceActivity.class);
                shareIntent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(shareIntent);
                break;
            }

            case 2: {
                togglePause();
                break;
            }

            case 8: {
                if (orientationListener != null) {
                    orientationListener.toggleOrientation();
                }

                break;
            }

            // Cloud playback (mode 2) is chosen for types other than 1 and 2 when cloud records
            // may be used, and it finishes the hosting activity. Local playback (mode 1) opens on
            // top of it.
            case 0x100000:
                if (canUseCloudRecord() && deviceItem.type() != 1 && deviceItem.type() != 2) {
                    CameraPlayLauncher.launch(getActivity(), deviceItem, channelIndex, 2, 0);
                    getActivity().finish();
                } else if (canPlaybackRecord()) {
                    CameraPlayLauncher.launch(getActivity(), deviceItem, channelIndex, 1, 0);
                }

                break;

            // Cycles the stream. For the SbellPlayer built for type 8 devices, its sub-player is
            // switched instead. Example: media type 2 on a type 1 device goes to 0; on any other
            // type it goes to 1 if the current device supports full-screen play, else to 0; any
            // type other than 2 goes to 2.
            case 4: {
                Logger.logDebugTagged(TAG, "--ITEM_STREAM--");
                DevicePlayer player = getDevicePlayer();
                if (player instanceof SbellPlayer) {
                    player = ((SbellPlayer) player).getSubPlayer();
                }

                if (player != null) {
                    if (player.getMediaType() != 2) {
                        player.changeStreamType(2);
                    } else {
                        Logger.logDebugTagged(TAG, "--STREAM_TYPE_HD--");
                        if (deviceItem.type() == 1) {
                            Logger.logDebugTagged(TAG, "--DEV_TYPE_Nvr--");
                            player.changeStreamType(0);
                        } else if (deviceItem.type() != 1) {
                            Logger.logDebugTagged(TAG, "-not-DEV_TYPE_Nvr--");
                            if (getCurrentDevice().isSupportFullScreenPlay()) {
                                player.changeStreamType(1);
                            } else {
                                player.changeStreamType(0);
                            }
                        }
                    }
                    // CHANGE_STREAM is posted only when a player was found.
                    setPlayStatus(PlayStatus.STATUS_CHANGE_STREAM);
                }

                break;
            }

            // msg.obj must hold the PlayStatus to act on, and it is acted on only with play
            // permission.
            case 0x80000:
                if (hasPlayPermission()) {
                    handleStatusAction((PlayStatus) msg.obj);
                }
                break;

            case 32: {
                powerOnCamera();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds the player and tells both listeners about it. A saved channel wins over the argument,
     * which defaults to the current channelIndex.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            channelIndex = savedInstanceState.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }

        // Low-power devices also get status polling, which starts here.
        if (getCurrentDevice().isLowpowerDevice()) {
            startStatusPolling(getCurrentDevice().physical_id);
        }

        DevicePlayer result;
        // Type 65535 plays the selected group member on channel 0. Type 30 plays its channel and
        // also gets an accessory engine. Type 1 plays a child device on channel 0 when
        // getNvrChildDevice finds one, else the NVR on the channel. Type 3 gets a DbellPlayer,
        // type 8 an SbellPlayer bound to its bind device.
        switch (deviceItem.type()) {
            case 65535:
                Logger.logDebugTagged(TAG, "--DEV_TYPE_Group--");
                result = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            case 3:
                result = new DbellPlayer(deviceItem);
                break;
            case 30:
                Logger.logDebugTagged(TAG, "--DEV_TYPE_REPEATER_IPC--");
                result = new DevicePlayer(deviceItem, 0, channelIndex);
                accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
                accSetEngine.setCallback(this);
                break;
            case 1:
                Logger.logDebugTagged(TAG, "--DEV_TYPE_Nvr--");
                DeviceItem child = getNvrChildDevice(channelIndex);
                if (child != null) {
                    result = new DevicePlayer(child, 0, 0);
                } else {
                    result = new DevicePlayer(deviceItem, 0, channelIndex);
                }
                break;
            case 8:
                result = new SbellPlayer(deviceItem, deviceItem.getBindDevice());
                break;
            default:
                Logger.logDebugTagged(TAG, "--default--");
                result = new DevicePlayer(deviceItem, 0, 0);
                break;
        }

        result.setSkipStreamTypeSetting(true);

        if (playController != null) {
            playController.onPlayerAttached(result);
        }
        if (playListener != null) {
            playListener.onPlayerReady(position, result);
        }
        // Recorded once here, so a later stream change does not update it.
        streamMode = result.getMediaType();
        return result;
    }

    /**
     * Builds the dispatcher with the status view and, if present, the play view as listeners. It
     * registers the fragment, player and callback, tells playListener its channel was selected,
     * then posts INITIAL. INITIAL passes filterStatus because oldStatus is still null.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        hiddenDevices = DevUpgradeIgnoreStore.getInstance();
        playController = new PlayerEventDispatcher();
        playController.addListener(statusView);
        if (cameraPlayView != null) {
            playController.addListener(cameraPlayView);
        }
        playController.onPlayerEvent(this, getDevicePlayer(), this);

        if (playListener != null) {
            if (deviceItem != null) {
                playListener.onChannelSelected(position);
            }
        }

        scrollGridView.setVisibility(View.GONE);
        setPlayStatus(PlayStatus.STATUS_INITIAL);
    }

    /**
     * Each call flips the grid between visible and gone.
     */
    @Override
    public void onDeviceReady() {
        if (scrollGridView != null) {
            scrollGridView.setVisibility(scrollGridView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Tapping the selection frame asks the listener to switch to this cell.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_selected:
                if (playListener != null) {
                    playListener.onSwitchChannel(position);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        playController.onConfigChanged(newConfig);

        // The grid is forced hidden in landscape and left as it is in portrait.
        if (AppUtils.isLandscape()) {
            scrollGridView.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: listeners are cleared first so teardown sends them nothing. Then the sensor,
     * the accessory engine, polling and any dialog are released before the base class is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        playController.clearListeners();
        if (playView instanceof YuvPlayView) {
            ((YuvPlayView) playView).releaseSensor();
        }

        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }

        stopPolling();
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * PAUSE_PLAYING stops the player unless filterStatus drops it, for example while offline.
     * Polling requests stop once resumed is false.
     */
    @Override
    public void onPause() {
        super.onPause();
        setPlayStatus(PlayStatus.STATUS_PAUSE_PLAYING);
        resumed = false;
    }

    /**
     * The first resume, and any resume while offline, does a full refresh. Later resumes post
     * RESUME_PLAYING, which filterStatus may drop in terminal states.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (!needResume || isDeviceOffline()) {
            setPlayStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
        } else {
            setPlayStatus(PlayStatus.STATUS_RESUME_PLAYING);
        }
    }

    /**
     * The play view gets the orientation, and the status view gets the full configuration.
     */
    @Override
    public void onStart() {
        super.onStart();
        boolean isPortrait = false;
        // isPortrait is true only in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }
        cameraPlayView.setScreenState(isPortrait);
        statusView.onConfigChanged(getResources().getConfiguration());
    }

    /**
     * Only devices with an accessory engine, the type 30 branch, send a channel operation on stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (accSetEngine != null) {
            accSetEngine.sendChannelOperation(3, channelIndex);
        }
    }

    /**
     * Binds the cell's views and routes taps and double taps on the selection frame to this
     * fragment. Cell 0 starts selected.
     */
    @Override
    protected void findViews() {
        scrollGridView = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
        statusView = (SimpleCameraStatusView) findView(R.id.status_view);
        cameraPlayView = (SimpleCameraPlayView) findView(R.id.camera_play_view);
        cameraPlayView.setFlSelectedViewClickListener(this);
        cameraPlayView.setFlSelectedViewDoubleTapListener(this);
        statusView.setIsInMultiScreen(true);
        statusView.setSmallTextSize(true);
        position = getArguments().getInt("extra_current_position", 0);
        if (position == 0) {
            cameraPlayView.setFlSelectedViewSeleted(true);
        }
    }

    /**
     * The player draws into the view held inside the cell's play view.
     */
    @Override
    protected AbsPlayView createPlayView(View parent) {
        return cameraPlayView.getPlayView();
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * No Message object exists for this path, so msg is null in onPlayerMessage.
     */
    @Override
    public void onMessage(int id) {
        onPlayerMessage(id, null);
    }

    @Override
    public void onData(byte[] data, int msgType) {
        super.onData(data, msgType);
    }

    /**
     * Central status path: filterStatus may drop the status. Otherwise playController, then
     * playListener, hear it before the switch acts. playController is skipped while null, and then
     * currentStatus is not updated.
     */
    public void setPlayStatus(PlayStatus newStatus) {
        if (filterStatus(newStatus)) {
            return;
        }

        if (playController != null) {
            playController.onStatusChanged(newStatus);
            currentStatus = newStatus;
        }

        if (playListener != null) {
            playListener.onStatusChanged(position, newStatus);
        }

        switch (newStatus) {
            // The player stops, but it is kept for the later resume.
            case STATUS_PAUSE_PLAYING:
                Logger.logDebugTagged(TAG, "--STATUS_PAUSE_PLAYING--");
                if (getDevicePlayer() != null) {
                    getDevicePlayer().stopPlay();
                }
                break;
            // Devices whose extend flag 24 is valid resume on stream 2; all others use startPlay
            // on stream 0.
            case STATUS_RESUME_PLAYING: {
                if (deviceItem.isExtendValid(24, false)) {
                    Logger.logDebugTagged(TAG, "--STATUS_RESUME_PLAYING--2");
                    startPlayWithStream(channelIndex, 2);
                } else {
                    Logger.logDebugTagged(TAG, "--STATUS_RESUME_PLAYING--1");
                    startPlay(channelIndex);
                }
                break;
            }
            // Same stream choice as resume.
            case STATUS_START_PLAY:
                if (deviceItem.isExtendValid(24, false)) {
                    Logger.logDebugTagged(TAG, "--STATUS_START_PLAY--2");
                    startPlayWithStream(channelIndex, 2);
                } else {
                    Logger.logDebugTagged(TAG, "--STATUS_START_PLAY--1");
                    startPlay(channelIndex);
                }
                break;
            // Sets needResume, restarts play at once, then fetches fresh data whose reply may stop
            // play again through handleDeviceInfo. Groups and NVRs always fetch the version list,
            // and new-platform current devices also fetch details. Other devices fetch one or the
            // other.
            case STATUS_REFRESH_DEV_INFO:
                Logger.logDebugTagged(TAG, "--STATUS_REFRESH_DEV_INFO--");
                needResume = true;
                setPlayStatus(PlayStatus.STATUS_START_PLAY);
                if (deviceItem.isGroup() || deviceItem.isNvr()) {
                    fetchDeviceList();
                    DeviceItem item = getCurrentDevice();
                    if (item.isNewPlatformDevice()) {
                        DeviceApi.getDeviceListByIds(item.physical_id, new HttpRequestManager.OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int result, JSONObject data) {
                                handleDeviceInfo(result, data);
                            }
                        });
                    }
                } else {
                    DeviceItem item = getCurrentDevice();
                    if (item.isNewPlatformDevice()) {
                        DeviceApi.getDeviceListByIds(item.physical_id, new HttpRequestManager.OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int result, JSONObject data) {
                                handleDeviceInfo(result, data);
                            }
                        });
                    } else {
                        fetchDeviceList();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A double tap asks the listener to show only this camera.
     */
    @Override
    public void onDoubleTap() {
        if (playListener != null) {
            playListener.onSingleCameraRequested(position);
        }
    }

    /**
     * Errors reach the dispatcher only while attached; playListener is not told.
     */
    @Override
    public void onError(int errCode, String msg) {
        if (isAttached()) {
            if (playController != null) {
                playController.onError(errCode, msg);
            }
        }
    }

    /**
     * The upgrade check starts before the layout is inflated, and its dialogs appear when the
     * reply arrives.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        setAutoRotate(true);
        checkForUpgrade();
        return inflater.inflate(R.layout.media_fragment_play_live_simple, container, false);
    }

    /**
     * Call-state changes are forwarded to the dispatcher only.
     */
    @Override
    public void updateCallState(int state) {
        if (playController != null) {
            playController.onCallState(state);
        }
    }

    /**
     * Both events carry the affected DeviceItem in message.obj, and both first close any tracked
     * dialog.
     */
    @Override
    protected void onEvent(EventMessage message) {
        switch (message.what) {
            // Drops the first matching entry from deviceList, then searches the rest or, with none
            // left, rebuilds the player and starts play.
            case 311:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                if (deviceList != null && deviceList.size() > 0) {
                    DeviceItem item = (DeviceItem) message.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (((DeviceItem) deviceList.get(i)).physical_id.equals(item.physical_id)) {
                            deviceList.remove(i);
                            break;
                        }
                    }
                }
                retryWithStatus(PlayStatus.STATUS_START_PLAY);
                break;

            // Drops and ignores the matching entry, copies its upgrade fields into the stored
            // device and saves it, then retries with a refresh. The whole branch runs only when
            // deviceList is not empty.
            case 310:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                if (deviceList != null && deviceList.size() > 0) {
                    DeviceItem item = (DeviceItem) message.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (((DeviceItem) deviceList.get(i)).physical_id.equals(item.physical_id)) {
                            deviceList.remove(i);
                            hiddenDevices.addIgnored(item.physical_id);
                            break;
                        }
                    }

                    if (deviceItem.isGroup()) {
                        for (int i = 0; i < deviceItem.devices.size(); i++) {
                            DeviceItem member = deviceItem.devices.get(i);
                            if (member.physical_id.equals(item.physical_id)) {
                                member.last_version = item.last_version;
                                member.update_url = item.update_url;
                                member.update_state = item.update_state;
                                member.silence_upgrade = item.silence_upgrade;
                                // Sets bit 30 and keeps the other bits; for example capacity 5
                                // becomes 1073741829.
                                member.device_supply_capacity |= 1 << 30;
                                if (deviceEngine != null) {
                                    deviceEngine.saveDevice(member, -1, null);
                                }
                                break;
                            }
                        }

                        retryWithStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else if (deviceItem.isNvr()) {
                        if (deviceItem.physical_id.equals(item.physical_id)) {
                            // temp is the same object as deviceItem, so the fragment's own device
                            // is changed and saved.
                            DeviceItem temp = deviceItem;
                            temp.last_version = item.last_version;
                            temp.update_url = item.update_url;
                            temp.update_state = item.update_state;
                            temp.silence_upgrade = item.silence_upgrade;
                            temp.device_supply_capacity |= 1 << 30;
                            if (deviceEngine != null) {
                                deviceEngine.saveDevice(temp, -1, null);
                            }
                        } else if (deviceItem.passive_device != null) {
                            for (AccessItem passItem : deviceItem.passive_device) {
                                if (passItem.physical_id.equals(item.physical_id)) {
                                    if (deviceEngine != null) {
                                        // Fetched and saved asynchronously, so the retry below may
                                        // run before the save.
                                        deviceEngine.getDeviceAsync(passItem.physical_id, new DeviceManager.DeviceItemCallback() {
                                            @Override
                                            public void onDevice(DeviceItem deviceItem) {
                                                if (deviceItem != null) {
                                                    deviceItem.last_version = item.last_version;
                                                    deviceItem.update_url = item.update_url;
                                                    deviceItem.update_state = item.update_state;
                                                    deviceItem.silence_upgrade = item.silence_upgrade;
                                                    deviceItem.device_supply_capacity |= 1 << 30;
                                                    deviceEngine.saveDevice(deviceItem, -1, null);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        }
                        retryWithStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else {
                        // For single devices the retry waits for the callback, which also replaces
                        // deviceItem with the fetched copy when one is returned.
                        if (deviceEngine != null) {
                            deviceEngine.getDeviceAsync(deviceItem.physical_id, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDevice(DeviceItem deviceItem) {
                                    if (deviceItem != null) {
                                        SimpleCameraPlayLiveFragment.this.deviceItem = deviceItem;
                                        SimpleCameraPlayLiveFragment.this.deviceItem.device_supply_capacity |= 1 << 30;
                                        deviceEngine.saveDevice(SimpleCameraPlayLiveFragment.this.deviceItem, -1, null);
                                    }

                                    retryWithStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                                }
                            });
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /** The accessory engine's replies go the way of the player's events. */
    @Override
    public void onSetResult(int op, boolean result, String data) {
        onPlayEvent(op, result, data);
    }
}
