/*
 * Drives live video for one device on the camera play screen. createPlayer picks a DevicePlayer
 * subclass by device type and channel, and updateStatus acts as the one state machine that starts,
 * pauses, resumes and refreshes playback. Player callbacks (onPlayEvent, onPlayInfo, onMessage,
 * onError) go first to the panel views through a PlayerEventDispatcher and are then mapped to
 * PlayStatus values. A DeviceAccSetEngine carries side requests such as the alarm switch, battery
 * and Wi-Fi queries and heartbeats; the queries and heartbeats repeat on a java.util.Timer while
 * the fragment is resumed. Device info is refetched over HTTP on resume, and firmware-upgrade
 * lists feed dialogs whose outcomes return through onEvent.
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

import com.cydedex.AppResources;
import com.cydedex.ui.doorbell.CallingController;
import com.cydedex.BrandConfig;
import com.cydedex.data.DevUpgradeIgnoreStore;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.NetPlayer;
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
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;

import alert.home.AlarmNavigator;
import account.DeviceManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.api.OpReporter;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.playback2.BaseDeviceActivity;
import app.playback2.PlayerFragment;
import app.player.listener.PlayerEventDispatcher;
import app.player.PlayerCallback;
import app.player.PlayStatusCodes.PlayStatus;
import app.prefs.DecodePrefs;
import app.ui.preview.MultiCameraAdapter;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class LivePlayFragment extends PlayerFragment implements PlayerCallback {
    private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    private CameraLiveMediaView portPlayView;
    private CameraLiveMediaView landPlayView;
    private CameraActionBarView actionBarView;
    private CameraStatusView statusView;
    protected CameraPlayView cameraPlayView;
    protected CameraCallingView callingView;
    private VisibilityListenerFrameLayout gridVisibilityLayout;
    private RecyclerView gridRecyclerView;
    private MultiCameraAdapter gridAdapter;
    private DevUpgradeIgnoreStore deviceStore;
    private int lastChannel = -1;
    /**
     * Set only when STATUS_REFRESH_DEV_INFO is handled. onResume resumes directly only after that
     * has happened at least once and the device is online; otherwise it refreshes device info
     * first.
     */
    private boolean pendingResume = false;
    /**
     * Last status accepted by shouldIgnoreStatus. Each new status is compared against it, so
     * pause, resume and timeout requests are dropped while the device is in a blocking state.
     */
    private PlayStatus currentStatus;
    protected PlayerEventDispatcher playerController;
    final DeviceManager deviceManager = DeviceManager.getInstance();
    /**
     * Raw list of DeviceItem from uploadDeviceVersions. Entries are removed as upgrades are
     * ignored or completed, and finishUpdateStatus only restarts playback once the list is empty
     * or null.
     */
    private List deviceList; // devices reported as upgradable
    protected Dialog loadingDialog;
    /**
     * Last value seen by OnAbsoluteTime, so a repeated identical value does not redraw the
     * overlay.
     */
    private int lastAbsoluteTime = 0;

    /**
     * java.util.Timer runs both periodic tasks on a single background thread, not the UI thread.
     */
    Timer timer = new Timer();
    /**
     * startTimers creates each task at most once, so a non-null task means its schedule is already
     * running.
     */
    TimerTask queryTask;
    TimerTask heartbeatTask;

    /**
     * Current upgrade dialog. It is package-private so UpgradeResultListener can dismiss and clear
     * it after an upgrade starts successfully.
     */
    Dialog confirmDialog;

    /**
     * Time in milliseconds of the last accepted toggleAlarm call. The initial -1 lets the first
     * call through.
     */
    long lastSwitchTime = -1;
    /**
     * Alarm state as last reported or confirmed by the device: 1 means on and any other value is
     * shown as off. pendingAlarmSwitch holds the value toggleAlarm asked for until an ok result
     * arrives.
     */
    int alarmSwitchState = 0;
    int pendingAlarmSwitch = 0;
    private DeviceAccSetEngine accSetEngine;
    private DeviceAccSetEngine.SetResultCallback accSetListener;
    /**
     * Read on the timer thread by queryBatteryAndWifi and sendHeartbeat, which send nothing while
     * the fragment is paused. It starts as true.
     */
    boolean isResumed = true;

    /**
     * Stores the device under "device_item" in the arguments. No channel is stored, so
     * createPlayer's argument lookup of "dev_channel" keeps the existing channelIndex.
     */
    public static LivePlayFragment newInstance(DeviceItem device) {
        LivePlayFragment fragment = new LivePlayFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty hook that initData calls after the dispatcher and call setup, but before the
     * multi-channel grid is built.
     */
    protected void onPreCreate(Bundle savedInstanceState) {
    }

    /**
     * Chooses the player by deviceItem.type(). Type 3 gets a DbellPlayer, 8 an SbellPlayer paired
     * with the bound device, 65535 a DevicePlayer for getCurrentDevice(), and any other type a
     * DevicePlayer on channel 0. Types 1, 2 and 30 first resolve channelIndex. The method then
     * creates the DeviceAccSetEngine for this device, registers the result callback, asks for the
     * alarm state and, if the dispatcher already exists, hands it the new player.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        DevicePlayer player = null;
        switch (deviceItem.type()) {
            case 3:
                player = new DbellPlayer(deviceItem);
                break;
            case 8: {
                player = new SbellPlayer(deviceItem, deviceItem.getBindDevice());
            }
            break;
            case 1:
            case 2:
                // A restored state takes priority over the arguments. Its "dev_channel" read has
                // no default, so a missing key gives 0, while the argument read falls back to the
                // current channelIndex.
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else {
                    Bundle args = getArguments();
                    if (args != null) {
                        channelIndex = args.getInt("dev_channel", channelIndex);
                    }
                }
                // When getNvrChildDevice finds a device for the channel, that child is played on
                // its own channel 0; otherwise the parent device is played on channelIndex.
                DeviceItem child_item = getNvrChildDevice(channelIndex);
                if (child_item != null) {
                    player = new DevicePlayer(child_item, 0, 0);
                } else {
                    // none NVR channel
                    player = new DevicePlayer(deviceItem, 0, channelIndex);
                }
                break;
            case 65535:
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            case 30:
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else {
                    Bundle args = getArguments();
                    if (args != null) {
                        channelIndex = args.getInt("dev_channel", channelIndex);
                    }
                }

                player = new DevicePlayer(deviceItem, 0, channelIndex);
                break;
            default:
                player = new DevicePlayer(deviceItem, 0, 0);
                break;
        }
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        // Handles each reply from the engine, but only while the fragment is active. The payload
        // is matched by substring for several keys, so one reply can update battery, Wi-Fi and
        // alarm state together before it is forwarded to onPlayEvent.
        accSetListener = new DeviceAccSetEngine.SetResultCallback() {
            @Override
            public void onSetResult(int op, boolean result, String data) {
                if (isActive()) {
                    if (!isActive()) {
                        return;
                    }
                    Message msg = null;
                    try {
                        if (data.contains("battery_percent")) {
                            JSONObject jsonObject = new JSONObject(data);
                            int battery_level = jsonObject.getInt("battery_percent");
                            // A battery value of 0 or less returns here, so such a reply is
                            // neither shown nor forwarded to onPlayEvent.
                            if (battery_level <= 0) {
                                return;
                            }
                            msg = new Message();

                            // The value travels in msg.what. The action bar receives it under code
                            // 12345 for battery and 23456 for Wi-Fi.
                            msg.what = battery_level;
                            actionBarView.onMessage(12345, msg);
                        }

                        if (data.contains("wifi_level")) {
                            JSONObject jsonObject = new JSONObject(data);
                            int wifiState = jsonObject.getInt("wifi_level");
                            msg = new Message();
                            msg.what = wifiState;
                            actionBarView.onMessage(23456, msg);
                        }

                        // This test must come before the plain "alarm_switch" one, because a
                        // result payload also contains that substring and the order decides which
                        // branch handles it. An ok result adopts pendingAlarmSwitch: if
                        // toggleAlarm asked for 0, the state becomes 0 and the view shows
                        // STATUS_ALARM_OFF.
                        if (data.contains("\"alarm_switch_result\":\"ok\"")) {
                            alarmSwitchState = pendingAlarmSwitch;
                            if (alarmSwitchState == 1) {
                                portPlayView.onVideoStatusChanged(PlayStatus.STATUS_ALARM_ON);
                            } else {
                                portPlayView.onVideoStatusChanged(PlayStatus.STATUS_ALARM_OFF);
                            }
                        } else if (data.contains("alarm_switch")) {
                            // A state report such as {"alarm_switch":1} sets the state directly,
                            // and any value other than 1 is shown as off.
                            JSONObject jsonObject = new JSONObject(data);
                            alarmSwitchState = jsonObject.getInt("alarm_switch");
                            if (alarmSwitchState == 1) {
                                portPlayView.onVideoStatusChanged(PlayStatus.STATUS_ALARM_ON);
                            } else {
                                portPlayView.onVideoStatusChanged(PlayStatus.STATUS_ALARM_OFF);
                            }
                        }
                    } catch (Exception ex) {
                        // an unreadable payload is still passed on below
                    }
                    onPlayEvent(op, result, data);
                }
            }
        };
        accSetEngine.setResultCallback(accSetListener);
        requestAlarmSwitch();

        // The dispatcher may not exist yet at this point. When it does, it learns about the new
        // player before the player is returned.
        if (playerController != null) playerController.onPlayerAttached(player);
        return player;
    }

    /**
     * Asks for the current alarm switch state, for the extended brand only. The reply is parsed in
     * accSetListener, which sets alarmSwitchState. Nothing is sent if the engine was never created
     * or has been destroyed.
     */
    public void requestAlarmSwitch() {
        if (BrandConfig.isExtendedBrand()) {
            JSONObject json = new JSONObject();
            try {
                json.put("get_type", "alarm_switch");
                if (accSetEngine != null) {
                    accSetEngine.getCommonConfig(json.toString());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Passes the device's absolute time to the play view's overlay only when the value changed,
     * only for the extended brand, and only while the player's media type is 2. Type 2 is the same
     * type that the stream toggle in onMessage switches into and out of.
     */
    @Override
    public void OnAbsoluteTime(int time) {
        super.OnAbsoluteTime(time);
        if (time != lastAbsoluteTime) {
            lastAbsoluteTime = time;
            if (cameraPlayView != null && BrandConfig.isExtendedBrand()) {
                NetPlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    int mediaType = player.getMediaType();
                    Log.e("aaa", "   " + mediaType);
                    if (mediaType == 2) {
                        cameraPlayView.setAbsoluteTime(time);
                    }
                }
            }
        }
    }

    /**
     * Height of the portrait media view, or 0 before findViews has set it.
     */
    public int getLiveViewHeight() {
        return portPlayView != null ? portPlayView.getHeight() : 0;
    }

    /**
     * Builds the dispatcher and registers the panels, wires the doorbell call state, and for
     * multi-channel devices sets up the channel grid. It ends by posting STATUS_INITIAL.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        deviceStore = DevUpgradeIgnoreStore.getInstance();
        // Listeners are added before onPlayerEvent so that each of them sees the player. cameraPlayView
        // and callingView may be missing from the inflated layout.
        playerController = new PlayerEventDispatcher();
        playerController.addListener(freeCloudExpiringView);
        playerController.addListener(actionBarView);
        playerController.addListener(statusView);
        playerController.addListener(portPlayView);
        playerController.addListener(landPlayView);
        if (cameraPlayView != null) {
            playerController.addListener(cameraPlayView);
        }
        if (callingView != null) {
            playerController.addListener(callingView);
        }
        playerController.onPlayerEvent(this, (DevicePlayer) getPlayer(), this);
        // On a doorbell call the controller gets the device (its Accept and Refuse go to it), and the panels follow the
        // call's state, now and on each change.
        if (intFromArguments("call_state", 0) != 0) {
            CallingController.getInstance().setDeviceItem(deviceItem);
            CallingController.getInstance().initData();
            CallingController.getInstance().setCallStateListener(playerController::onCallState);
        }


        onPreCreate(savedInstanceState);
        if (isMultiChannelDevice()) {
            gridAdapter = new MultiCameraAdapter(getActivity(), deviceItem);
            gridAdapter.setItemClickListener(new MultiCameraAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Tapping the cell of the channel already playing does nothing. Any other cell
                    // changes channelIndex, restarts playback for it and closes the grid.
                    if (channelIndex != position) {
                        channelIndex = position;

                        FragmentActivity activity = getActivity();
                        if (activity instanceof CameraPlayActivity) {
                            ((CameraPlayActivity) activity).selectChannel(position);
                        }

                        // For type 30, the channel's accessory drives the device's displayed
                        // state. Its battery level is copied. If bit 0 of the accessory's
                        // device_capacity is set, bits 11 and 16 of device_extend_capacity and bit
                        // 7 of device_supply_capacity are set. If it is clear, each of those bits
                        // whose isExtendValid check passes is flipped.
                        if (deviceItem.type() == 30) {
                            List<AccessItem> accelist = deviceItem.passive_device;
                            if (accelist != null && channelIndex < accelist.size()) {
                                AccessItem accessItem = accelist.get(channelIndex);
                                if (accessItem != null) {
                                    deviceItem.battery_level = accessItem.battery_level;

                                    //异或处理站点是否唤醒的标志
                                    if ((accessItem.device_capacity & 0x1L) != 0) { //工作中
                                        // (1L << 11) | (1L << 16) equals 0x10800, so both bits are
                                        // set with one OR.
                                        deviceItem.device_extend_capacity |= ((1L << 11) | (1L << 16));
                                        deviceItem.device_supply_capacity |= (1L << 7);
                                    } else {  //未唤醒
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
                        // Group and NVR devices go through STATUS_REFRESH_DEV_INFO, which also
                        // reloads the device list. Other devices restart playback directly on the
                        // new channel.
                        if (deviceItem.isGroup() || deviceItem.isNvr()) {
                            updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                        } else {
                            updateStatus(PlayStatus.STATUS_START_PLAY);
                        }

                        gridVisibilityLayout.setVisibility(View.GONE);
                        // After the grid is hidden, posts an EventMessage with code 401 that
                        // carries the chosen position.
                        NavigationHelper.openPlayer(new EventMessage(401, position));
                    }
                }
            });
            gridRecyclerView.setAdapter(gridAdapter);
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            gridRecyclerView.setLayoutManager(layoutManager);
            gridRecyclerView.setItemAnimator(new DefaultItemAnimator());
            // The grid starts hidden. onDeviceReady toggles it, and the handler reports each
            // visibility change to the activity title and the grid hooks.
            gridVisibilityLayout.setVisibility(View.GONE);
            GridVisibilityHandler handler = new GridVisibilityHandler();
            gridVisibilityLayout.setVisibilityListener(handler);
            gridVisibilityLayout.setOnClickListener(handler);

            // refresh actionBar
            ((CameraPlayActivity) getActivity()).selectChannel(channelIndex);
        } else if (gridVisibilityLayout != null) {
            gridVisibilityLayout.setVisibility(View.GONE);
        }

        updateStatus(PlayStatus.STATUS_INITIAL);
    }

    /**
     * Runs on the timer thread every 5000 ms and sends an op_type 6 request for this device
     * through the engine. It is skipped while paused, or once onDestroy has destroyed the engine
     * and set it to null.
     */
    public void sendHeartbeat() {
        if (!isResumed) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("op_type", 6);
            json.put("physical_id", deviceItem.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (accSetEngine != null) {
            accSetEngine.getCommonConfig(json.toString());
        }
    }

    /**
     * Empty hooks for subclasses. onDestroyHook runs in onDestroy before the engine is destroyed,
     * and the grid hooks run from GridVisibilityHandler each time the grid is shown or hidden.
     */
    protected void onDestroyHook() {

    }

    protected void onGridShown() {
    }

    protected void onGridHidden() {
    }

    /**
     * Toggles the channel grid: a visible grid becomes GONE and any other state becomes VISIBLE.
     * The change in turn fires GridVisibilityHandler.
     */
    @Override
    public void onDeviceReady() {
        if (gridVisibilityLayout != null) {
            int visibility = gridVisibilityLayout.getVisibility();
            gridVisibilityLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * An open grid consumes the back press by closing. The base class handles back only when the
     * grid is closed.
     */
    @Override
    public boolean onBackPressed() {
        if (gridVisibilityLayout != null && gridVisibilityLayout.getVisibility() == View.VISIBLE) {
            gridVisibilityLayout.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Listens on the grid container. A visibility change flips the activity's title arrow and
     * calls onGridShown or onGridHidden, and a tap on the container or on the list itself closes
     * the grid. The cast requires the host to be a CameraPlayActivity.
     */
    private class GridVisibilityHandler implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).setTitleArrowUp(visibility == View.VISIBLE);
            if (visibility == View.VISIBLE) {
                onGridShown();
            } else {
                onGridHidden();
            }
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == AppResources.id.fl_scroll_grid_view_multi_row || v.getId() == AppResources.id.scroll_grid_view_multi_row) {
                gridVisibilityLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On rotation, also closes the grid and copies the talking state from the view that was on
     * screen to the one now shown, so talking carries over between the portrait and landscape
     * views.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        playerController.onConfigChanged(configuration);


        if (isMultiChannelDevice()) {
            gridVisibilityLayout.setVisibility(View.GONE);
        }

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landPlayView.setTalking(portPlayView.getTalking());
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portPlayView.setTalking(landPlayView.getTalking());
        }
    }

    /**
     * The order governs later callbacks. Listeners are cleared first. The engine is destroyed and
     * set to null so the timer tasks and requestAlarmSwitch skip it. The timers are cancelled
     * last, after the base class has been destroyed.
     */
    @Override
    public void onDestroy() {
        playerController.clearListeners();
        if (playView instanceof YuvPlayView) {
            ((YuvPlayView) playView).releaseSensor();
        }

        onDestroyHook();
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }

        super.onDestroy();

        cancelTimers();
    }

    /**
     * Notifies the dispatcher with onRelease before the base class stops playback.
     */
    @Override
    public void stopPlayback() {
        playerController.onRelease();
        super.stopPlayback();
    }

    /**
     * Marks the fragment paused so the timer tasks stop sending, then posts STATUS_PAUSE_PLAYING.
     * That status stops the player unless shouldIgnoreStatus drops it because the device is
     * already offline, off, limited or failed to open.
     */
    @Override
    public void onPause() {
        super.onPause();

        isResumed = false;

        // 停掉播放
        updateStatus(PlayStatus.STATUS_PAUSE_PLAYING);
    }

    /**
     * Resumes directly only if a refresh has run before (pendingResume) and the device is online;
     * otherwise STATUS_REFRESH_DEV_INFO restarts play and reloads info. In both cases the latest
     * device record is then fetched and checked by handleDeviceInfoResponse.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        if (pendingResume && !isDeviceOffline()) {
            updateStatus(PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
        }

        // 获取设备最新
        DeviceApi.getDeviceListByIds(getCurrentDevice().physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject data) {
                // 设备信息判断
                handleDeviceInfoResponse(code, data);
            }
        });
    }

    /**
     * On success, merges the returned records into the cached devices: every entry without a "gid"
     * for a group, only the first entry otherwise. It then stops playback on the first failing
     * check, in order: offline, camera off, shared video off. Network and other errors stop
     * playback with their own status. STATUS_UPDATE_DEV_INFO is posted at the end in every case.
     */
    private void handleDeviceInfoResponse(int code, JSONObject data) {
        if (ErrorCodes.isSuccess(code)) {
            try {
                if (deviceItem.isGroup()) {
                    JSONArray jsonArray = data.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject dev = jsonArray.getJSONObject(i);
                        if (!dev.has("gid")) {
                            updateDeviceInfo(DeviceItem.createFromJson(dev));
                        }
                    }
                } else {
                    JSONArray jsonArray = data.getJSONArray("data");
                    JSONObject dev = jsonArray.getJSONObject(0);
                    updateDeviceInfo(DeviceItem.createFromJson(dev));
                }
            } catch (JSONException e) {
                stopPlaying();
                updateStatus(PlayStatus.STATUS_PLAY_FAILED);
            }

            DeviceItem deviceItem = getCurrentDevice();
            if (!deviceItem.isOnline()) {
                stopPlaying();
                updateStatus(PlayStatus.STATUS_OFFLINE);
            } else if (!deviceItem.isDeviceon()) {
                stopPlaying();
                updateStatus(PlayStatus.STATUS_CAMERA_OFF);
            } else if (deviceItem.isSharedVideoOff()) {
                stopPlaying();
                updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            }
        } else if (ErrorCodes.isNetworkUnavailable(code)) {// 网络不可用
            stopPlaying();
            updateStatus(PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlaying();
            updateStatus(PlayStatus.STATUS_PLAY_FAILED);
        }

        updateStatus(PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Runs on the timer thread every 4000 ms and sends an op_type 4 request. If the reply carries
     * battery_percent or wifi_level, accSetListener shows it. It is skipped while paused or after
     * the engine is gone.
     */
    public void queryBatteryAndWifi() {
        if (!isResumed) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("op_type", 4);
            json.put("physical_id", deviceItem.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logDebugTagged("aaa", "查询开始   " + json.toString());
        if (accSetEngine != null) {
            accSetEngine.getCommonConfig(json.toString());
        }
    }

    /**
     * Pushes the current configuration each time the fragment becomes visible, so the panels match
     * the orientation without waiting for a later change.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerController.onConfigChanged(getResources().getConfiguration());
    }

    /**
     * Each time the fragment stops, sends channel operation 3 for the current channel, provided
     * the engine still exists.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (accSetEngine != null) {
            accSetEngine.sendChannelOperation(3, channelIndex);
        }
    }

    @Override
    protected void findViews() {
        Logger.logDebug();
        // The grid, cameraPlayView and callingView may be null, depending on the layout inflated in
        // createContentView.
        gridVisibilityLayout = (VisibilityListenerFrameLayout) findView(AppResources.id.fl_scroll_grid_view_multi_row);
        gridRecyclerView = (RecyclerView) findView(AppResources.id.scroll_grid_view_multi_row);

        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(AppResources.id.camera_play_free_cloud_expiring_view);
        portPlayView = (CameraLiveMediaView) findView(AppResources.id.camera_media_view_port);
        landPlayView = (CameraLiveMediaView) findView(AppResources.id.camera_media_view_land);
        actionBarView = (CameraActionBarView) findView(AppResources.id.camera_action_view);
        statusView = (CameraStatusView) findView(AppResources.id.status_view);
        cameraPlayView = (CameraPlayView) findView(AppResources.id.camera_play_view);

        callingView = (CameraCallingView) findView(AppResources.id.camera_calling_view);

        // For 9:16 devices, the portrait media view gets the reversed gradient background.
        if (is9vs16Device()) {
            portPlayView.setBackgroundResource(AppResources.drawable.gradient_reverse);
        }
    }

    /**
     * Reuses the YuvPlayView inside cameraPlayView. For 9:16 devices it stretches to fill with a
     * view ratio of 0.5625, which is 9/16, turns off auto-rotation and locks the activity to
     * portrait.
     */
    @Override
    protected AbsPlayView createPlayView(View view) {
        Logger.logDebug();
        // cameraPlayView must exist in this layout, or this throws.
        YuvPlayView yuvView = (YuvPlayView) cameraPlayView.getPlayView();
        if (is9vs16Device()) {
            yuvView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
            yuvView.setViewRatio(0.5625F);
            setAutoRotate(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return yuvView;
    }

    /**
     * Starts the asynchronous upgrade check before inflating, then picks the 9:16 doorbell layout
     * or the standard live layout.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Logger.logDebug();
        checkUpgrade();
        int layoutId = is9vs16Device() ? AppResources.layout.media_fragment_play_live_dbell_10 : AppResources.layout.media_fragment_play_live;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * Player info codes go straight to the dispatcher, and only while the fragment is active.
     */
    @Override
    public void onPlayInfo(int code, int value) {
        if (isActive() && playerController != null) {
            playerController.onFlagState(code, value);
        }
    }

    /**
     * The dispatcher sees each event while active, and a few codes then change status. A
     * successful 2 gives STATUS_STOP_PLAYING and a successful 16 gives STATUS_DO_PLAYING. A failed
     * 1 or 33 gives STATUS_OFFLINE when the text is "Device is offline" in any letter case,
     * otherwise STATUS_CONNECTED_TIME_OUT. Other codes and outcomes leave the status unchanged.
     */
    @Override
    public void onPlayEvent(int code, boolean result, String item) {
        Logger.logError("code = " + code + " -- ok = " + result + " -- content = " + item);
        if (isActive()) {
            if (playerController != null) {
                playerController.onResult(code, result, item);
            }
            if (code == 2) {
                if (result) {
                    updateStatus(PlayStatus.STATUS_STOP_PLAYING);
                }
            } else if (code == 16) {
                if (result) {
                    updateStatus(PlayStatus.STATUS_DO_PLAYING);
                }
            } else if ((code == 1 || code == 33)) {
                if (!result) {
                    if (!TextUtils.isEmpty(item) && item.equalsIgnoreCase("Device is offline")) { //设备已离线
                        updateStatus(PlayStatus.STATUS_OFFLINE);
                    } else {//连接超时
                        updateStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
            }
        }
    }

    /**
     * Handles action codes from the panels and the player. The dispatcher sees each code first,
     * then the switch acts on it: 32 turns the camera on, 1 opens sharing, 2 toggles pause, 8
     * toggles orientation, 67108864 toggles the orientation lock and -7 toggles the alarm.
     */
    @Override
    public void onMessage(int code, Message msg) {
        Logger.logDebugMessage("111111111111111111113>" + code);
        if (playerController != null) {
            playerController.onItem(code, msg);
        }

        switch (code) {
            case 32:
                openCamera();
                break;
            case 1:
                Intent shareIntent = new Intent(context, ShareDeviceActivity.class);
                shareIntent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(shareIntent);
                break;
            case 2:
                togglePause();
                break;
            // For 9:16 devices, the action bar is shown only when msg.what is 0.
            case 4096:
                if (is9vs16Device())
                    ((BaseDeviceActivity) getActivity()).setActionBarVisible(msg.what == 0);

                break;
            // Toggles between media type 2 and a live stream. Leaving 2 picks 0 for type 1
            // devices, 1 when the current device supports full-screen play, and 0 otherwise; for
            // example, a type 8 device on 2 with full-screen support moves to 1. An SbellPlayer is
            // replaced by its sub-player, and the absolute-time overlay is hidden when leaving 2.
            case 4:
                if (deviceItem.isExtendValid(24, false)) {
                    DevicePlayer player = (DevicePlayer) getPlayer();
                    if (player instanceof SbellPlayer) {
                        player = ((SbellPlayer) player).getSubPlayer();
                    }

                    if (player != null) {
                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {

                            if (cameraPlayView != null) {
                                cameraPlayView.hideAbsoluteTime();
                            }

                            if (deviceItem.type() == 1) {
                                player.changeStreamType(0);
                            } else if (deviceItem.type() != 1 && getCurrentDevice().isSupportFullScreenPlay()) {
                                player.changeStreamType(1);
                            } else {
                                player.changeStreamType(0);
                            }
                        }

                        updateStatus(PlayStatus.STATUS_CHANGE_STREAM);
                    }
                } else {
                    DevicePlayer player = (DevicePlayer) getPlayer();
                    if (player instanceof SbellPlayer) {
                        player = ((SbellPlayer) player).getSubPlayer();
                    }
                    if (player != null) {
                        if (player.getMediaType() != 2) {
                            player.changeStreamType(2);
                        } else {
                            if (cameraPlayView != null) {
                                cameraPlayView.hideAbsoluteTime();
                            }
                            if (deviceItem.type() == 1) {
                                player.changeStreamType(0);
                            } else if (deviceItem.type() != 1 && getCurrentDevice().isSupportFullScreenPlay()) {
                                player.changeStreamType(1);
                            } else {
                                player.changeStreamType(0);
                            }
                        }
                        updateStatus(PlayStatus.STATUS_CHANGE_STREAM);
                    }
                }
                break;
            case 8: {
                if (orientationListener != null) {
                    orientationListener.toggleOrientation();
                }
            }
            break;
            // Opens recordings. Type 30 goes to alarm playback for this channel. Devices other
            // than types 1 and 2 switch to play type 2 when local playback is allowed. Otherwise
            // play type 1 is used if cloud recording is allowed, and if nothing applies, nothing
            // happens.
            case 1048576: {
                if (deviceItem.type() == 30) {
                    AlarmNavigator.startAlarmPlayback(context, deviceItem, channelIndex);
                } else if (canPlaybackRecord() && deviceItem.type() != 1 && deviceItem.type() != 2) {
                    ((CameraPlayActivity) getActivity()).switchPlayType(2);
                } else if (canUseCloudRecord()) {
                    ((CameraPlayActivity) getActivity()).switchPlayType(1);
                }
            }
            break;
            case 67108864:
                toggleOrientationLock();
                break;
            // msg.obj carries a PlayStatus, which handleStatusAction maps to a retry or to the
            // Wi-Fi settings.
            case 524288:
                PlayStatus status = (PlayStatus) msg.obj;
                handleStatusAction(status);
                break;
            // Flips device_on through the schedule API once the device is confirmed online.
            // deviceOn is captured before the request, so the callback applies the value it
            // actually asked for. With device_on 1 it requests 0 and, on success, stops playback
            // and shows the off states; with 0 it requests 1 and restarts play on channelIndex. A
            // failure only removes the loading dialog.
            case -3:
                if (!deviceItem.isOnline()) {
                    Toast.makeText(getContext(), AppResources.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoading();
                final int deviceOn = deviceItem.device_on;
                Log.e("aaa", "AAA   " + deviceOn);
                DeviceApi.setDeviceSchedule(deviceItem, deviceOn == 1 ? 0 : 1,
                        0, new MomentCallbacks.ResultListener() {
                            @Override
                            public void onResult(int err) {
                                dismissLoading();
                                if (ErrorCodes.isSuccess(err)) {
                                    deviceItem.device_on = (deviceOn == 1 ? 0 : 1);
                                    Log.e("aaa", "修改成功   " + deviceItem.device_on);
                                    if (deviceItem.device_on == 1) {
                                        startPlay(channelIndex);
                                        portPlayView.onVideoStatusChanged(PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                                        // cameraPlayView must be non-null on this path.
                                        cameraPlayView.onStatusChanged(PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                                        statusView.onStatusChanged(PlayStatus.STATUS_CAMERA_OPENING);
                                    } else {
                                        stopPlaying();
                                        portPlayView.onVideoStatusChanged(PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                                        cameraPlayView.onStatusChanged(PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                                        statusView.onStatusChanged(PlayStatus.STATUS_CAMERA_OFF);
                                    }
                                }
                            }
                        });
                break;
            case -7: {
                toggleAlarm();
            }
            break;
            default:
                break;
        }
    }

    /**
     * The showing check runs on the calling thread, but the dialog is created on the UI thread, so
     * loadingDialog is set only once that runnable runs. dismissLoading likewise checks first and
     * clears the field on the UI thread.
     */
    public void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
                loadingDialog.setCancelable(false);
            }
        });
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            });
        }
    }

    /**
     * Allows one request per 1000 ms: a tap at 5000 ms after one at 4400 ms is dropped, since 600
     * < 1000. It requests the opposite of the confirmed alarmSwitchState as a string and records
     * it in pendingAlarmSwitch. alarmSwitchState stays unchanged until the engine replies with an
     * ok result.
     */
    public void toggleAlarm() {
        long now = System.currentTimeMillis();
        if (now - lastSwitchTime < 1000) {
            return;
        }
        lastSwitchTime = now;

        JSONObject json = new JSONObject();
        try {
            json.put("msg_type", "alarm_switch");
            if (alarmSwitchState == 1) {
                json.put("switch", "0");
                pendingAlarmSwitch = 0;
            } else {
                json.put("switch", "1");
                pendingAlarmSwitch = 1;
            }
        } catch (java.lang.Exception e) {

        }

        if (accSetEngine != null) {
            accSetEngine.setCommonConfig(json.toString());
        }
    }

    /**
     * Does nothing unless canPlay() is true. Otherwise it starts the periodic timers and updates
     * the channel in the views. It then picks the stream for startLive from the player's current
     * media type, or from the device when that type is -1.
     */
    private void startPlay(int channel) {
        if (canPlay()) {
            startTimers();
            cameraPlayView.onChannelChanged(channel);
            switchChannel(channel); // set chennel for change status view ui

            DevicePlayer player = (DevicePlayer) getPlayer();
            if (player != null) {
                int type = player.getMediaType();
                Logger.logDebugMessage("---------startPlay-----mediaType:" + type);
                Logger.logDebugMessage("---------startPlay----device type:" + deviceItem.type());
                // A known type is kept, with two exceptions: 0 becomes 1 on devices that support
                // full-screen play, and 1 becomes 0 unless full-screen is supported and the device
                // is not type 1. With type -1, type 1 devices start on 0, type 30 on 2, devices
                // with extended bit 24 on 0, and others on 1 or 0 depending on full-screen
                // support.
                if (type != -1) {
                    if (type == 0) {
                        if (getCurrentDevice().isSupportFullScreenPlay()) {
                            player.startLive(1);
                        } else {
                            player.startLive(type);
                        }
                    } else if (type == 1) {
                        if (getCurrentDevice().isSupportFullScreenPlay() && deviceItem.type() != 1) {
                            player.startLive(type);
                        } else {
                            player.startLive(0);
                        }
                    } else {
                        player.startLive(type);
                    }
                } else {
                    if (deviceItem.type() == 1) {
                        player.startLive(0);
                    } else if (deviceItem.type() == 30) {
                        player.startLive(2);
                    } else if (deviceItem.type() != 1) {
                        DeviceItem item = getCurrentDevice();
                        if (deviceItem.isExtendValid(24, false)) {
                            Logger.logDebug();
                            player.startLive(0);
                        } else {
                            if (item.isSupportFullScreenPlay()) {
                                player.startLive(1);
                            } else {
                                player.startLive(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the player only; unlike STATUS_PAUSE_PLAYING, it does not call stopStream.
     */
    private void stopPlaying() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) player.stopPlay();
    }

    /**
     * While upgrade entries remain, only rescans them without preferring the current device. Once
     * the list is empty or null, resets the player for the current play type and channel and posts
     * the given status.
     */
    private void finishUpdateStatus(PlayStatus status) {
        if (!CommonUtils.isListEmpty(deviceList)) {
            refreshDeviceList(false);
        } else {
            resetPlayer(getPlayType(), channelIndex);
            updateStatus(status);
        }
    }

    @Override
    public void onVideoFrame(byte[] yData, byte[] uData, byte[] vData,
                             int timeStamp) {
        super.onVideoFrame(yData, uData, vData, timeStamp);
        // Each frame's timestamp is passed to setRecordSeconds on the play view.
        if (cameraPlayView != null) {

            cameraPlayView.setRecordSeconds(timeStamp);

        }
    }

    @Override
    public void onPlayCode(int code) {
        // Routes the code through onMessage with no Message attached.
        onMessage(code, null);
    }

    @Override
    public void onData(byte[] data, int size) {
        super.onData(data, size);
        // Audio data goes to both media views, whichever orientation is on screen.
        portPlayView.setAudioPlayData(data, size);
        landPlayView.setAudioPlayData(data, size);
    }

    @Override
    public void onError(int errorId, String context) {
        if (isActive() && playerController != null) {
            playerController.onError(errorId, context);
        }
    }

    /**
     * 检查是否可以在本地播放
     */
    public boolean canPlay() {
        // True when there is no device, the device is owned, or checkPermission passes on the NVR
        // itself or on the current child device. An owned device short-circuits the test, so
        // checkPermission, which posts STATUS_PERMISSION_LIMITED when it fails, runs only for
        // devices that are not owned.
        return (deviceItem == null || deviceItem.isOwned()
                || (deviceItem.isNvr() ? checkPermission(deviceItem) : checkPermission(getCurrentDevice())) != 0);
    }

    /**
     * 检查权限
     */
    public int checkPermission(DeviceItem item) {
        // Ownership or the "rb" permission returns 1. Otherwise STATUS_PERMISSION_LIMITED is
        // posted as a side effect and 0 is returned.
        if (item.isOwned() || item.hasPermission("rb")) {
            return 1;
        } else {
            updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }
    }

    public void updateActionBarIcon(boolean is169) {
        if (actionBarView != null) {
            actionBarView.setItemsImageRes(is169);
        }
    }

    /**
     * Central status handler. shouldIgnoreStatus may drop the status; failure and playing statuses
     * are reported to the server; the dispatcher is told; then a few statuses trigger actions. All
     * other statuses only reach the dispatcher.
     */
    public void updateStatus(final PlayStatus status) {
        Logger.logDebugMessage("updateStatus status:" + status);
        if (shouldIgnoreStatus(status)) return;

        if (status == PlayStatus.STATUS_CAMERA_OFF || status == PlayStatus.STATUS_CAMERA_OPEN_FAILED
                || status == PlayStatus.STATUS_CONNECTION_BROKEN || status == PlayStatus.STATUS_OFFLINE || status == PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            // Reports the live-view outcome with a timestamp in seconds, so 1234567 ms becomes
            // 1234. Failures send "failed" and STATUS_DO_PLAYING sends "ok".
            OpReporter.reportOperation(deviceItem.physical_id, 2,
                    System.currentTimeMillis() / 1000, "failed", new HttpRequestManager.OnHttpResultListener() {
                        @Override
                        public void onHttpResult(int code, JSONObject data) {
                            Logger.logDebugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + code);
                        }
                    });
        } else if (status == PlayStatus.STATUS_DO_PLAYING) {
            OpReporter.reportOperation(deviceItem.physical_id, 2,
                    System.currentTimeMillis() / 1000, "ok", new HttpRequestManager.OnHttpResultListener() {
                        @Override
                        public void onHttpResult(int code, JSONObject data) {
                            Logger.logDebugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + code);
                        }
                    });
        }

        if (playerController != null) {
            playerController.onStatusChanged(status);
        }

        switch (status) {
            // Sets pendingResume and starts playback through a nested STATUS_START_PLAY, then
            // reloads info. Groups and NVRs always load the upgrade list and, for new-platform
            // devices, also refetch the record. Other devices refetch the record when they are
            // new-platform and otherwise load the list.
            case STATUS_REFRESH_DEV_INFO:
                // need to refresh device video quality
                pendingResume = true;
                updateStatus(PlayStatus.STATUS_START_PLAY);
                if (deviceItem.isGroup() || deviceItem.isNvr()) {
                    loadDeviceList();
                    DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceApi.getDeviceListByIds(dev.physical_id, new HttpRequestManager.OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int code, JSONObject data) {
                                handleDeviceInfoResponse(code, data);
                            }
                        });
                    }
                } else {
                    DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceApi.getDeviceListByIds(dev.physical_id, new HttpRequestManager.OnHttpResultListener() {
                            @Override
                            public void onHttpResult(int code, JSONObject data) {
                                handleDeviceInfoResponse(code, data);
                            }
                        });
                    } else {
                        loadDeviceList();
                    }
                }
                break;
            case STATUS_START_PLAY: {
                Logger.logDebugMessage("STATUS_START_PLAY -- mCurrChannel = " + channelIndex);
                startPlay(channelIndex);
            }
            break;
            case STATUS_START_PLAY_H264:
                Logger.logDebugMessage("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
                break;
            case STATUS_START_PLAY_H265:
                Logger.logDebugMessage("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
                break;
            // Pausing stops both the player and the base stream; resuming restarts on the same
            // channelIndex.
            case STATUS_PAUSE_PLAYING: {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stopPlay();
                    stopStream();
                }
            }
            break;
            case STATUS_RESUME_PLAYING:
                startPlay(channelIndex);
                break;
        }
    }

    /**
     * Returns true to drop a status. Pause, resume and timeout are dropped while the last status
     * is camera off, permission limited, offline or open failed. They are also dropped while it is
     * network unavailable and the saved network flag is false. For example, with STATUS_OFFLINE as
     * the last status, the STATUS_PAUSE_PLAYING posted by onPause is dropped and currentStatus
     * stays STATUS_OFFLINE.
     */
    private boolean shouldIgnoreStatus(PlayStatus status) {
        Logger.logDebugMessage("mOldStatus = " + currentStatus + " -- newStatus = " + status + " -- network = " + DecodePrefs.getDecodeBoolean("key_network_available", false));
        if (status == PlayStatus.STATUS_PAUSE_PLAYING || status == PlayStatus.STATUS_RESUME_PLAYING || status == PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if (currentStatus == PlayStatus.STATUS_CAMERA_OFF || currentStatus == PlayStatus.STATUS_PERMISSION_LIMITED ||
                    currentStatus == PlayStatus.STATUS_OFFLINE || currentStatus == PlayStatus.STATUS_CAMERA_OPEN_FAILED) {
                return true;
            }

            if (currentStatus == PlayStatus.STATUS_NETWORK_UNAVAILABLE && !DecodePrefs.getDecodeBoolean("key_network_available", false)) {
                return true;
            }
        }

        // Permission limited is sent to the dispatcher here and recorded, then dropped, so
        // updateStatus neither reports it nor notifies it a second time. While it is the current
        // status, everything except STATUS_REFRESH_DEV_INFO is dropped, so only a refresh can
        // leave it.
        if (status == PlayStatus.STATUS_PERMISSION_LIMITED) {
            playerController.onStatusChanged(status);
            currentStatus = status;
            return true;
        }

        if (currentStatus == PlayStatus.STATUS_PERMISSION_LIMITED && status != PlayStatus.STATUS_REFRESH_DEV_INFO) {
            return true;
        }

        // Only statuses that pass every check above are recorded.
        currentStatus = status;

        return false;
    }

    /**
     * Offline, permission limited and camera off retry through a device refresh. Network
     * unavailable opens the system Wi-Fi settings. Any other status replays if the current device
     * is on and refreshes otherwise.
     */
    private void handleStatusAction(PlayStatus status) {
        switch (status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                Intent wifiIntent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(wifiIntent);
                break;
            default:
                if (getCurrentDevice().isDeviceon()) {
                    updateStatus(PlayStatus.STATUS_START_PLAY);
                } else {
                    updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                }
                break;
        }
    }

    /**
     * Asks DeviceManager for the upgrade versions of deviceItem. A successful, non-empty result
     * replaces deviceList and rescans it with the current device preferred.
     */
    private boolean loadDeviceList() {
        if (deviceManager != null) {
            return deviceManager.uploadDeviceVersions(deviceItem, true, new DeviceManager.ResultListCallback() {
                @Override
                public void onResult(int err, List devices) {
                    if (ErrorCodes.isSuccess(err) && !CommonUtils.isListEmpty(devices) && devices.size() > 0) {
                        LivePlayFragment.this.deviceList = devices;
                        refreshDeviceList(true);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Looks through the upgradable devices for the shown device or its sub-devices.
     *
     * @param similarDevices whether the currently shown device is matched first
     */
    private void refreshDeviceList(boolean similarDevices) {
        // The scan stops at the first match. For an NVR, its own entry counts if it is not
        // ignored. Otherwise each entry is matched against group members or, for type 1, passive
        // devices. With similarDevices true, a group match must also be the current device; the
        // passive-device second pass does not require this. With false, any non-ignored member
        // matches.
        boolean showUpgrade = false;
        if (deviceItem.isNvr()) {
            for (int i = 0; i < deviceList.size(); i++) {
                final DeviceItem device = (DeviceItem) deviceList.get(i);
                if (device.physical_id.equals(deviceItem.physical_id)) {
                    if (!deviceStore.isIgnored(device.physical_id)) {
                        showUpgrade = true;
                        break;
                    }
                }
            }
        }

        if (!showUpgrade) {
            for (int i = 0; i < deviceList.size(); i++) {
                final DeviceItem device = (DeviceItem) deviceList.get(i);
                if (deviceItem.isGroup()) {
                    final List<DeviceItem> devices = deviceItem.devices;
                    if (similarDevices) {
                        for (int j = 0; j < devices.size(); j++) {
                            final DeviceItem subDevice = devices.get(j);
                            if (device.physical_id.equals(subDevice.physical_id)) {
                                if (!deviceStore.isIgnored(device.physical_id)) {
                                    if (device.physical_id.equals(getCurrentDevice().physical_id)) {
                                        showUpgrade = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (showUpgrade) break;
                    }

                    for (int j = 0; j < devices.size(); j++) {
                        final DeviceItem subDevice = devices.get(j);
                        if (device.physical_id.equals(subDevice.physical_id)) {
                            if (!deviceStore.isIgnored(device.physical_id)) {
                                if (!similarDevices || device.physical_id.equals(getCurrentDevice().physical_id)) {
                                    showUpgrade = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (showUpgrade) break;
                } else if (deviceItem.type() == 1 && deviceItem.passive_device != null) {
                    List<AccessItem> devices = deviceItem.passive_device;
                    if (similarDevices) {
                        for (int j = 0; j < devices.size(); j++) {
                            if (device.physical_id.equals(devices.get(j).physical_id)) {
                                if (!deviceStore.isIgnored(device.physical_id) && device.physical_id.equals(getCurrentDevice().physical_id)) {
                                    showUpgrade = true;
                                    break;
                                }
                            }
                        }
                        if (showUpgrade) {
                            break;
                        }
                    }

                    for (int j = 0; j < devices.size(); j++) {
                        if (device.physical_id.equals(devices.get(j).physical_id)) {
                            if (!deviceStore.isIgnored(device.physical_id)) {
                                showUpgrade = true;
                                break;
                            }
                        }
                    }
                    if (showUpgrade) {
                        break;
                    }
                } else if (device.physical_id.equals(deviceItem.physical_id)) {
                    deviceStore.isIgnored(device.physical_id);
                }
            }
        }
    }

    /**
     * Package-private so UpgradeResultListener can open the update screen for a device after its
     * upgrade starts.
     */
    final void openUpdateActivity(DeviceItem device) {
        Intent intent = new Intent(context, UpdateDeviceActivity.class);
        intent.putExtra("device_item", device);
        startActivity(intent);
    }

    /**
     * 主动请求局部更新摄像机电源状态
     */
    private void openCamera() {
        // Shows the opening state, then asks DeviceManager to power on the current device. On
        // success, the cached record gets device_on and device_status set to 1, and playback
        // restarts if the fragment is still live. On failure, STATUS_CAMERA_OPEN_FAILED is posted
        // and a toast is shown.
        updateStatus(PlayStatus.STATUS_CAMERA_OPENING);
        if (deviceManager != null) {
            deviceManager.turnOn(getCurrentDevice(), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int err) {
                    if (ErrorCodes.isSuccess(err)) {
                        // 更新硬件状态
                        DeviceItem device = getCurrentDevice();
                        device.device_on = 1;
                        device.device_status = 1;

                        if (isLive()) {
                            startPlay(channelIndex);
                        }
                    } else {
                        updateStatus(PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtils.showShortToastRes(AppResources.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    /**
     * Checks the current device for pending firmware upgrades.
     */
    public void checkUpgrade() {
        // Returns early if there is no current device. Otherwise reports versions for all devices
        // and looks for the current one in the reply. An offline entry ends the scan with no
        // dialog; a forced upgrade gets the forced-upgrade dialog, and anything else gets the
        // dialog with a cancel option.
        final DeviceItem current = getCurrentDevice();
        if (current == null) return;
        DeviceManager.getInstance().reportAllVersions(new DeviceManager.ResultListCallback() {
            @Override
            public void onResult(int err, List devices) {
                if (ErrorCodes.isSuccess(err) && !CommonUtils.isListEmpty(devices)) {
                    Iterator ite = devices.iterator();
                    while (ite.hasNext()) {
                        DeviceItem device = (DeviceItem) ite.next();
                        if (current.physical_id.contentEquals(device.physical_id)) {
                            if (!device.isOnline()) return;
                            if (device.isForceUpgrade()) {
                                showForceUpgradeDialog(device);
                                Log.e("aaa", "强制升级===========  " + device.device_name);
                            } else {

                                Log.e("aaa", "普通升级===========  " + device.device_name);
                                showUpgradeDialog(device);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Skipped while inactive. The first listener records the device as ignored, removes it from
     * deviceList and rescans any remaining entries, while UpgradeConfirmListener starts the
     * upgrade. This dialog is assigned to confirmDialog without checking whether another dialog is
     * showing.
     */
    private void showUpgradeDialog(final DeviceItem device) {
        if (!isActive()) return;
        confirmDialog = DialogUtils.showForceUpgradeWithCancelDialog(context, device, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The null test makes a second click after dismissal do nothing.
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                    deviceStore.addIgnored(device.physical_id);
                    if (deviceList != null && deviceList.size() > 0) {
                        for (int i = 0; i < deviceList.size(); i++) {
                            final DeviceItem item = (DeviceItem) deviceList.get(i);
                            if (item.physical_id.equals(device.physical_id)) {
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
        }, new UpgradeConfirmListener(LivePlayFragment.this, device));
    }

    /**
     * Only one such dialog is shown at a time. A click starts the upgrade. On success it dismisses
     * the dialog and opens UpdateDeviceActivity; otherwise it shows the error text and the dialog
     * stays up.
     */
    private void showForceUpgradeDialog(final DeviceItem device) {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }

        confirmDialog = DialogUtils.showForceUpgradeDialog(context, device, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceManager.getInstance().startUpgrade(device, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int err) {
                        if (ErrorCodes.isSuccess(err)) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                            Intent intent = new Intent(context, UpdateDeviceActivity.class);
                            intent.putExtra("device_item", device);
                            startActivity(intent);
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(err));
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles upgrade outcomes posted as events, with the affected DeviceItem in msg.obj. Code 311
     * removes that entry from deviceList and moves on toward STATUS_START_PLAY. Code 310 also
     * marks the device ignored and copies the new version fields into the cached device.
     */
    @Override
    protected void onEvent(EventMessage msg) {
        switch (msg.what) {
            case 311: {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }

                if (deviceList != null && deviceList.size() > 0) {
                    DeviceItem item = (DeviceItem) msg.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        DeviceItem device = (DeviceItem) deviceList.get(i);
                        if (device.physical_id.equals(item.physical_id)) {
                            // 去掉已忽略升级的设备
                            deviceList.remove(i);
                            break;
                        }
                    }
                }

                finishUpdateStatus(PlayStatus.STATUS_START_PLAY);
            }
            break;
            case 310: {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }

                if (deviceList != null && deviceList.size() > 0) {
                    final DeviceItem item = (DeviceItem) msg.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        final DeviceItem device = (DeviceItem) deviceList.get(i);
                        if (device.physical_id.equals(item.physical_id)) {
                            deviceList.remove(i);
                            // 记录忽略升级，相当于升级成功
                            deviceStore.addIgnored(item.physical_id);
                            break;
                        }
                    }
                    // The new version fields go to the matching group member, to the NVR itself or
                    // its passive device, or, for a single device, to a freshly fetched record
                    // that replaces deviceItem. Each of these gets bit 0x40000000 of
                    // device_supply_capacity set and is saved.
                    if (deviceItem.isGroup()) {
                        final List<DeviceItem> devices = deviceItem.devices;
                        for (int j = 0; j < devices.size(); j++) {
                            final DeviceItem subDevice = devices.get(j);
                            if (subDevice.physical_id.equals(item.physical_id)) {
                                subDevice.last_version = item.last_version;
                                subDevice.update_url = item.update_url;
                                subDevice.update_state = item.update_state;
                                subDevice.silence_upgrade = item.silence_upgrade;
                                subDevice.device_supply_capacity |= 0x40000000L;
                                if (deviceManager != null) {
                                    deviceManager.saveDevice(subDevice, -1, null);// 更新设置设备
                                }
                                break;
                            }
                        }
                        finishUpdateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else if (deviceItem.isNvr()) {
                        if (deviceItem.physical_id.equals(item.physical_id)) {
                            DeviceItem dev = deviceItem;
                            dev.last_version = item.last_version;
                            dev.update_url = item.update_url;
                            dev.update_state = item.update_state;
                            dev.silence_upgrade = item.silence_upgrade;
                            dev.device_supply_capacity |= 0x40000000L;
                            if (deviceManager != null) {
                                deviceManager.saveDevice(dev, -1, null);// 更新设置设备
                            }
                        } else if (deviceItem.passive_device != null) {
                            List<AccessItem> devices = deviceItem.passive_device;
                            for (int j = 0; j < devices.size(); j++) {
                                final AccessItem subDevice = devices.get(j);
                                if (subDevice.physical_id.equals(item.physical_id)) {
                                    if (deviceManager != null) {
                                        deviceManager.getDeviceAsync(subDevice.physical_id, new DeviceManager.DeviceItemCallback() {
                                            @Override
                                            public void onDevice(DeviceItem dev) {
                                                if (dev != null) {
                                                    dev.last_version = item.last_version;
                                                    dev.update_url = item.update_url;
                                                    dev.update_state = item.update_state;
                                                    dev.silence_upgrade = item.silence_upgrade;
                                                    dev.device_supply_capacity |= 0x40000000L;
                                                    deviceManager.saveDevice(dev, -1, null);// 更新设置设备
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        }

                        finishUpdateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else {
                        // For a single device, finishUpdateStatus runs inside the fetch callback,
                        // after deviceItem has been replaced.
                        if (deviceManager != null) {
                            deviceManager.getDeviceAsync(deviceItem.physical_id, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDevice(DeviceItem dev) {
                                    if (dev != null) {
                                        deviceItem = dev;
                                        deviceItem.device_supply_capacity |= 0x40000000L;
                                        deviceManager.saveDevice(deviceItem, -1, null);// 更新设置设备
                                    }
                                    finishUpdateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                                }
                            });
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Extended brand only. Battery and Wi-Fi queries start after 100 ms and repeat every 4000 ms;
     * heartbeats start after 200 ms and repeat every 5000 ms. So the first 10 s send queries at
     * 100, 4100 and 8100 ms and heartbeats at 200 and 5200 ms. Later calls from startPlay skip any
     * task already created.
     */
    public void startTimers() {
        if (!BrandConfig.isExtendedBrand()) {
            return;
        }

        if (queryTask == null) {
            queryTask = new TimerTask() {
                @Override
                public void run() {
                    queryBatteryAndWifi();
                }
            };
            timer.schedule(queryTask, 100, 4000);
        }

        if (heartbeatTask == null) {
            heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    sendHeartbeat();
                }
            };
            timer.schedule(heartbeatTask, 200, 5000);
        }
    }

    /**
     * Cancels the timer, which stops all of its tasks, then cancels and clears both tasks. Each
     * step has its own try block, so a failure in one does not prevent the other.
     */
    public void cancelTimers() {
        try {
            timer.cancel();
            timer = null;
        } catch (Exception ex) {

        }

        try {
            if (queryTask != null) {
                queryTask.cancel();
                queryTask = null;
            }

            if (heartbeatTask != null) {
                heartbeatTask.cancel();
                heartbeatTask = null;
            }
        } catch (Exception ex) {

        }
    }
}
