/*
 * Drives live camera playback for one device: it builds the player that matches the device type,
 * registers the screen's views with a PlayerEventDispatcher, and routes every status change
 * through updateStatus, where shouldSkipStatus filters it before playback is started, paused or
 * resumed. A DeviceAccSetEngine sends three periodic queries from a Timer, and its result callback
 * parses battery, wifi and spotlight fields for the views before passing the result on to
 * onPlayEvent. Device info and upgrade checks start from the refresh status. Upgrade dialogs and
 * event-bus messages 310 and 311 close the upgrade flow. The engine is created before the timer
 * starts, and onDestroy cancels the timer before it destroys the engine and sets it to null.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivityLowPower;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alert.home.AlarmNavigator;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventBusHelper;
import app.navigation.EventMessage;
import app.player.PlayStatusCodes;
import app.player.PlayerCallback;
import app.player.listener.PlayerEventDispatcher;
import app.playback2.BaseDeviceActivity;
import app.playback2.CameraPlayLauncher;
import app.playback2.PlayerFragment;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import app.ui.preview.MultiCameraAdapter;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import account.DeviceManager;

/**
 * The fragment is its own PlayerCallback. The Timer thread and the UI thread share some of the
 * state below, so visible and accSetEngine are volatile, which lets the timer tasks see the writes
 * made by onPause, onResume and onDestroy.
 */
@SuppressLint("ValidFragment")
public class CameraPlayFragment extends PlayerFragment implements PlayerCallback {
    /**
     * Overlay that holds the channel grid for multi-channel devices. onDeviceReady toggles it, and
     * it is hidden when a channel is picked, on back press and on a configuration change.
     */
    private VisibilityListenerFrameLayout gridContainer;
    private RecyclerView gridView;
    private CameraPlayFreeCloudExpiringView freeCloudView;
    private CameraLiveMediaView portMediaView;
    private CameraLiveMediaView landMediaView;
    private CameraActionBarView actionBarView;
    private CameraStatusView statusView;

    /**
     * Stream type passed to startLive. createPlayer reloads it from the per-device preference
     * "streamtype_<physical_id>", which defaults to 2.
     */
    int streamType = 0;
    /**
     * Last known spotlight switch value. It comes from query results and flips after a successful
     * switch result; sendSpotlightSwitch requests "0" when it is 1 and "1" otherwise.
     */
    int spotlightState = 0;

    protected CameraPlayView cameraPlayView;
    protected CameraCallingView callingView;
    /**
     * Dispatcher that passes statuses, results, errors and commands on to every view registered in
     * initData.
     */
    protected PlayerEventDispatcher presenter;

    private MultiCameraAdapter liveAdapter;
    /**
     * Set once STATUS_REFRESH_DEV_INFO has run. From then on onResume resumes the stream directly
     * instead of refreshing device info, unless the device is offline.
     */
    private boolean isResumePending = false;
    
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    /**
     * Devices reported for upgrade by fetchPassiveDevices. Entries are removed when the normal
     * dialog is cancelled or when event 310 or 311 arrives for that device.
     */
    private List upgradeDevices;
    private Dialog upgradeDialog;
    /**
     * Persistent store of device ids the user declined to upgrade; refreshUpgradeList skips these
     * ids.
     */
    private DevUpgradeIgnoreStore deviceStore;
    private volatile DeviceAccSetEngine accSetEngine;
    private DeviceAccSetEngine.SetResultCallback accSetListener;
    /**
     * Last status accepted by shouldSkipStatus. Statuses that are dropped do not replace it, so a
     * blocking state such as offline keeps suppressing later pause, resume and timeout statuses.
     */
    private PlayStatusCodes.PlayStatus oldStatus;
    private int absoluteTime = 0;
    /**
     * Makes the first STATUS_START_PLAY a no-op, so only later ones call startPlayback.
     */
    private boolean firstPlay = true;
    //是否提示过升级（默认只进入一次，提示一次）
    private boolean upgradeChecked = false;
    /**
     * Last battery percent reported by the engine. It starts at 0, so until a reading arrives any
     * upgrade confirmation shows the low-battery tip, because the upgrade dialogs block at 10 or
     * less.
     */
    private int battery = 0;

    /**
     * Cleared in onPause and set in onResume. All three timer tasks return at once while it is
     * false.
     */
    volatile boolean visible = true;
    /**
     * One background thread runs the periodic tasks. After onDestroy cancels it, any further
     * schedule call on it throws IllegalStateException.
     */
    Timer timer = new Timer();
    /**
     * Each task repeats every 3000 ms, and the start offsets of 0, 100 and 200 ms spread them out
     * on the single timer thread: keep-alive fires at 0, 3000, 6000…, ping at 100, 3100… and ack
     * at 200, 3200…. Each call adds three more tasks to the same timer.
     */
    public void scheduleTasks() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendLiveKeepAlive();
            }
        }, 0, 3000);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendStreamPing();
            }
        }, 100, 3000);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendStreamAck();
            }
        }, 200, 3000);
    }
    /**
     * The device is put into the fragment arguments under the key "device_item".
     */
    public static CameraPlayFragment newInstance(DeviceItem device) {
        CameraPlayFragment fragment = new CameraPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }


    //是否可以播放
    public boolean canPlay() {
        // A null deviceItem or an owned device always passes. Otherwise the permission is checked
        // on the NVR itself or on the current device. A refusal also posts
        // STATUS_PERMISSION_LIMITED as a side effect.
        if (deviceItem == null || deviceItem.isOwned()) return true;
        if (deviceItem.isNvr()) {
            return checkPermission(deviceItem) != 0;
        }
        return checkPermission(getCurrentDevice()) != 0;
    }

    public int checkPermission(DeviceItem device) {
        // Returns 1 when the device is owned or grants "rb". Otherwise it posts the
        // permission-limited status and returns 0.
        if (!device.isOwned() && !device.hasPermission("rb")) {
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }
        return 1;
    }


    @Override
    public void OnAbsoluteTime(int time) {
        super.OnAbsoluteTime(time);
        // The field is written only when the reported time changes; the base class is told of
        // every time.
        if (time != absoluteTime) {
            absoluteTime = time;
        }
    }

    @Override
    public void onVideoFrame(byte[] vBuffer, byte[] uBuffer, byte[] vvBuffer, int recordSeconds) {
        super.onVideoFrame(vBuffer, uBuffer, vvBuffer, recordSeconds);

        // The first decoded frame triggers a single spotlight query. The flag is never reset, so
        // later frames skip the query for the life of the fragment.
        if (!spotlightRequested) {
            spotlightRequested = true;
            requestSpotlightState();
        }
        // recordSeconds from each frame is forwarded to the play view, which may be absent.
        if (cameraPlayView != null) {
            cameraPlayView.setRecordSeconds(recordSeconds);
        }
    }

    @Override
    public void stopPlayback() {
        // The dispatcher is told first, then the base class stops.
        presenter.stopPlayback();
        super.stopPlayback();
    }

    @Override
    public void onAction(int cmd, Message msg) {
        // Command 65536 is handled here alone and is never forwarded. Every other command goes
        // first to the presenter and then to the switch, so command values that the switch does
        // not list reach only the presenter.
        Logger.logDebugMessage("111111111111111111113>" + cmd);
        if (cmd == 65536) {
            sendSpotlightSwitch();
            return;
        }
        if (presenter != null) {
            presenter.onItem(cmd, msg);
        }
        switch (cmd) {
            case 32:
                turnOnCamera();
                break;
            case 8:
                if (orientationListener != null)
                    orientationListener.toggleOrientation();
                break;
            // Cycles the stream type. Any type other than 2 moves to 2. From 2 the type becomes 0
            // for type 1 devices; for other devices it becomes 1 if the current device supports
            // full screen play, and 0 if not. Example: type 3 with full screen support goes 2 → 1
            // → 2. STATUS_CHANGE_STREAM follows each switch.
            case 4:
                DevicePlayer player = (DevicePlayer) getPlayer();
                // For an SbellPlayer, the stream type change goes to its sub-player and not to the
                // wrapper.
                if (player instanceof SbellPlayer) {
                    player = ((SbellPlayer) player).getSubPlayer();
                }
                if (player != null) {
                    if (deviceItem.isExtendValid(24, false)) {
                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {
                            if (cameraPlayView != null) {
                                cameraPlayView.hideAbsoluteTime();
                            }
                            if (deviceItem.type() == 1) {
                                player.changeStreamType(0);
                            } else if (deviceItem.type() != 1) {
                                if (getCurrentDevice().isSupportFullScreenPlay()) {
                                    player.changeStreamType(1);
                                } else {
                                    player.changeStreamType(0);
                                }
                            }
                        }
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_CHANGE_STREAM);
                    } else {
                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {
                            if (cameraPlayView != null) {
                                cameraPlayView.hideAbsoluteTime();
                            }
                            if (deviceItem.type() == 1) {
                                player.changeStreamType(0);
                            } else if (deviceItem.type() != 1) {
                                if (getCurrentDevice().isSupportFullScreenPlay()) {
                                    player.changeStreamType(1);
                                } else {
                                    player.changeStreamType(0);
                                }
                            }
                        }
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_CHANGE_STREAM);
                    }
                }
                break;

            // Type 30 devices open alarm playback. Other devices switch to play type 2 when they
            // can play back records and are not type 1 or 2; this happens in place when the host
            // is CameraPlayActivity and through a new launch otherwise. Failing both, cloud
            // records switch the activity to play type 1.
            case 1048576:
                if (deviceItem.type() == 30) {
                    AlarmNavigator.startAlarmPlayback(context, deviceItem, channelIndex);
                } else if (canPlaybackRecord() && deviceItem.type() != 1 && deviceItem.type() != 2) {
                    if (getActivity() instanceof CameraPlayActivity) {
                        CameraPlayActivity activity = (CameraPlayActivity) getActivity();
                        activity.switchPlayType(2);
                    } else {
                        CameraPlayLauncher.launchPlayer(context, deviceItem,
                                channelIndex, 2, 0L, false);
                    }
                } else if (canUseCloudRecord()) {
                    CameraPlayActivity activity = (CameraPlayActivity) getActivity();
                    activity.switchPlayType(1);
                }
                break;

            case 67108864:
                toggleOrientationLock();
                break;

            // For 9:16 devices the action bar shows only when msg.what is 0. This command and
            // 524288 read msg, and onActionCode passes null.
            case 4096:
                if (is9vs16Device()) {
                    ((BaseDeviceActivity) getActivity()).setActionBarVisible(msg.what == 0);
                }
                break;

            case 2:
                togglePause();
                break;

            case 1:
                Intent intent = new Intent(context, ShareDeviceActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
                break;
            case 524288:
                // The status carried in msg.obj is handled like a tap on the status view.
                handleStatusAction((PlayStatusCodes.PlayStatus) msg.obj);
                break;
        }
    }

    @Override
    public void onActionCode(int cmd) {
        // Commands that come without a message are passed on with a null Message.
        onAction(cmd, null);
    }

    @Override
    public void onData(byte[] data, int size) {
        super.onData(data, size);
        // Audio goes to both media views, so the view for either orientation has it.
        portMediaView.setAudioPlayData(data, size);
        landMediaView.setAudioPlayData(data, size);
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        DevicePlayer player;
        switch (deviceItem.type()) {
            case 1:
            case 2:
                // Saved state takes priority over the arguments. Saved state gives 0 when the key
                // is missing, while the arguments keep the current channelIndex.
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }
                // A child device that exists for the channel is played directly on channel 0.
                // Otherwise the parent is played on the chosen channel.
                DeviceItem child = getNvrChildDevice(channelIndex);
                if (child != null) {
                    player = new DevicePlayer(child, 0, 0);
                } else {
                    player = new DevicePlayer(deviceItem, 0, channelIndex);
                }

                break;
            case 30:
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }
                player = new DevicePlayer(deviceItem, 0, channelIndex);
                break;
            case 3:
                player = new DbellPlayer(deviceItem);
                break;
            case 8:
                player = new SbellPlayer(deviceItem, deviceItem.getBindDevice());
                break;
            case 65535:
                // Type 65535 plays whatever getCurrentDevice returns, on channel 0.
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            default:
                player = new DevicePlayer(deviceItem, 0, 0);
        }
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetListener = new DeviceAccSetEngine.SetResultCallback() {
            @Override
            public void onSetResult(int errorCode, boolean ok, String result) {
                // Results that arrive after the fragment becomes inactive are dropped entirely.
                // Any exception from parsing goes to the empty catch, and onPlayEvent still runs.
                if (isActive()) {
                    try {
                        // The contains test is made on the raw text. A result with the key
                        // elsewhere, or one whose power_mode is not an int, throws on getInt and
                        // skips to the catch.
                        boolean batteryMode = result.contains("power_mode") && (new JSONObject(result).getInt("power_mode") == 1);
                        if (batteryMode) {
                            Message msg = new Message();
                            // Battery mode sends message 34567 to the action bar and stores the
                            // percent as it is, even 0. No low-power warning is shown in this
                            // mode.
                            actionBarView.onMessageEvent(34567, msg);

                            int bt = 0;
                            if (result.contains("battery_percent")) {
                                JSONObject data = new JSONObject(result);
                                bt = data.getInt("battery_percent");
                                battery = bt;
                                checkUpgradeState();
                            }
                        } else {
                            if (result.contains("battery_percent")) {
                                JSONObject data = new JSONObject(result);
                                int bt = data.getInt("battery_percent");
                                // Outside battery mode only a positive percent updates the bar
                                // (12345), the stored battery and the warning. checkUpgradeState
                                // still runs for 0: {"battery_percent":0} leaves battery unchanged
                                // but triggers the check.
                                if (bt > 0) {
                                    Message msg = new Message();
                                    msg.what = bt;
                                    actionBarView.onMessageEvent(12345, msg);
                                    battery = bt;
                                    // 低电量提示
                                    showLowPowerWarning(bt);
                                }
                                checkUpgradeState();
                            }
                        }

                        // The wifi level goes to the action bar in either power mode.
                        if (result.contains("wifi_level")) {
                            JSONObject data = new JSONObject(result);
                            int wifiLevel = data.getInt("wifi_level");
                            Message msg = new Message();
                            msg.what = wifiLevel;
                            actionBarView.onMessageEvent(23456, msg);
                        }
                        if (result.contains("spotlight_switch")) {
                            JSONObject setData = new JSONObject(result);
                            if (setData.has("spotlight_switch")) {
                                Log.e("aaa", "查询灯光     " + result);

                                spotlightState = setData.getInt("spotlight_switch");
                                Message msg = new Message();
                                msg.what = spotlightState;
                                // Only low-power devices whose device_capacities contains "56"
                                // show the spotlight on the portrait view; the stored state
                                // updates for every device.
                                if (deviceItem != null && deviceItem.isLowpowerDevice() && deviceItem.device_capacities.contains("56")) {
                                    portMediaView.onMessageEvent(65536, msg);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Every active result goes on to onPlayEvent after parsing, including
                    // spotlight switch results and command results.
                    onPlayEvent(errorCode, ok, result);
                }
            }
        };
        accSetEngine.setResultCallback(accSetListener);
        // The timer starts only after accSetEngine is created above. sendStreamPing and
        // sendStreamAck skip the call once onDestroy has nulled the engine, and the first ping
        // fires 100 ms later.
        scheduleTasks();
        if (presenter != null) {
            presenter.onPlayerAttached(player);
        }
        streamType = UserPrefs.userPrefs().getUserInt("streamtype_" + deviceItem.physical_id, 2);
        // The caption is 2 only when the stream type is 2 and 0 otherwise; a stored 1, for
        // example, gives caption 0.
        int caption = streamType == 2 ? 2 : 0;

        // The response is only logged, and the player is returned whatever the outcome.
        DeviceApi.getLiveVideoUrl(deviceItem.physical_id, 1, deviceItem.channel_id, caption, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errorCode, JSONObject json) {
                Log.e("aaa", "唤醒A " + json.toString());

            }
        });
        return player;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        deviceStore = DevUpgradeIgnoreStore.getInstance();
        (presenter = new PlayerEventDispatcher()).addListener(freeCloudView);
        presenter.addListener(actionBarView);
        presenter.addListener(statusView);
        presenter.addListener(portMediaView);
        presenter.addListener(landMediaView);
        // cameraPlayView and callingView may be null and are added only when present; the other views
        // are assumed present.
        if (cameraPlayView != null) {
            presenter.addListener(cameraPlayView);
        }
        if (callingView != null) {
            presenter.addListener(callingView);
        }
        presenter.attach(this, (DevicePlayer) getPlayer(), this);
        onInitExtras(savedInstanceState);
        if (isMultiChannelDevice()) {
            (liveAdapter = new MultiCameraAdapter(getActivity(), deviceItem)).setItemClickListener(new MultiCameraAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int channel) {
                    // A click on the channel that is already active does nothing.
                    if (channelIndex != channel) {
                        channelIndex = channel;
                        FragmentActivity activity = getActivity();
                        if (activity instanceof CameraPlayActivity) {
                            ((CameraPlayActivity) activity).selectChannel(channel);
                        }
                        // For type 30, the battery level and capability bits of the chosen passive
                        // device are copied onto deviceItem. When bit 0 of device_capacity is set,
                        // 0x10800 sets extend bits 16 and 11 and 0x80 sets supply bit 7. When bit
                        // 0 is clear, clearBit clears those same bits if they are set.
                        if (deviceItem.type() == 30) {
                            ArrayList<AccessItem> passiveDevices = deviceItem.passive_device;
                            // A channel index past the end of passive_device, or a null list,
                            // skips the copy.
                            if (passiveDevices != null && channelIndex < passiveDevices.size()) {
                                AccessItem access = deviceItem.passive_device.get(channelIndex);
                                if (access != null) {
                                    deviceItem.battery_level = access.battery_level;
                                    // 子设备能力位同步到当前设备
                                    if ((access.device_capacity & 1) != 0) {
                                        deviceItem.device_extend_capacity |= 0x10800L;
                                        deviceItem.device_supply_capacity |= 0x80L;
                                    } else {
                                        if (deviceItem.isExtendValid(11, false)) {
                                            deviceItem.device_extend_capacity = CommonUtils.clearBit(deviceItem.device_extend_capacity, 11, 64);
                                        }
                                        if (deviceItem.isExtendValid(16, false)) {
                                            deviceItem.device_extend_capacity = CommonUtils.clearBit(deviceItem.device_extend_capacity, 16, 64);
                                        }
                                        if (deviceItem.isExtendValid(7, true)) {
                                            deviceItem.device_supply_capacity = CommonUtils.clearBit(deviceItem.device_supply_capacity, 7, 64);
                                        }
                                    }
                                }
                            }
                        }
                        // A single device restarts play on the new channel; groups and NVRs
                        // refresh device info instead. The grid then closes and event 401 carries
                        // the channel.
                        updateStatus(!deviceItem.isGroup() && !deviceItem.isNvr() ? PlayStatusCodes.PlayStatus.STATUS_START_PLAY
                                : PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                        gridContainer.setVisibility(View.GONE);
                        EventBusHelper.post(new EventMessage(401, channel));
                    }
                }
            });
            gridView.setAdapter(liveAdapter);
            gridView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            gridView.setItemAnimator(new DefaultItemAnimator());
            // The grid starts hidden, and onDeviceReady toggles it open.
            gridContainer.setVisibility(View.GONE);
            ViewVisibilityHandler visibilityHandler = new ViewVisibilityHandler();
            gridContainer.setVisibilityListener(visibilityHandler);
            gridContainer.setOnClickListener(visibilityHandler);
            ((CameraPlayActivity) getActivity()).selectChannel(channelIndex);
        } else {
            // Single-channel layouts may lack the grid container, so it is null-checked here.
            if (gridContainer != null) {
                gridContainer.setVisibility(View.GONE);
            }
        }
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);
    }

    /**
     * Empty hook that initData calls after the presenter is attached.
     */
    protected void onInitExtras(Bundle savedInstanceState) {
    }

    /**
     * Keeps the activity's title arrow and auto-rotation in line with the grid. While the grid is
     * shown the arrow points up and auto-rotation is disabled; hiding the grid enables it again.
     * The handler assumes the host is CameraPlayActivity.
     */
    private class ViewVisibilityHandler implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        @Override
        public void onVisibilityChanged(int visibility) {
            boolean isUp = false;

            if (visibility == View.VISIBLE) {
                isUp = true;
            }
            ((CameraPlayActivity) getActivity()).setTitleArrowUp(isUp);

            if (visibility == View.VISIBLE) {
                disableAutoRotate();
            } else {
                enableAutoRotate();
            }
        }

        @Override
        public void onClick(View v) {
            // Only taps on the container or the grid view itself close the grid; taps that reach
            // this listener from any other view are ignored.
            if (v.getId() != R.id.fl_scroll_grid_view_multi_row && v.getId() != R.id.scroll_grid_view_multi_row)
                return;
            gridContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void findViews() {
        Logger.logDebug();
        // cameraPlayView and callingView may come back null here, which is why initData checks
        // them. 9:16 devices get the reversed gradient behind the portrait media view.
        gridContainer = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
        gridView = (RecyclerView) findView(R.id.scroll_grid_view_multi_row);
        freeCloudView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);

        portMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_port);
        landMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);

        actionBarView = (CameraActionBarView) findView(R.id.camera_action_view);
        statusView = (CameraStatusView) findView(R.id.status_view);

        cameraPlayView = (CameraPlayView) findView(R.id.camera_play_view);
        callingView = (CameraCallingView) findView(R.id.camera_calling_view);

        if (is9vs16Device()) {
            portMediaView.setBackgroundResource(R.drawable.gradient_reverse);
        }
    }

    @Override
    protected AbsPlayView createPlayView(View fragmentRootView) {
        Logger.logDebug();
        YuvPlayView playView = (YuvPlayView) cameraPlayView.getPlayView();
        if (is9vs16Device()) {
            playView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
            playView.setViewRatio(9f / 16f);
            setAutoRotate(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return playView;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Empty hook that onDestroy calls before the settings engine is destroyed.
     */
    protected void onReleaseExtras() {
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Logger.logDebug();
        View rootView = null;
        if (is9vs16Device()) {
            rootView = inflater.inflate(R.layout.media_fragment_play_live_dbell_10, container, false);
        } else {
            rootView = inflater.inflate(R.layout.media_fragment_play_live, container, false);
        }
        return rootView;
    }

    @Override
    public void onPlayInfo(int type, int param) {
        // Play info reaches the views only while the fragment is active.
        if (isActive()) {
            if (presenter != null) {
                presenter.onFlagState(type, param);
            }
        }
    }

    @Override
    public void onPlayEvent(int eventType, boolean ok, String result) {
        if (result.contains("spotlight_switch_result")) {
            try {
                JSONObject data = new JSONObject(result);
                // The state flips only when desc is "common set ok", result_reason is "OK" and
                // spotlight_switch_result is "ok". State 0 then becomes 1, and 1 becomes 0. A
                // missing key throws, the exception is printed, and the state is left unchanged.
                if (data.getString("desc").equals("common set ok")) {
                    if (data.getString("result_reason").equals("OK")) {
                        if (data.getString("spotlight_switch_result").equals("ok")) {
                            if (spotlightState != 1) {
                                spotlightState = 1;
                            } else {
                                spotlightState = 0;
                            }
                            Message msg = new Message();
                            msg.what = spotlightState;

                            if (deviceItem != null && deviceItem.isLowpowerDevice() && deviceItem.device_capacities.contains("56")) {

                                portMediaView.onMessageEvent(65536, msg);

                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        Logger.logDebugMessage("onCmdResult = " + eventType + " -- ok = " + ok + " -- content = " + result);
        if (isActive()) {
            if (presenter != null) {
                presenter.onResult(eventType, ok, result);
            }
            switch (eventType) {
                // A failure of event 1 or 33 whose text is "Device is offline" (any letter case)
                // gives OFFLINE. Any other text, including empty, gives a connection timeout.
                // Events 2 and 16 change status only on success.
                case 1:
                case 33:
                    if (!ok) {
                        if (!TextUtils.isEmpty(result) && result.equalsIgnoreCase("Device is offline")) {
                            updateStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
                        } else {
                            updateStatus(PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                        }
                    }
                    break;
                case 2:
                    if (ok) {
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_STOP_PLAYING);
                    }
                    break;
                case 16:
                    if (ok) {
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDeviceReady() {
        // Every call flips the grid, so two calls leave it as it was.
        if (gridContainer != null) {
            gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The presenter gets the new configuration. The talking state is then copied from the view
        // that was active to the one taking over, so an ongoing talk carries across rotation.
        presenter.onConfigChanged(newConfig);

        if (isMultiChannelDevice())
            gridContainer.setVisibility(View.GONE);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landMediaView.setTalking(portMediaView.getTalking());
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portMediaView.setTalking(landMediaView.getTalking());
        }
    }

    @Override
    public void onError(int playId, String result) {
        // Errors reach the views only while the fragment is active.
        if (isActive()) {
            if (presenter != null) {
                presenter.onError(playId, result);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are cleared first. The timer is cancelled before the engine is destroyed and
        // set to null, and each timer task reads the engine into a local and null-checks it, so a
        // task already running sees either the engine or null. Any upgrade dialog is then
        // dismissed and the player stopped before the base class tears down.
        presenter.clearListeners();
        try {
            timer.cancel();
        } catch (Exception e) {

        }
        if (playView instanceof YuvPlayView) {
            ((YuvPlayView) playView).releaseSensor();
        }
        onReleaseExtras();
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
        }
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) player.stopPlay();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Clearing visible stops the timer tasks. The pause status stops the player and stream
        // unless shouldSkipStatus drops it, for example while the device is offline.
        super.onPause();
        visible = false;
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // The stream resumes only when a refresh has already run and the device is not offline;
        // otherwise device info is refreshed.
        if (isResumePending && !isDeviceOffline()) {
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
        }

        // motion_detection of the first returned entry goes to the portrait view as message 32768.
        // A failed request, an empty array or a missing key ends in the empty catch.
        DeviceApi.getDeviceListByIds(getCurrentDevice().physical_id, (errcode, result) -> {
            try {
                JSONArray dataArray = result.getJSONArray("data");
                int motionDetection = ((JSONObject) dataArray.get(0)).getInt("motion_detection");
                Message msg = new Message();
                msg.what = motionDetection;
                portMediaView.onMessageEvent(32768, msg);
            } catch (Exception e) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The current configuration is sent on each start, so the views match the orientation
        // again after the fragment returns.
        presenter.onConfigChanged(getResources().getConfiguration());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Channel operation 3 is sent for the current channel on every stop while the engine
        // exists.
        if (accSetEngine != null) {
            accSetEngine.sendChannelOperation(3, channelIndex);

        }
    }

    private void startPlayback(int channel) {
        // canPlay may post STATUS_PERMISSION_LIMITED, which re-enters updateStatus. For example,
        // REFRESH_DEV_INFO leads to startPlayback, then canPlay, then the permission status, which
        // shouldSkipStatus records and passes to the presenter before it returns true.
        if (canPlay()) {
            cameraPlayView.onChannelChanged(channel);
            switchChannel(channel);
            DevicePlayer player = (DevicePlayer) getPlayer();
            if (player != null) {
                Log.e("aaa", "点播类型    " + streamType);
                player.startLive(streamType);
            }
        }
    }

    /**
     * Compares each reported device with the group's children, or with passive devices for type 1,
     * and stops at the first match that is not ignored. With showForce, a first pass accepts only
     * a match that is the current device. For groups the second pass keeps that condition; for
     * type 1 it does not. Other device types only consult the ignore store.
     */
    private void refreshUpgradeList(boolean showForce) {
        boolean refresh = false;

        // 只提示一个设备
        for (DeviceItem reportDevice : (List<DeviceItem>) upgradeDevices) {
            if (deviceItem.isGroup()) {
                List<DeviceItem> accessDevices = deviceItem.devices;

                if (showForce) { // 首次弹出，现有当前设备的提示
                    for (int i = 0; i < accessDevices.size(); ++i) {
                        if (reportDevice.physical_id.equals(accessDevices.get(i).physical_id)
                                && !deviceStore.isIgnored(reportDevice.physical_id)
                                && reportDevice.physical_id.equals(getCurrentDevice().physical_id)) {
                            refresh = true;
                            break;
                        }
                    }
                    if (refresh) {
                        break;
                    }
                }
                for (int i = 0; i < accessDevices.size(); ++i) {
                    if (reportDevice.physical_id.equals(accessDevices.get(i).physical_id)
                            && !deviceStore.isIgnored(reportDevice.physical_id)
                            && (!showForce || reportDevice.physical_id.equals(getCurrentDevice().physical_id))) {
                        refresh = true;
                        break;
                    }
                }
            } else if (deviceItem.type() == 1) {
                List<AccessItem> accessDevices = deviceItem.passive_device;

                if (accessDevices != null) {

                    if (showForce) { // 首次弹出，现有当前设备的提示
                        for (int i = 0; i < accessDevices.size(); ++i) {
                            if (reportDevice.physical_id.equals(accessDevices.get(i).physical_id)
                                    && !deviceStore.isIgnored(reportDevice.physical_id)
                                    && reportDevice.physical_id.equals(getCurrentDevice().physical_id)) {
                                refresh = true;
                                break;
                            }
                        }
                        if (refresh) {
                            break;
                        }
                    }

                    for (int i = 0; i < accessDevices.size(); ++i) {
                        if (reportDevice.physical_id.equals(accessDevices.get(i).physical_id)
                                && !deviceStore.isIgnored(reportDevice.physical_id)) {
                            refresh = true;
                            break;
                        }
                    }
                } else {
                    if (reportDevice.physical_id.equals(deviceItem.physical_id)) {
                        deviceStore.isIgnored(reportDevice.physical_id);
                    }
                }
            } else {
                if (reportDevice.physical_id.equals(deviceItem.physical_id)) {
                    deviceStore.isIgnored(reportDevice.physical_id);
                }
            }

            if (refresh) {
                break;
            }

        }
    }

    private void handleStatusAction(PlayStatusCodes.PlayStatus status) {
        // Handles a tap on a status. Offline, permission-limited and camera-off retry through a
        // device info refresh. Network unavailable opens the Wi-Fi settings. Any other status
        // refreshes when the current device is switched off and starts play when it is on.
        switch (status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE: {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                break;
            }
            default:
                if (!getCurrentDevice().isDeviceon()) {
                    updateStatus(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                } else {
                    updateStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                }
                break;
        }

    }

    private void updateStatusAfterUpgrade(PlayStatusCodes.PlayStatus status) {
        // While reported devices remain, the list is scanned again instead of replaying. When the
        // list is empty, the player is reset on the same play type and channel, and the status is
        // then applied.
        if (!CommonUtils.isListEmpty(upgradeDevices)) {
            refreshUpgradeList(false);
        } else {
            resetPlayer(getPlayType(), channelIndex);
            updateStatus(status);
        }
    }

    /**
     * 获取设备升级状态
     */
    public void checkUpgradeState() {
        // Each battery reading calls this. Because the flag is set only on a matching device with
        // update_state 3, a failed or non-matching report lets the next reading try again.
        if (upgradeChecked) {
            return;
        }
        final DeviceItem current = getCurrentDevice();
        if (current == null) {
            return;
        }
        DeviceManager.getInstance().reportAllVersions(new DeviceManager.ResultListCallback() {
            @Override
            public void onResult(int errorCode, List data) {
                if (ErrorCodes.isSuccess(errorCode)) {
                    if (!CommonUtils.isListEmpty(data)) {
                        List<DeviceItem> iterator = data;
                        for (DeviceItem each : iterator) {
                            // Entries are matched to the current device by physical_id; other
                            // devices are skipped.
                            if (!current.physical_id.contentEquals(each.physical_id)) {
                                continue;
                            }
                            // A matching device in any other state ends the scan at once without
                            // setting the flag.
                            if (each.update_state != 3) {
                                Log.e("aaa", "升级状态不对");
                                return;
                            }
                            upgradeChecked = true;
                            if (each.isForceUpgrade()) {
                                showForceUpgradeDialog(each);
                                Log.e("aaa", "强制升级===========  " + each.device_name);

                            } else {
                                Log.e("aaa", "普通升级===========  " + each.device_name);
                            	showUpgradeDialog(each);
                            }
                        }
                    }
                }
            }
        });
    }

    private boolean fetchPassiveDevices() {
        // Asks the manager to upload the versions for deviceItem. A non-empty reported list is
        // stored and scanned with showForce. The return value is the manager's result, or false
        // when there is no manager.
        if (deviceManager != null) {
            return deviceManager.uploadDeviceVersions(deviceItem, true,
                    new DeviceManager.ResultListCallback() {

                        @Override
                        public void onResult(int errorCode, List data) {
                            if (ErrorCodes.isSuccess(errorCode)) {
                                if (!CommonUtils.isListEmpty(data)) {
                                    if (data.size() > 0) {
                                        upgradeDevices = data;
                                        refreshUpgradeList(true);
                                    }
                                }
                            }
                        }
                    });
        }

        return false;
    }

    private void showUpgradeDialog(final DeviceItem device) {
        // The normal dialog is skipped while the fragment is inactive or another dialog is held.
        // It is also skipped after either of its buttons has been pressed once, because
        // upgradeDismissed is never cleared.
        if (!isActive() || upgradeDialog != null) {
            return;
        }

        if (upgradeDismissed) {//一次性
            return;
        }
        upgradeDialog = DialogUtils.showForceUpgradeWithCancelDialog(context, device, false,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradeDismissed = true;
                        // The ignore record and list cleanup run only while the dialog is still
                        // held, so a second click after it was cleared changes nothing. Cancelling
                        // adds the id to the ignore store, removes the device from upgradeDevices
                        // and scans what remains.
                        if (upgradeDialog != null) {
                            upgradeDialog.dismiss();
                            upgradeDialog = null;

                            //add ignore device id
                            deviceStore.addIgnored(device.physical_id);

                            if (upgradeDevices != null && upgradeDevices.size() > 0) {
                                for (int i = 0; i < upgradeDevices.size(); ++i) {
                                    if (((DeviceItem) (upgradeDevices.get(i))).physical_id.equals(device.physical_id)) {
                                        upgradeDevices.remove(i);
                                        break;
                                    }
                                }
                            }

                            if (!CommonUtils.isListEmpty(upgradeDevices)) {
                                refreshUpgradeList(false);
                            }
                        }
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradeDismissed = true;
                        if (upgradeDialog != null) {
                            upgradeDialog.dismiss();
                            upgradeDialog = null;
                        }
                        // A battery of 10 or less shows the tip instead of upgrading; 11 opens the
                        // upgrade screen.
                        if (battery<=10){
                            showLowBatteryTip();
                            return;
                        }
                        startUpgradeActivity(device);


                    }
                });
    }

    private void showForceUpgradeDialog(final DeviceItem device) {
        // A dialog that is held but no longer showing gets replaced; one that is still showing
        // blocks a new dialog.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            return;
        }
        upgradeDialog = DialogUtils.showForceUpgradeDialog(context, device, false, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same 10% limit applies here. The upgrade starts only above it.
                if (battery <= 10){
                    showLowBatteryTip();
                    return ;
                }
                DeviceManager.getInstance().startUpgrade(device, new MomentCallbacks.ResultListener() {

                    @Override
                    public void onResult(int errorCode) {
                        // On success the dialog is closed and the upgrade screen opens with the
                        // device. On failure a toast shows the error message, and the force dialog
                        // stays.
                        if (ErrorCodes.isSuccess(errorCode)) {
                                if (upgradeDialog != null) {
                                    upgradeDialog.dismiss();
                                    upgradeDialog = null;
                                }
                                Intent upIntent = new Intent(context, UpdateDeviceActivityLowPower.class);
                                upIntent.putExtra("device_item", device);
                            	startActivity(upIntent);
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                        }
                    }
                });
            }
        });
    }

    private void startUpgradeActivity(DeviceItem device) {
        // Both upgrade flows open this screen with the device under "device_item".
        Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
        intent.putExtra("device_item", device);
        startActivity(intent);
    }

    public void showLowBatteryTip() {
        DialogUtils.showSimpleDialog(context,
                "The battery level is too low for upgrading.\nPlease charge the battery to more than 10% before upgrading.",
                R.string.ok);
    }

    //开启或关闭设备电源
    private void turnOnCamera() {
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPENING);
        if (deviceManager != null) {
            deviceManager.turnOn(getCurrentDevice(), new MomentCallbacks.ResultListener() {

                @Override
                public void onResult(int errorCode) {
                    if (ErrorCodes.isSuccess(errorCode)) {
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isLive())
                            startPlayback(channelIndex);
                    } else {
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtils.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    public void updateStatus(PlayStatusCodes.PlayStatus status) {
        Logger.logDebugMessage("updateStatus status:" + status);
        // Central entry point for statuses. shouldSkipStatus may drop the status. Otherwise the
        // presenter hears it first, and only the statuses listed below trigger extra work.
        if (shouldSkipStatus(status)) {
            return;
        }

        if (presenter != null) {
            presenter.onStatusChanged(status);
        }
        switch (status) {
            case STATUS_REFRESH_DEV_INFO:
                // Marks a refresh as done for onResume, then starts playback. For a single device
                // it then either queries the device info or runs the upgrade version report.
                isResumePending = true;
                startPlayback(channelIndex);
                if (!deviceItem.isGroup() && !deviceItem.isNvr()) {
                    DeviceItem current = getCurrentDevice();

                    // New-platform devices fetch their device info from the api. Other devices go
                    // through fetchPassiveDevices and its upgrade report.
                    if (current.isNewPlatformDevice()) {
                        DeviceApi.getDeviceListByIds(current.physical_id, new HttpRequestManager.OnHttpResultListener() {

                            @Override
                            public void onHttpResult(int errorCode, JSONObject json) {
                                handleDeviceInfo(errorCode, json);
                            }
                        });
                    } else {
                        fetchPassiveDevices();
                    }
                }
                break;
            case STATUS_START_PLAY:
                Log.e("aaa", "点播啊   STATUS_START_PLAY -- mCurrChannel = " + channelIndex);
                // The first START_PLAY is swallowed. firstPlay then stays false, so every later
                // one starts playback.
                if (firstPlay) {
                    firstPlay = false;
                    break;
                }
                startPlayback(channelIndex);
                break;
            case STATUS_START_PLAY_H264:
                Logger.logDebugMessage("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
                break;
            case STATUS_START_PLAY_H265:
                Logger.logDebugMessage("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
                break;
            case STATUS_PAUSE_PLAYING:
                // Pause stops both the player and the stream, and does so only when a player
                // exists.
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stopPlay();
                    stopStream();
                }
                break;
            case STATUS_RESUME_PLAYING:
                startPlayback(channelIndex);
                break;
        }
    }

    /**
     * On success each device entry is parsed, and group entries that carry "gid" are skipped. An
     * online current device that is switched off gives CAMERA_OFF; one with shared video off gives
     * PERMISSION_LIMITED. A parse failure gives PLAY_FAILED, and the checks still run.
     */
    private void handleDeviceInfo(int errorCode, JSONObject json) {
        if (ErrorCodes.isSuccess(errorCode)) {
            try {
                if (deviceItem.isGroup()) {
                    JSONArray jarr = json.getJSONArray("data");
                    for (int i = 0; i < jarr.length(); ++i) {
                        JSONObject jsonObj = jarr.getJSONObject(i);
                        if (!jsonObj.has("gid")) { //ignore gid item
                            updateDeviceInfo(DeviceItem.createFromJson(jsonObj));
                        }
                    }
                } else {
                    JSONArray devArr = json.getJSONArray("data");
                    // A non-group device uses only the first entry; an empty array throws and
                    // leads to PLAY_FAILED.
                    JSONObject jsonDev = devArr.getJSONObject(0);
                    updateDeviceInfo(DeviceItem.createFromJson(jsonDev));
                }
            } catch (JSONException e) {
                stopDevicePlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
            }
            // This local hides the field, and getCurrentDevice picks the device to check.
            DeviceItem deviceItem = getCurrentDevice();
            if (deviceItem.isOnline()) {
                if (!deviceItem.isDeviceon()) {
                    stopDevicePlayer();
                    updateStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF);
                } else if (deviceItem.isSharedVideoOff()) {
                    stopDevicePlayer();
                    updateStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
                }
            }
        } else if (ErrorCodes.isNetworkUnavailable(errorCode)) {
            stopDevicePlayer();
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopDevicePlayer();
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
        }
        // UPDATE_DEV_INFO is always posted last, but shouldSkipStatus drops it when
        // permission-limited was the last accepted status.
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    private void stopDevicePlayer() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.stopPlay();
        }
    }

    /**
     * Pause, resume and timeout are dropped after camera-off, permission-limited, offline or
     * open-failed. They are also dropped after network-unavailable while the preference
     * key_network_available is false. Example: with oldStatus OFFLINE, a pause is dropped and
     * oldStatus stays OFFLINE.
     */
    private boolean shouldSkipStatus(PlayStatusCodes.PlayStatus status) {
        Logger.logDebugMessage("mOldStatus = " + oldStatus + " -- newStatus = " + status + " -- network = " + DecodePrefs.getDecodeBoolean("key_network_available", false));
        if (status == PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING || status == PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING || status == PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if (oldStatus == PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF || oldStatus == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED || oldStatus == PlayStatusCodes.PlayStatus.STATUS_OFFLINE || oldStatus == PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPEN_FAILED) {
                return true;
            } else if (oldStatus == PlayStatusCodes.PlayStatus.STATUS_NETWORK_UNAVAILABLE && !DecodePrefs.getDecodeBoolean("key_network_available", false)) {
                return true;
            }

        } else if (status == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED) {
            // PERMISSION_LIMITED is always reported as skipped, but only after the presenter hears
            // it and it is recorded. The switch in updateStatus therefore never handles it.
            presenter.onStatusChanged(status);
            oldStatus = status;
            return true;
        }
        // While permission-limited stands, every status other than REFRESH_DEV_INFO is dropped.
        if (oldStatus == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED && status != PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO) {
            return true;
        }
        oldStatus = status;
        return false;
    }

    public void sendLiveKeepAlive() {
        // Runs on the timer thread every 3000 ms and sends op_type 5 only while the fragment is
        // visible and active. Replies arrive in accSetListener.
        if (!visible) return;
        if (!isActive()) {
            return;
        }
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("op_type", 5);
            jsonParams.put("physical_id", deviceItem.physical_id);
        } catch (JSONException e) {

        }
        if (accSetEngine != null) {
            accSetEngine.getCommonConfig(jsonParams.toString());
        }
    }

    // 查询设备信息的 键值对模式
    public void requestSpotlightState() {
        // The spotlight_switch value in the answer is parsed by the engine callback, which updates
        // spotlightState.
        if (!isActive()) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {


            obj.put("get_type", "spotlight_switch");
            obj.put("physical_id", deviceItem.physical_id);
        } catch (JSONException e) {

        }

        if (accSetEngine != null) {
            accSetEngine.getCommonConfig(obj.toString());
        }
    }

    /**
     * Set on the first video frame so the spotlight query is sent once.
     */
    boolean spotlightRequested = false;

    /**
     * Set by either button of the normal upgrade dialog; it blocks that dialog for the rest of the
     * fragment's life.
     */
    boolean upgradeDismissed = false;

    // 开灯/关灯 的键值对模式
    public void sendSpotlightSwitch() {
        // Requests the opposite of spotlightState as the string "1" or "0". spotlightState itself
        // changes only when onPlayEvent sees a successful result. Unlike the query, this message
        // carries no physical_id.
        if (!isActive()) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("msg_type", "spotlight_switch");

            if (spotlightState != 1) {
                obj.put("switch", "1");
            } else {
                obj.put("switch", "0");
            }


        } catch (JSONException e) {
        }

        if (accSetEngine != null) {
            Log.e("aaa", "设置灯光     " + obj.toString());
            accSetEngine.setCommonConfig(obj.toString());
        }
    }

    /**
     * Allows one low-power warning per fragment; either warning form clears it.
     */
    boolean lowPowerWarnEnabled = true;

    void showLowPowerWarning(int battery) {
        // A null context returns without using up the warning. The callback only passes positive
        // values: 4 to 20 shows a toast (15, for example), and 1 to 3 shows a dialog (3, for
        // example). Above 20 nothing is shown.
        if (!lowPowerWarnEnabled || battery > 20 || getContext() == null) {
            return;
        }
        if (battery > 3) {
            Toast.makeText(getContext(), "The device is with low power, please charge it in time!", Toast.LENGTH_SHORT).show();
            lowPowerWarnEnabled = false;
        } else {
            lowPowerWarnEnabled = false;
            DialogUtils.showSimpleDialog(getContext(), "The device is about to run out of power, please charge it in time!", R.string.ok);
        }
    }




    public void sendStreamAck() {
        // Sends op_type 6, gated only by visible. The engine is read once into a local, so the
        // null check and the call use the same reference even if onDestroy sets the field to null
        // in between.
        if (!visible) return;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("op_type", 6);
            jsonParams.put("physical_id", this.deviceItem.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DeviceAccSetEngine engine = this.accSetEngine;
        if (engine != null) {
            engine.getCommonConfig(jsonParams.toString());
        }
    }

    public void sendStreamPing() {
        // Same pattern as the ack task with op_type 4; its first run comes 100 ms after
        // scheduling.
        if (!visible) return;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("op_type", 4);
            jsonParams.put("physical_id", this.deviceItem.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DeviceAccSetEngine engine = this.accSetEngine;
        if (engine != null) {
            engine.getCommonConfig(jsonParams.toString());
        }

    }

    @Override
    protected void onEvent(EventMessage event) {
        // Both 310 and 311 dismiss any upgrade dialog and remove the device from upgradeDevices.
        // 310 does more only when the list is non-empty. It records the id as ignored, copies the
        // upgrade fields onto the matching device, sets supply bit 30 (0x40000000), saves the
        // device and refreshes.
        int what = event.what;
        if (what == 310) {
            if (upgradeDialog != null) {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
            if (upgradeDevices != null && upgradeDevices.size() > 0) {
                final DeviceItem upgraded = (DeviceItem) event.obj;
                for (int i = 0; i < upgradeDevices.size(); ++i) {
                    if (((DeviceItem) upgradeDevices.get(i)).physical_id.equals(upgraded.physical_id)) {
                        upgradeDevices.remove(i);
                        deviceStore.addIgnored(upgraded.physical_id);
                        break;
                    }
                }
                // For groups, only the child whose id matches gets the fields and is saved; the
                // refresh follows at once.
                if (deviceItem.isGroup()) {
                    for (int i = 0; i < deviceItem.devices.size(); ++i) {
                        DeviceItem child = deviceItem.devices.get(i);
                        if (!child.physical_id.equals(upgraded.physical_id)) {
                            continue;
                        }
                        child.last_version = upgraded.last_version;
                        child.update_url = upgraded.update_url;
                        child.update_state = upgraded.update_state;
                        child.silence_upgrade = upgraded.silence_upgrade;
                        child.device_supply_capacity |= 0x40000000L;
                        if (deviceManager != null) {
                            deviceManager.saveDevice(child, -1, null);
                        }
                        break;
                    }
                    updateStatusAfterUpgrade(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                    return;
                }
                // An NVR updates itself when the id matches. Otherwise the matching passive device
                // is loaded and updated asynchronously, and the refresh does not wait for the
                // load.
                if (deviceItem.isNvr()) {
                    if (deviceItem.physical_id.equals(upgraded.physical_id)) {
                        deviceItem.last_version = upgraded.last_version;
                        deviceItem.update_url = upgraded.update_url;
                        deviceItem.update_state = upgraded.update_state;
                        deviceItem.silence_upgrade = upgraded.silence_upgrade;
                        deviceItem.device_supply_capacity |= 0x40000000L;
                        if (deviceManager != null) {
                            deviceManager.saveDevice(deviceItem, -1, null);
                        }
                    } else {
                        ArrayList<AccessItem> passiveDevices = deviceItem.passive_device;
                        if (passiveDevices != null) {
                            for (int i = 0; i < passiveDevices.size(); ++i) {
                                AccessItem access = passiveDevices.get(i);
                                if (!access.physical_id.equals(upgraded.physical_id)) {
                                    continue;
                                }
                                if (deviceManager != null) {
                                    deviceManager.loadDevice(access.physical_id, new DeviceManager.DeviceItemCallback() {
                                        @Override
                                        public void onDevice(DeviceItem device) {
                                            if (device != null) {
                                                device.last_version = upgraded.last_version;
                                                device.update_url = upgraded.update_url;
                                                device.update_state = upgraded.update_state;
                                                device.silence_upgrade = upgraded.silence_upgrade;
                                                device.device_supply_capacity |= 0x40000000L;
                                                deviceManager.saveDevice(device, -1, null);
                                            }
                                        }
                                    });
                                }
                                break;
                            }
                        }
                    }
                    updateStatusAfterUpgrade(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                    return;
                }
                // Other devices reload deviceItem and refresh inside the callback, so no refresh
                // happens without a manager.
                if (deviceManager != null) {
                    deviceManager.loadDevice(deviceItem.physical_id, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDevice(DeviceItem device) {
                            if (device != null) {
                                deviceItem = device;
                                device.device_supply_capacity |= 0x40000000L;
                                deviceManager.saveDevice(deviceItem, -1, null);
                            }
                            updateStatusAfterUpgrade(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                        }
                    });
                }
            }
        } else if (what == 311) {
            if (upgradeDialog != null) {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
            if (upgradeDevices != null && upgradeDevices.size() > 0) {
                DeviceItem upgraded = (DeviceItem) event.obj;
                for (int i = 0; i < upgradeDevices.size(); ++i) {
                    if (((DeviceItem) upgradeDevices.get(i)).physical_id.equals(upgraded.physical_id)) {
                        upgradeDevices.remove(i);
                        break;
                    }
                }
            }
            // After 311 this runs even when the list was already empty, which resets the player
            // and posts START_PLAY.
            updateStatusAfterUpgrade(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open grid consumes the back press and closes; otherwise the base class handles it.
        if (gridContainer != null && gridContainer.getVisibility() == View.VISIBLE) {
            gridContainer.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }
}
