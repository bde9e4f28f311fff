/*
 * Drives the playback screen for one camera. Player callbacks (onPlayEvent, onPlayerEvent, onError
 * and the frame callbacks) first go through a PlayerEventDispatcher to the bound status, media and
 * time-axis views, and are then mapped to a PlayStatus passed to setStatus. setStatus reports the
 * status, lets the subclass claim it through canHandleStatus, and otherwise stores it and runs the
 * matching step of the initial and load sequence. Timeline drags are queued on the handler, so the
 * axes scroll at once while seeks are debounced. Multi-channel devices also get a two-column
 * channel grid whose taps go to GridClickHandler.
 */
package app.playback;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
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

import app.api.OpReporter;
import app.http.HttpRequestManager;
import app.playback2.BaseDeviceActivity;
import app.playback2.PlayerFragment;
import app.player.PlayStatusCodes;
import app.player.PlayerCallback;
import app.player.listener.PlayerEventDispatcher;
import app.ui.preview.MultiCameraAdapter;
import app.util2.AppUtils;
import app.util2.FileNameUtil;
import app.util2.StorageUtils;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

public abstract class BasePlaybackFragment extends PlayerFragment implements PlayerCallback {

    /**
     * Keeps the activity's title arrow in step with the channel grid's visibility. Tapping the
     * grid's own frame or list hides the grid, and clicks from any other view id are ignored.
     */
    private class GridVisibilityHelper implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).setTitleArrowUp(visibility == View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() != AppResources.id.fl_scroll_grid_view_multi_row &&
                    v.getId() != AppResources.id.scroll_grid_view_multi_row)
                return;
            multiRowScrollFrame.setVisibility(View.GONE);
        }
    }

    private MultiCameraAdapter adapter;
    /**
     * When true, restartPlayer stops and restarts a player it finds in state 4 instead of only
     * resuming it. Every restart path clears it again.
     */
    protected boolean needRestart = false;
    protected VisibilityListenerFrameLayout multiRowScrollFrame;
    protected RecyclerView multiRowList;
    protected CameraPlayFreeCloudExpiringView freeCloudView;
    protected CameraPlaybackMediaView portMediaView, landMediaView;
    protected CameraStatusView statusView;
    protected CameraPlayView cameraPlayView;
    protected CameraPlaybackTimeView portTimeView, landTimeView;
    protected PlayerEventDispatcher controller;
    protected AlarmItem alertItem;
    /**
     * Playback position in milliseconds with the device's offset_seconds removed. It is set from
     * message 4 and, when no record is found, from the axis begin time.
     */
    protected long playbackTime = 0;
    protected Dialog dialog = null;
    /**
     * Last status stored by setStatus. Statuses the subclass claims through canHandleStatus are
     * never stored here.
     */
    protected PlayStatusCodes.PlayStatus status = PlayStatusCodes.PlayStatus.STATUS_INITIAL;

    /**
     * Shared by the "Final timeout" path in onPlayEvent and by onError codes 1 and 4. It allows up
     * to three automatic restarts and is reset only when event 16 arrives.
     */
    private int retryCount = 0;
    /**
     * Chooses the report subtype in reportLiveClick: 3 when positive, otherwise 4.
     */
    public int streamCount = 0;

    /**
     * Message codes: 1 and 3 scroll both time axes to the Long time in obj, 2 scrolls and queues a
     * 3 for the same time 300 ms later, 4 applies a finished drag, and 5 restarts the player.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                final long time = (Long) msg.obj;
                portTimeView.scrollToTime(time);
                landTimeView.scrollToTime(time);
            } else if(msg.what==2) {
                final long time = (Long) msg.obj;
                portTimeView.scrollToTime(time);
                landTimeView.scrollToTime(time);
                Message message = handler.obtainMessage(3,msg.obj);
                handler.sendMessageDelayed(message, 300);
            } else if(msg.what == 3) {
                final long time = (Long) msg.obj;
                portTimeView.scrollToTime(time);
                landTimeView.scrollToTime(time);
            } else if (msg.what == 4) {
                final long time = (Long) msg.obj;
                // When arg1 is 1, the section marks are cleared, the axis time is converted to
                // device time and data is reloaded. For example, time 10,000,000 with
                // offset_seconds 3600 gives playbackTime 10,000,000 - 3,600,000 = 6,400,000. Any
                // other arg1 restarts the player at the axis time.
                if(msg.arg1==1) {
                    portTimeView.setSectionByOfftime(null);
                    landTimeView.setSectionByOfftime(null);
                    playbackTime = time-deviceItem.offset_seconds*1000L;
                    //达到初始化阶段
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_INIT_DATE);
                    // The alert status comes after INIT_DATE, so loadData has already run when the
                    // alert view status is set.
                    if(portTimeView.getAlertVisibility() == true || landTimeView.getAlertVisibility() == true) {
                        setStatus(PlayStatusCodes.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                    }
                    return;
                } else {
                    restartPlayer();
                }
            } else if (msg.what == 5 )
            {
                restartPlayer();
            }
        }
    };

    public BasePlaybackFragment() {

    }

    /**
     * Acts on the raw DevicePlayer state. States 0 and 2 start again from the portrait axis's
     * current time; state 1 is stopped first and then started the same way. State 4 restarts only
     * when needRestart is set and otherwise moves to STATUS_RESUME_PLAYING. State 3 moves to
     * STATUS_PAUSE_PLAYING, and any other state is left alone.
     */
    private void restartPlayer()
    {
        DevicePlayer player = (DevicePlayer) getPlayer();
        Logger.logDebugMessage("player.getVideoState() = "+player.getPlayState()+" -- mIsNeedRestart = "+needRestart);
        switch (player.getPlayState()) {
            case 0:
            case 2:
                // STATUS_START_PLAY is dispatched to the views before startPlayAt is called. The
                // portrait axis supplies the start time for both orientations.
                setStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                player.startPlayAt(portTimeView.getTimeAxisView().getCurrTime());
                stopStream();
                needRestart = false;
                break;
            case 1:
                player.stopPlay();
                setStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                player.startPlayAt(portTimeView.getTimeAxisView().getCurrTime());
                stopStream();
                needRestart = false;
                break;
            case 4:
                if (needRestart) {
                    player.stopPlay();
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
                    player.startPlayAt(portTimeView.getTimeAxisView().getCurrTime());
                    stopStream();
                    needRestart = false;
                } else {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING);
                }
                break;
            case 3:
                setStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
                break;
        }
    }

    /**
     * Calendar.MONTH is zero-based, so the +1 turns, for example, March (2) into 3 for fromYMD. If
     * fromYMD returns null, no date is selected.
     */
    final void selectToday() {
        Calendar calendar = Calendar.getInstance();
        CalendarDate date = CalendarDate.fromYMD(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        if (date != null) {
            onDateSelected(date);
        }
    }

    /**
     * Sends one operation report per call, stamped with the current time in seconds. The listed
     * failure statuses report "failed", STATUS_DO_PLAYING reports "ok", and any other status sends
     * nothing. The reply is only logged.
     */
    private void reportLiveClick(PlayStatusCodes.PlayStatus status) {
        int subtype;
        if(streamCount>0) {
            subtype = 3;
        } else {
            subtype = 4;
        }
        if(status==PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF
                || status==PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPEN_FAILED
                || status==PlayStatusCodes.PlayStatus.STATUS_CONNECTION_BROKEN
                || status==PlayStatusCodes.PlayStatus.STATUS_OFFLINE
                || status==PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW
                || status==PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD
                || status==PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT
                || status==PlayStatusCodes.PlayStatus.STATUS_NO_RECORD) {
            OpReporter.reportOperation(deviceItem.physical_id
                    , subtype, System.currentTimeMillis() / 1000, "failed"
                    , new HttpRequestManager.OnHttpResultListener() {
                        @Override
                        public void onHttpResult(int errCode, JSONObject response) {
                            Logger.logDebugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + errCode);
                        }
                    });
        } else if(status==PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING) {
            OpReporter.reportOperation(deviceItem.physical_id
                    , subtype, System.currentTimeMillis() / 1000, "ok"
                    , new HttpRequestManager.OnHttpResultListener() {
                        @Override
                        public void onHttpResult(int errCode, JSONObject response) {
                            Logger.logDebugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + errCode);
                        }
                    });
        }
    }

    /**
     * Multi-channel devices get a hidden two-column channel grid. Its taps go to GridClickHandler,
     * its visibility drives the title arrow, and the activity is then told which channel is
     * current. For other devices the grid frame just stays hidden.
     */
    private void initGridView() {
        if (isMultiChannelDevice()) {
            adapter = new MultiCameraAdapter(this.getActivity(), deviceItem);
            adapter.setItemClickListener(new GridClickHandler(this));
            multiRowList.setAdapter(adapter);
            multiRowList.setLayoutManager(new GridLayoutManager(this.getContext(), 2));
            multiRowList.setItemAnimator(new DefaultItemAnimator());

            multiRowScrollFrame.setVisibility(View.GONE);
            GridVisibilityHelper helper = new GridVisibilityHelper();
            multiRowScrollFrame.setVisibilityListener(helper);
            multiRowScrollFrame.setOnClickListener(helper);
            multiRowList.setOnClickListener(helper);

            // multi-channel device: select the default channel.
            ((CameraPlayActivity)getActivity()).selectChannel(channelIndex);
        } else {
            if (multiRowList != null) {
                multiRowScrollFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs the action behind a status the user acted on. With no record, it moves playbackTime to
     * the start of the axis in device time and re-initialises. With no network, it opens the Wi-Fi
     * settings. Anything else posts message 5, so restartPlayer runs on the handler.
     */
    private void handleStatusAction(PlayStatusCodes.PlayStatus status)
    {
        switch (status) {
            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_NO_RECORD: {
                playbackTime = portTimeView.getTimeAxisView().getBeginTime();
                playbackTime = playbackTime - getCurrentDevice().offset_seconds*1000L;
                setStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);
                break;
            }
            case STATUS_NETWORK_UNAVAILABLE: {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            }
            default: {
                handler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * For a group, the permission of the currently selected member device is checked. Owners and
     * holders of the "pb" permission pass; anyone else gets STATUS_PERMISSION_LIMITED and false.
     */
    public boolean checkPermission() {
        DeviceItem device = deviceItem;
        if (device != null && device.isGroup()) {
            device = getCurrentDevice();
        }
        if (device.isOwned() || device.hasPermission("pb")) {
            return true;
        }
        setStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
        return false;
    }

    @Override
    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int size) {
        super.onVideoFrame(y, u, v, size);
        portTimeView.updateProgress(size);
        landTimeView.updateProgress(size);
        cameraPlayView.setRecordSeconds(size);
    }

    @Override
    public void onPlayInfo(int id, int info) {
        if (controller != null) {
            controller.onFlagState(id, info);
        }
    }

    @Override
    public void onPlayEvent(int event, boolean isSucc, String msg) {
        Logger.logInfoMessage("code = "+event+" -- ok = "+isSucc + " -- content = "+msg);
        if (!isFragmentReady()) {
            return;
        }
        if (controller != null) {
            controller.onResult(event, isSucc, msg);
        }
        switch (event) {
            case 1: {
                if (!isSucc) {
                    // Failure texts other than the four matched below leave the status unchanged.
                    if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Device is offline")) {
                        setStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
                    } else if(!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("No find record")) {
                        setStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD);
                    } else if(!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Final timeout")) {
                        // With retryCount at 0, 1 and 2 a restart is posted. The fourth timeout,
                        // with the count at 3, gives STATUS_CONNECTED_TIME_OUT.
                        if(retryCount<3) {
                            handler.sendEmptyMessage(5);
                            ++retryCount;
                        } else {
                            setStatus(PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                        }
                    } else if(!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Not login access server")) {
                        setStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
                    }
                }
                break;
            }
            case 3: {
                if (isSucc) {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
                } else {
                    AppUtils.showShortToast(msg);
                }
                break;
            }
            case 4: {
                if(isSucc) {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
                } else {
                    AppUtils.showShortToast(msg);
                }
                break;
            }
            case 16: {
                // Reset happens on every event 16, whether or not it succeeded.
                retryCount = 0;
                if (isSucc) {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
                }
                break;
            }
        }
    }

    @Override
    public void onPlayerEvent(int eventType, Message msg) {
        Logger.logDebugMessage("itemType = "+eventType);
        if (!isFragmentReady()) {
            return;
        }

        if (controller != null) {
            controller.onItem(eventType, msg);
        }

        switch (eventType) {
            case 128: {
                restartPlayer();
                break;
            }
            case 256: {
                // The axes scroll at once; the actual seek is queued as message 4 only after the
                // record check.
                Message message = handler.obtainMessage(1, msg.obj);
                handler.sendMessage(message);
                // In the cloud modes, a time with no record stops here with
                // STATUS_NO_RECORD_CLOUD_NOW, so no seek is queued.
                if (((DevicePlayer) getPlayer()).isCloudUrlMode() || ((DevicePlayer) getPlayer()).isCloudTimeMode()) {
                    if (!((DevicePlayer) getPlayer()).hasRecordAt((Long) msg.obj)) {
                        setStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);

                        return;
                    }
                }
                setStatus(PlayStatusCodes.PlayStatus.STATUS_DRAG_TIME);
                // Dropping any pending message 4 means only the latest drag position is applied.
                handler.removeMessages(4);
                Message parseTime = new Message();
                parseTime.what = 4;
                parseTime.obj = msg.obj;
                parseTime.arg1 = msg.arg1;
                handler.sendMessage(parseTime);
                break;
            }
            case 268435456: {
                final boolean isInRecord;
                Message message;

                // In cloud modes the dragged time is first aligned by alignToRecord. Both the axis
                // scroll and the later seek then use the aligned value.
                if (((DevicePlayer) getPlayer()).isCloudUrlMode() || ((DevicePlayer) getPlayer()).isCloudTimeMode()) {
                    isInRecord = true;
                    msg.obj = ((DevicePlayer) getPlayer()).alignToRecord((Long)msg.obj);
                } else {
                    isInRecord = false;
                }

                message = handler.obtainMessage(2, msg.obj);
                handler.sendMessage(message);

                if (isInRecord && !((DevicePlayer) getPlayer()).hasRecordAt((Long)msg.obj)) {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);

                    return;
                }

                setStatus(PlayStatusCodes.PlayStatus.STATUS_DRAG_TIME);
                handler.removeMessages(4);
                Message parseTime = new Message();
                parseTime.what = 4;
                parseTime.obj = msg.obj;
                parseTime.arg1 = msg.arg1;
                // The one-second delay, together with removeMessages(4), debounces drags. If
                // another drag comes within that second, only the newer position is applied.
                handler.sendMessageDelayed(parseTime, 1000);
                break;
            }
            case 524288: {
                // Without playback permission, checkPermission has already set
                // STATUS_PERMISSION_LIMITED, and no action runs.
                if (!checkPermission()) {
                    break;
                }
                handleStatusAction((PlayStatusCodes.PlayStatus)msg.obj);
                break;
            }
            case 4096: {
                // Only devices for which is9vs16Device is true toggle the action bar. It is shown
                // when msg.what is 0.
                if (is9vs16Device()) {
                    ((BaseDeviceActivity)getActivity()).setActionBarVisible(msg.what == 0);
                }
            }
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstance) {
        Logger.logDebugTagged("alert_player","----createVideoPlayer----");
        AlarmItem item = alertItem;
        String name = FileNameUtil.getFileName(item.video_url);
        String dir=StorageUtils.getDirPath("/vendorapp/video/");
        item.locale_video_file_path = new File(dir + name).getAbsolutePath();
        item.aes_key = alertItem.aes_key;
        AlertPlayer player = new AlertPlayer(item);
        Logger.logDebugTagged("alert_player","----createVideoPlayer---1-");
        return player;
    }

    @Override
    protected YuvPlayView createPlayView(View viewExternal) {
        return (YuvPlayView) cameraPlayView.getPlayView();
    }

    @Override
    protected void initData(Bundle state) {
        controller = new PlayerEventDispatcher();
        controller.addListener(freeCloudView);
        controller.addListener(portMediaView);
        controller.addListener(landMediaView);
        controller.addListener(statusView);
        controller.addListener(cameraPlayView);
        controller.addListener(portTimeView);
        controller.addListener(landTimeView);
        initGridView();
    }

    @Override
    public void onDeviceReady() {
        if(multiRowScrollFrame!=null) {
            multiRowScrollFrame.setVisibility(multiRowScrollFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        controller.onConfigChanged(configuration);

        if (this.isMultiChannelDevice()) {
            multiRowScrollFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();

        if(args.containsKey("extra_play_alert_item")) {
            alertItem = (AlarmItem) args.getSerializable("extra_play_alert_item");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (controller != null) {
            controller.clearListeners();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if(cameraPlayView!=null) {
            cameraPlayView.unregisterEvents();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            if (player.getPlayState() != 0) {
                setStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        controller.onConfigChanged(getResources().getConfiguration());
        multiRowScrollFrame.setVisibility(View.GONE);
    }


    @Override
    protected void bindViews() {
        multiRowScrollFrame = (VisibilityListenerFrameLayout) findView(AppResources.id.fl_scroll_grid_view_multi_row);
        multiRowList = (RecyclerView)findView(AppResources.id.scroll_grid_view_multi_row);
        freeCloudView = (CameraPlayFreeCloudExpiringView) findView(AppResources.id.camera_play_free_cloud_expiring_view);
        portMediaView = (CameraPlaybackMediaView) findView(AppResources.id.camera_playback_media_view_port);
        landMediaView = (CameraPlaybackMediaView) findView(AppResources.id.camera_playback_media_view_land);
        statusView = (CameraStatusView) findView(AppResources.id.camera_status_view);
        cameraPlayView = (CameraPlayView) findView(AppResources.id.camera_play_view);
        portTimeView = (CameraPlaybackTimeView) findView(AppResources.id.camera_playback_time_view_port);
        portTimeView.setTimeIndicatorVisible(false);
        portTimeView.showPlayButton();
        landTimeView = (CameraPlaybackTimeView) findView(AppResources.id.camera_playback_time_view_land);
    }

    @Override
    public void onRgbFrame(int[] rgb, int tag) {
        super.onRgbFrame(rgb, tag);
        portTimeView.updateProgress(tag);
        landTimeView.updateProgress(tag);
    }

    @Override
    public void onRawData(byte[] data, int length, int tag) {
        super.onRawData(data, length, tag);
    }

    @Override
    public void onPlayerEventId(int eventId) {
        onPlayerEvent(eventId, null);
    }

    /**
     * The report goes out before canHandleStatus is asked, so even statuses the subclass claims
     * are reported. A claimed status is neither stored nor dispatched. For STATUS_INITIAL,
     * prepareInitial(true) runs, and if it returns true, setStatus recurses into STATUS_INIT_DATE,
     * which calls loadData.
     */
    public void setStatus(PlayStatusCodes.PlayStatus status) {
        reportLiveClick(status);
        if (canHandleStatus(status)) {
            return;
        }

        this.status = status;

        if (controller != null) {
            controller.onStatusChanged(status);
        }

        switch (status) {
            case STATUS_INITIAL: {
                Logger.logDebugMessage("initial()");
                if (prepareInitial(true)) {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_INIT_DATE);
                }
                break;
            }
            case STATUS_INIT_DATE: {
                Logger.logDebugMessage("init data");
                loadData();
                break;
            }
            case STATUS_RESUME_PLAYING: {
                stopPlayer();
                break;
            }
            case STATUS_PAUSE_PLAYING: {
                startPlayer();
                break;
            }
        }
    }

    /**
     * Called by selectToday with today's date.
     */
    public abstract void onDateSelected(CalendarDate date);

    /**
     * Returns true when setStatus(STATUS_INITIAL) should continue straight on to STATUS_INIT_DATE.
     */
    protected abstract boolean prepareInitial(boolean focusToday);

    /**
     * Run by setStatus on STATUS_INIT_DATE.
     */
    protected abstract void loadData();

    /**
     * Returning true makes setStatus stop right after reporting the status.
     */
    protected abstract boolean canHandleStatus(PlayStatusCodes.PlayStatus status);

    @Override
    public boolean onBackPressed() {
        if(multiRowScrollFrame!=null) {
            if (multiRowScrollFrame.getVisibility() == View.VISIBLE) {
                multiRowScrollFrame.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (!isFragmentReady()) {
            return;
        }

        if (controller != null) {
            controller.onError(errorCode, errorMessage);
        }

        switch (errorCode) {
            case 2:
                setStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FINISHED);
                break;
            case 1:
            case 4:
                if(retryCount<3) {
                    handler.sendEmptyMessage(5);
                    ++retryCount;
                } else {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_CONNECTION_BROKEN);
                }
                break;
            case 3:
                setStatus(PlayStatusCodes.PlayStatus.STATUS_RECORD_BROKEN);
                break;
        }
    }
}
