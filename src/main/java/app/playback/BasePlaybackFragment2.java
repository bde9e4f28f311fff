/*
 * Drives a device playback screen. It builds a DevicePlayer for the chosen device, channel and
 * mode, turns player callbacks into PlayStatus transitions, and keeps the portrait and landscape
 * time axes and the other playback views in step. Every status passes through setPlaybackStatus,
 * which reports outcomes, lets the subclass veto the status through shouldSkipStatus, stores it,
 * broadcasts it through the PlayerEventDispatcher, and then runs a start, stop or data-loading
 * step. Time-axis drags and restarts are queued on messageHandler, whose codes 1 to 5 scroll the
 * axes, apply a drag or re-evaluate the player state. Subclasses supply the mode, the data loading
 * and the date seeking; multi-channel devices also get a two-column channel grid whose item clicks
 * go to ChannelSelectListener.
 */
package app.playback;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraPlaybackMediaView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;
import com.cydedex.ui.media.view.CameraStatusView;

import java.util.Calendar;

import org.json.JSONObject;

import app.api.OpReporter;
import app.http.HttpRequestManager;
import app.player.listener.PlayerEventDispatcher;
import app.playback2.BaseDeviceActivity;
import app.playback2.PlayerFragment;
import app.player.PlayStatusCodes;
import app.player.PlayerCallback;
import app.ui.preview.MultiCameraAdapter;
import app.util2.AppUtils;

public abstract class BasePlaybackFragment2 extends PlayerFragment implements PlayerCallback {

    /**
     * Last status accepted by setPlaybackStatus; a status vetoed by shouldSkipStatus is still
     * reported but never stored here.
     */
    protected PlayStatusCodes.PlayStatus playStatus = PlayStatusCodes.PlayStatus.STATUS_INITIAL;
    /**
     * Null until initData creates it; from then on it receives the statuses, items, errors and
     * results this fragment forwards.
     */
    protected PlayerEventDispatcher playbackController;

    private MultiCameraAdapter channelAdapter;

    protected CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    protected CameraPlaybackMediaView portMediaView;
    protected CameraPlaybackMediaView landMediaView;
    protected CameraStatusView statusView;
    protected CameraPlaybackTimeView portTimeView;
    protected CameraPlaybackTimeView landTimeView;
    protected CameraPlayView cameraPlayView;
    protected RecyclerView recyclerView;
    protected VisibilityListenerFrameLayout gridLayout;

    protected int pendingCount;
    /**
     * Counts restarts after connection errors or timeouts; onError and onPlayEvent share it, it is
     * capped at three, and only play event 16 resets it to zero.
     */
    private int retryCount = 0;

    protected abstract int getPlaybackMode();

    /**
     * A true result from prepareData(true) inside setPlaybackStatus moves straight on to
     * STATUS_INIT_DATE.
     */
    protected abstract boolean prepareData(boolean forceRefresh);

    protected abstract void initPlaybackData();

    /**
     * Called after the status is reported but before it is stored or broadcast; returning true
     * drops the status.
     */
    protected abstract boolean shouldSkipStatus(PlayStatusCodes.PlayStatus newStatus);

    public abstract void onTimeChanged(int time);

    public abstract void seekToDate(CalendarDate date);

    /**
     * Read only when the player is in state 4, where true forces a stop and a restart at the axis
     * time instead of STATUS_RESUME_PLAYING; every restart in handlePlayerState clears it.
     */
    protected boolean needRestart = false;

    /**
     * Axis time shifted back by the device offset in milliseconds; it is set after a drag with
     * arg1 1 and when a no-record status action rewinds the axis.
     */
    protected long baseTime = 0;

    protected Dialog dialog = null;

    /**
     * A positive count makes reportPlayStatus send operation type 3, otherwise 4.
     */
    public int openCount = 0;

    /**
     * Maps the player's numeric play state to the next step. States 0 and 2 start playing at the
     * portrait axis's current time, and state 1 stops first and then starts there. State 3 moves
     * to STATUS_PAUSE_PLAYING, and state 4 either restarts (when needRestart is set) or moves to
     * STATUS_RESUME_PLAYING. Any other state does nothing. Each restart sets STATUS_START_PLAY
     * before startPlayAt, so listeners hear of it before the player starts, and it clears
     * needRestart.
     */
    private void handlePlayerState() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        Logger.logDebugMessage("player.getVideoState() = " + player.getPlayState() + " -- mIsNeedRestart = " + needRestart);
        switch (player.getPlayState()) {
            case 0:
            case 2:
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                player.startPlayAt(portTimeView.getTimeAxisView().getCurrTime());
                stopStream();
                needRestart = false;
                break;
            case 1:
                player.stopPlay();
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                player.startPlayAt(portTimeView.getTimeAxisView().getCurrTime());
                stopStream();
                needRestart = false;
                break;
            case 3:
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
                break;
            case 4:
                if (needRestart) {
                    player.stopPlay();
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                    player.startPlayAt(portTimeView.getTimeAxisView().getCurrTime());
                    stopStream();
                    needRestart = false;
                } else {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING);
                }
                break;
        }
    }

    /**
     * Builds today's date from the device clock and seeks to it; Calendar.MONTH is zero-based, so
     * March reads as 2 and is passed as 3, and a null from fromYMD skips the seek.
     */
    final void jumpToToday() {
        Calendar calendar = Calendar.getInstance();
        CalendarDate today = CalendarDate.fromYMD(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        if (today != null) {
            seekToDate(today);
        }
    }

    /**
     * Reports each listed failure status as "failed" and STATUS_DO_PLAYING as "ok", with a Unix
     * time in seconds; no other status is reported. It runs for every status given to
     * setPlaybackStatus, including the ones shouldSkipStatus later drops.
     */
    private void reportPlayStatus(PlayStatusCodes.PlayStatus status) {
        int opType = openCount > 0 ? 3 : 4;
        switch (status) {
            case STATUS_CAMERA_OFF:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_OFFLINE:
            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_NO_RECORD:
                OpReporter.reportOperation(deviceItem.physical_id, opType, System.currentTimeMillis() / 1000, "failed", new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject object) {
                        Logger.logDebugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + code);
                    }
                });
                break;
            case STATUS_DO_PLAYING:
                OpReporter.reportOperation(deviceItem.physical_id, opType, System.currentTimeMillis() / 1000, "ok", new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject object) {
                        Logger.logDebugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + code);
                    }
                });
                break;
        }
    }

    /**
     * For a multi-channel device, builds the hidden two-column channel grid. Item clicks go to
     * ChannelSelectListener, and clicks or visibility changes on the grid itself go to
     * GridVisibilityListener. It then tells the host activity, which must be a CameraPlayActivity,
     * which channel is selected. Otherwise the grid is only hidden, and only when the views exist.
     */
    private void initChannelGrid() {
        if (isMultiChannelDevice()) {
            channelAdapter = new MultiCameraAdapter(getActivity(), deviceItem);
            channelAdapter.setItemClickListener(new ChannelSelectListener(this));
            recyclerView.setAdapter(channelAdapter);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            gridLayout.setVisibility(View.GONE);

            GridVisibilityListener listener = new GridVisibilityListener();
            gridLayout.setVisibilityListener(listener);
            gridLayout.setOnClickListener(listener);
            recyclerView.setOnClickListener(listener);
            ((CameraPlayActivity) getActivity()).selectChannel(channelIndex);
        } else if (recyclerView != null) {
            gridLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected YuvPlayView createPlayView(View mainView) {
        return (YuvPlayView) cameraPlayView.getPlayView();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The seven views found in setupView become dispatcher listeners before the first status
        // is broadcast.
        playbackController = new PlayerEventDispatcher();
        playbackController.addListener(freeCloudExpiringView);
        playbackController.addListener(portMediaView);
        playbackController.addListener(landMediaView);
        playbackController.addListener(statusView);
        playbackController.addListener(cameraPlayView);
        playbackController.addListener(portTimeView);
        playbackController.addListener(landTimeView);
        playbackController.onPlayerEvent(this, (DevicePlayer) getPlayer(), this);
        initChannelGrid();
        // Runs prepareData(true) through setPlaybackStatus and, if that succeeds, initPlaybackData
        // through STATUS_INIT_DATE.
        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);
    }

    @Override
    public void onDeviceReady() {
        if (gridLayout != null) {
            // Toggles the channel grid: a visible grid becomes gone, and any other state becomes
            // visible.
            gridLayout.setVisibility(gridLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playbackController.onConfigChanged(newConfig);
        // A multi-channel grid is closed on every configuration change, so it is not left open
        // across a rotation.
        if (isMultiChannelDevice()) {
            gridLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the device and channel the DevicePlayer streams from. The "dev_channel" index comes
     * from saved state ahead of the arguments; a saved state without the key gives 0, and with
     * neither source the current channelIndex is kept. The dispatcher hears of the device change
     * only in the branches that don't go through a hub, and at the end it receives the new player
     * if the dispatcher exists.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            channelIndex = savedInstanceState.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", 0);
        }
        DevicePlayer player = null;
        if (deviceItem.isGroup()) {
            DeviceItem currentDevice = getCurrentDevice();
            // In mode 1 the device plays through its hub on the hub's channel; a null hub or a
            // channel of -1 falls back to the device itself on channel 0.
            if (getPlaybackMode() == 1) {
                DeviceItem hubDevice = getHubDevice(currentDevice);
                int dualIndex = getHubChannel(currentDevice);
                if (hubDevice == null || dualIndex == -1) {
                    player = new DevicePlayer(currentDevice, getPlaybackMode(), 0);
                } else {
                    player = new DevicePlayer(hubDevice, getPlaybackMode(), dualIndex);
                }
            } else {
                player = new DevicePlayer(currentDevice, getPlaybackMode(), 0);
                if (playbackController != null) {
                    playbackController.onDeviceChanged(currentDevice);
                }
            }
        } else if (deviceItem.isNvr()) {
            // An NVR in mode 1 plays itself on the chosen channel. In modes 2 and 4 the child
            // device for that channel plays on channel 0 when one exists; otherwise the NVR plays
            // on the chosen channel.
            if (getPlaybackMode() == 1) {
                player = new DevicePlayer(deviceItem, getPlaybackMode(), channelIndex);
            } else if (getPlaybackMode() == 2) {
                DeviceItem childDevice = getNvrChildDevice(channelIndex);
                if (childDevice != null) {
                    player = new DevicePlayer(childDevice, getPlaybackMode(), 0);
                    if (playbackController != null) {
                        playbackController.onDeviceChanged(childDevice);
                    }
                } else {
                    player = new DevicePlayer(deviceItem, getPlaybackMode(), channelIndex);
                    if (playbackController != null) {
                        playbackController.onDeviceChanged(deviceItem);
                    }
                }
            } else if (getPlaybackMode() == 4) {
                DeviceItem childDevice = getNvrChildDevice(channelIndex);
                if (childDevice != null) {
                    player = new DevicePlayer(childDevice, getPlaybackMode(), 0);
                    if (playbackController != null) {
                        playbackController.onDeviceChanged(childDevice);
                    }
                } else {
                    player = new DevicePlayer(deviceItem, getPlaybackMode(), channelIndex);
                    if (playbackController != null) {
                        playbackController.onDeviceChanged(deviceItem);
                    }
                }
            }
        } else if (deviceItem.device_type == 0) {
            // The same hub rule as the group branch, applied to this device.
            if (getPlaybackMode() == 1) {
                DeviceItem hubDevice = getHubDevice(deviceItem);
                int dualIndex = getHubChannel(deviceItem);
                if (hubDevice == null || dualIndex == -1) {
                    player = new DevicePlayer(deviceItem, getPlaybackMode(), 0);
                } else {
                    player = new DevicePlayer(hubDevice, getPlaybackMode(), dualIndex);
                }
            } else {
                player = new DevicePlayer(deviceItem, getPlaybackMode(), 0);
                if (playbackController != null) {
                    playbackController.onDeviceChanged(deviceItem);
                }
            }
        } else {
            // Any other device plays directly on channel 0.
            player = new DevicePlayer(deviceItem, getPlaybackMode(), 0);
            if (playbackController != null) {
                playbackController.onDeviceChanged(deviceItem);
            }
        }
        if (playbackController != null) {
            playbackController.onPlayerAttached(player);
        }
        return player;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the dispatcher's listeners and drops every pending handler message, since a null
        // token matches all of them, so no delayed scroll or drag reaches the views after
        // destruction.
        if (playbackController != null) {
            playbackController.clearListeners();
        }
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (cameraPlayView != null) {
            cameraPlayView.unregisterEvents();
        }
    }

    @Override
    protected void setupView() {
        gridLayout = (VisibilityListenerFrameLayout) findView(AppResources.id.fl_scroll_grid_view_multi_row);
        recyclerView = (RecyclerView) findView(AppResources.id.scroll_grid_view_multi_row);

        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(AppResources.id.camera_play_free_cloud_expiring_view);
        portMediaView = (CameraPlaybackMediaView) findView(AppResources.id.camera_playback_media_view_port);
        landMediaView = (CameraPlaybackMediaView) findView(AppResources.id.camera_playback_media_view_land);
        statusView = (CameraStatusView) findView(AppResources.id.camera_status_view);
        cameraPlayView = (CameraPlayView) findView(AppResources.id.camera_play_view);
        portTimeView = (CameraPlaybackTimeView) findView(AppResources.id.camera_playback_time_view_port);
        // Only the portrait axis hides its time indicator and shows a play button; the landscape
        // axis keeps its defaults.
        portTimeView.setTimeIndicatorVisible(false);
        portTimeView.showPlayButton();
        landTimeView = (CameraPlaybackTimeView) findView(AppResources.id.camera_playback_time_view_land);
    }

    /**
     * Runs queued axis work on the handler's thread. Codes 1 and 3 scroll both axes to msg.obj,
     * code 2 scrolls and also queues code 3, code 4 applies a drag, and code 5 re-evaluates the
     * player state. For codes 1 to 4, msg.obj must be a Long.
     */
    protected Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                long offTime = (long) msg.obj;
                portTimeView.scrollToTime(offTime);
                landTimeView.scrollToTime(offTime);
            } else if (msg.what == 2) {
                long offTime = (long) msg.obj;
                portTimeView.scrollToTime(offTime);
                landTimeView.scrollToTime(offTime);
                // scroll again to the same time after 300 ms
                Message rescrollMsg = messageHandler.obtainMessage(3, msg.obj);
                messageHandler.sendMessageDelayed(rescrollMsg, 300);
            } else if (msg.what == 3) {
                long offTime = (long) msg.obj;
                portTimeView.scrollToTime(offTime);
                landTimeView.scrollToTime(offTime);
            } else if (msg.what == 4) {
                // sent after the time axis was dragged
                long offTime = (long) msg.obj;
                // When arg1 is 1, data is rebuilt for the dragged time: the sections are cleared,
                // STATUS_INIT_DATE reloads, and the alert-view status follows if either axis shows
                // an alert. Any other arg1 only re-evaluates the player state.
                if (msg.arg1 == 1) {
                    portTimeView.setSectionByOfftime(null);
                    landTimeView.setSectionByOfftime(null);
                    // The device offset times 1000 gives milliseconds; for example, offTime
                    // 10,000,000 with an offset of 3,600 gives a baseTime of 6,400,000.
                    baseTime = offTime - deviceItem.offset_seconds * 1000;
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_INIT_DATE);
                    if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()) {
                        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                    }
                } else {
                    handlePlayerState();
                }
            } else if (msg.what == 5) {
                handlePlayerState();
            }
        }
    };

    @Override
    public void onVideoFrame(byte[] yuv, byte[] u, byte[] v, int rel_play_time) {
        super.onVideoFrame(yuv, u, v, rel_play_time);
        Logger.logDebugMessage("----frame_time:" + rel_play_time);
        // Both axes advance with each decoded frame's relative play time, and the subclass hears
        // of it last through onTimeChanged.
        portTimeView.updateProgress(rel_play_time);
        landTimeView.updateProgress(rel_play_time);
        cameraPlayView.setRecordSeconds(rel_play_time);
        onTimeChanged(rel_play_time);
    }

    @Override
    public void onRgbFrame(int[] rgbBytes, int needRotate) {
        super.onRgbFrame(rgbBytes, needRotate);
        portTimeView.updateProgress(needRotate);
        landTimeView.updateProgress(needRotate);
    }

    @Override
    public void onRawData(byte[] bytes, int frameType, int right) {
        super.onRawData(bytes, frameType, right);
    }

    /**
     * Passes a null message, so it suits only item types whose branch in onItem doesn't read msg,
     * such as 128.
     */
    @Override
    public void onItemType(int what) {
        onItem(what, null);
    }

    @Override
    public void onItem(int what, Message msg) {
        Logger.logDebugMessage("itemType = " + what);
        // Callbacks that arrive while the fragment is inactive are dropped before the dispatcher
        // sees them.
        if (!isFragmentActive())
            return;
        if (playbackController != null) {
            playbackController.onItem(what, msg);
        }
        // Item 128 re-evaluates the player state.
        if (what == 128) {
            handlePlayerState();
        } else if (what == 256) {
            Message scrollMsg = messageHandler.obtainMessage(1, msg.obj);
            messageHandler.sendMessage(scrollMsg);
            boolean isCloud = ((DevicePlayer) getPlayer()).isCloudUrlMode()
                    || ((DevicePlayer) getPlayer()).isCloudTimeMode();
            if (isCloud) {
                if (((DevicePlayer) getPlayer()).hasRecordAt((long) msg.obj)) {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_DRAG_TIME);
                    // Removing the pending code 4 messages first keeps only the newest drag.
                    messageHandler.removeMessages(4);
                    Message dragMsg = new Message();
                    dragMsg.what = 4;
                    dragMsg.obj = msg.obj;
                    dragMsg.arg1 = msg.arg1;
                    messageHandler.sendMessage(dragMsg);
                } else {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                    Logger.logDebugMessage("--STATUS_NO_RECORD_CLOUD_NOW--");
                }
            } else {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_DRAG_TIME);
                messageHandler.removeMessages(4);
                Message dragMsg = new Message();
                dragMsg.what = 4;
                dragMsg.obj = msg.obj;
                dragMsg.arg1 = msg.arg1;
                messageHandler.sendMessage(dragMsg);
            }
        } else if (what == 268435456) {
            boolean isCloud = ((DevicePlayer) getPlayer()).isCloudUrlMode()
                    || ((DevicePlayer) getPlayer()).isCloudTimeMode();
            if (isCloud) {
                DevicePlayer player = (DevicePlayer) getPlayer();
                msg.obj = player.alignToRecord((long) msg.obj);
            }
            Message scrollMsg = messageHandler.obtainMessage(2, msg.obj);
            messageHandler.sendMessage(scrollMsg);
            if (isCloud && !((DevicePlayer) getPlayer()).hasRecordAt((long) msg.obj)
                    && deviceItem.if_cvr != 2) {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                Logger.logDebugMessage("--STATUS_NO_RECORD_CLOUD_NOW--");
            } else {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_DRAG_TIME);
                messageHandler.removeMessages(4);
                Message dragMsg = new Message();
                dragMsg.what = 4;
                dragMsg.obj = msg.obj;
                dragMsg.arg1 = msg.arg1;
                messageHandler.sendMessageDelayed(dragMsg, 1000);
            }
        } else if (what == 4096) {
            // On devices where is9vs16Device holds, the action bar shows only when the inner
            // message's what is 0.
            if (is9vs16Device()) {
                ((BaseDeviceActivity) getActivity()).setActionBarVisible(msg.what == 0);
            }
        } else if (what == 524288) {
            // msg.obj carries the status whose action is requested
            if (!checkPlaybackPermission()) {
                // When checkPlaybackPermission returns false it has already set
                // STATUS_PERMISSION_LIMITED.
                return;
            }
            handleStatusAction((PlayStatusCodes.PlayStatus) msg.obj);
        }
    }

    /**
     * Runs the action behind a tapped status: a no-record status rewinds the axis, a missing
     * network opens Wi-Fi settings, and any other status queues code 5 to re-evaluate the player
     * state.
     */
    private void handleStatusAction(PlayStatusCodes.PlayStatus status) {
        switch (status) {
            case STATUS_NO_RECORD:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_NO_RECORD_CLOUD_NOW:
                baseTime = portTimeView.getTimeAxisView().getBeginTime();
                // Long arithmetic on the offset; for example, a begin time of 50,000,000 with an
                // offset of 3,600 gives 46,400,000.
                baseTime = baseTime - getCurrentDevice().offset_seconds * 1000L;
                //没有录像 timeAxis 回到最早的时间
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                Intent intent;
                // This action string is the system Wi-Fi settings screen, the same value as
                // Settings.ACTION_WIFI_SETTINGS.
                intent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(intent);
                break;
            default:
                messageHandler.sendEmptyMessage(5);
        }
    }

    /**
     * The central status entry point, and it is re-entrant: when prepareData(true) succeeds,
     * STATUS_INITIAL calls it again with STATUS_INIT_DATE, so listeners see INITIAL and then
     * INIT_DATE. The dispatcher is told before the status's own start, stop or load step runs. A
     * status with no case here only updates playStatus and the listeners.
     */
    public void setPlaybackStatus(PlayStatusCodes.PlayStatus newStatus) {
        reportPlayStatus(newStatus);
        if (shouldSkipStatus(newStatus)) {
            return;
        }
        playStatus = newStatus;
        if (playbackController != null) {
            playbackController.onStatusChanged(newStatus);
        }
        switch (newStatus) {
            case STATUS_INITIAL:
                Logger.logDebugMessage("initial()");
                if (prepareData(true)) {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_INIT_DATE);
                }
                break;
            case STATUS_RESUME_PLAYING:
                stopPlayer();
                break;
            case STATUS_INIT_DATE:
                Logger.logDebugMessage("init data");
                initPlaybackData();
                break;
            case STATUS_PAUSE_PLAYING:
                startPlayer();
                break;
        }
    }

    /**
     * Visibility changes flip the activity's title arrow, which points up while the grid shows.
     * Clicks on the grid's frame or on the list view itself close the grid, while item clicks go
     * to ChannelSelectListener.
     */
    private class GridVisibilityListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).setTitleArrowUp(visibility == View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == AppResources.id.fl_scroll_grid_view_multi_row || v.getId() == AppResources.id.scroll_grid_view_multi_row) {
                gridLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For a group the current member device is checked, otherwise this fragment's device; playback
     * needs ownership or the "pb" permission.
     */
    public boolean checkPlaybackPermission() {
        DeviceItem deviceItem = this.deviceItem != null && this.deviceItem.isGroup() ? getCurrentDevice() : this.deviceItem;
        if (!(deviceItem.isOwned() || deviceItem.hasPermission("pb"))) {
            setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
            return false;
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // A visible grid consumes Back by closing.
        if (gridLayout != null && gridLayout.getVisibility() == View.VISIBLE) {
            gridLayout.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPlayer player = this.player;
        if (player != null) {
            int playState = player.getPlayState();
            // Any play state other than 0 moves to STATUS_PAUSE_PLAYING through setPlaybackStatus,
            // so it is reported and can be vetoed like any other status.
            if (playState != 0) {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Syncs the dispatcher with the current orientation and closes the grid on every start.
        playbackController.onConfigChanged(getResources().getConfiguration());
        gridLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onError(int what, String msg) {
        if (!isFragmentActive())
            return;
        if (playbackController != null) {
            playbackController.onError(what, msg);
        }
        // Errors 1 and 4 share retryCount with the timeout results in onPlayEvent. With the count
        // at 0, 1 and 2, code 5 re-evaluates the player state, and a fourth failure without an
        // event 16 in between sets STATUS_CONNECTION_BROKEN.
        switch (what) {
            case 1:
            case 4:
                if (retryCount < 3) {
                    // restart the player up to three times before reporting a broken connection
                    messageHandler.sendEmptyMessage(5);
                    retryCount++;
                } else {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_CONNECTION_BROKEN);
                }
                break;
            case 2:
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FINISHED);
                break;
            case 3:
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_RECORD_BROKEN);
                break;
        }
    }

    @Override
    public void onPlayEvent(int what, boolean ok, String result) {
        Logger.logInfoMessage("code = " + what + " -- ok = " + ok + " -- content = " + result);
        if (!isFragmentActive())
            return;
        if (playbackController != null) {
            playbackController.onResult(what, ok, result);
        }
        // Event 1 acts only on a failure with a non-empty message, which is matched
        // case-insensitively against four texts; any other text changes nothing.
        if (what == 1) {
            if (ok)
                return;
            if (TextUtils.isEmpty(result))
                return;
            if (result.equalsIgnoreCase("Device is offline")) {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
            } else if (result.equalsIgnoreCase("No find record")) {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD);
            } else if (result.equalsIgnoreCase("Final timeout")) {
                if (retryCount < 3) {
                    // restart the player up to three times before reporting a timeout
                    messageHandler.sendEmptyMessage(5);
                    retryCount++;
                } else {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                }
            } else if (result.equalsIgnoreCase("Not login access server")) {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
            }
        } else if (what == 16) {
            retryCount = 0;
            if (ok)
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
        } else if (what == 3) {
            if (!ok) {
                AppUtils.showShortToast(result);
            } else {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
            }
        } else if (what == 4) {
            if (!ok) {
                AppUtils.showShortToast(result);
            } else {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
            }
        }
    }

    @Override
    public void onPlayInfo(int what, int result) {
        if (playbackController != null) {
            playbackController.onFlagState(what, result);
        }
    }

    /**
     * Marks the OSD as present on both media views, and on the portrait axis's alert view when it
     * exists.
     */
    @Override
    public void OnAbsoluteTime(int rel_play_time) {
        super.OnAbsoluteTime(rel_play_time);
        portMediaView.setOSDState(true);
        landMediaView.setOSDState(true);

        if (portTimeView.getmAlertView() != null) {
            portTimeView.getmAlertView().setNeedOsd(true);
        }

        Logger.logDebugTagged("camapp", "have osd: " + " frame_time:" + rel_play_time);
    }
}
