/*
 * Shows live video from a camera device and lets the user add a preset position by name, rename an
 * existing one, or delete it. The static factories store the device, edit flag and preset fields
 * in static fields shared by every instance; setupToolbar, initAccSetEngine, savePreset and the
 * engine callback read them later. Saving sends a JSON command through DeviceAccSetEngine, whose
 * callback matches text in the reply, updates PageCache and goes back. Playback state goes through
 * updateStatus, which forwards it to the PlayerEventDispatcher and restarts or stops the stream.
 * createPlayView reads cameraPlayView, so setupToolbar must have run before it.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;

import app.api.DeviceApi;
import app.cache.PageCache;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.player.listener.PlayerEventDispatcher;
import app.playback2.PlayerFragment;
import app.util2.DialogUtils;
import app.player.PlayerCallback;
import app.player.PlayStatusCodes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巡航点编辑/添加页面
 * 用于添加新巡航点或编辑已有巡航点，包含实时视频预览、名称输入和保存/删除功能
 */
public class CruiseEditFragment extends PlayerFragment implements PlayerCallback {

    /** 设备参数设置引擎 */
    private DeviceAccSetEngine accSetEngine;
    /** 状态视图 */
    private CameraStatusView statusView;
    /** 摄像头预览视图 */
    protected CameraPlayView cameraPlayView;
    /** 事件分发 */
    protected PlayerEventDispatcher presenter;
    /** 设备信息 */
    private static DeviceItem cruiseDevice;
    /** 是否处于编辑模式（true=编辑已有巡航点，false=添加新巡航点） */
    static boolean editMode = false;
    /** 巡航点名称输入框 */
    private InputEditTextView nameInput;
    // 静态变量，用于在静态方法中传递预设点信息
    private static String presetId, presetName, presetCoord, presetCode;
    /** 参数设置结果回调 */
    private DeviceAccSetEngine.SetResultCallback accSetListener;

    /** 刷新挂起标志 */
    private boolean refreshPending = false;
    /** 上次帧绝对时间 */
    private int lastAbsoluteTime = 0;
    /**
     * Holds at most one loading dialog: showSaveProgress closes any earlier one before opening a
     * new one, and dismissProgress sets this back to null.
     */
    Dialog progressDialog;
    /** 待保存的新预设点名称（用于修改成功后同步更新缓存） */
    String pendingName = "";

    /**
     * 禁用自动巡航功能
     * 在编辑已有巡航点前调用，关闭设备上的自动巡航模式
     */
    public static void disableAutoCruise() {
        // Turns auto cruise off for the static cruiseDevice, so that field must already be set;
        // newInstanceForEdit sets it before calling this. On success the local copy's auto_cruise
        // is cleared and event 8 is posted with the device through NavigationHelper.
        DeviceApi.setAutoCruise(cruiseDevice.physical_id, 0, -1, -1, new HttpRequestManager.OnHttpResultListener() {

            @Override
            public void onHttpResult(int panelType, JSONObject jsonResult) {
                // On any other status nothing happens, and the local auto_cruise value stays
                // unchanged.
                if (ErrorCodes.isSuccess(panelType)) {
                    cruiseDevice.auto_cruise = 0;
                    NavigationHelper.openPlayer(new EventMessage(8, cruiseDevice));
                }
            }
        });
    }

    /**
     * 根据码流索引应用播放模式设置
     * 切换到指定码流后，根据设备能力决定实际播放的码流类型
     */
    private void applyStreamType(int streamType) {
        // The view and the channel are switched first, so the live stream below starts on the new
        // channel. Nothing starts if there is no player yet.
        cameraPlayView.onChannelChanged(streamType);
        switchChannel(streamType);
        DevicePlayer devicePlayer = (DevicePlayer) getPlayer();
        if (devicePlayer == null) {
            return;
        }

        // Worked cases: result 0 on a full-screen-capable device starts stream 1; result 1 starts
        // stream 1 only if full-screen is supported and deviceItem.type() is not 1, otherwise
        // stream 0; any other value except -1 is passed straight to startLive.
        int isSupport2StreamType = devicePlayer.skipStreamTypeSetting();
        if (isSupport2StreamType != -1) {
            if (isSupport2StreamType == 0) {
                if (getCurrentDevice().isSupportFullScreenPlay()) {
                    devicePlayer.startLive(1);
                } else {
                    devicePlayer.startLive(isSupport2StreamType);
                }
            } else if (isSupport2StreamType == 1) {
                if (getCurrentDevice().isSupportFullScreenPlay() && deviceItem.type() != 1) {
                    devicePlayer.startLive(isSupport2StreamType);
                } else {
                    devicePlayer.startLive(0);
                }
            } else {
                devicePlayer.startLive(isSupport2StreamType);
            }
        } else {
            // With -1, a device of type 1 starts no stream at all; otherwise extension flag 24
            // picks stream 2, full-screen support picks 1, and the rest get 0.
            if (deviceItem.type() != 1) {
                DeviceItem dev = getCurrentDevice();
                if (deviceItem.isExtendValid(24, false)) {
                    Logger.logDebug();
                    devicePlayer.startLive(2);
                } else if (dev.isSupportFullScreenPlay()) {
                    devicePlayer.startLive(1);
                } else {
                    devicePlayer.startLive(0);
                }
            }
        }
    }

    /**
     * 重置播放器到默认状态
     */
    private void resetPlayer() {
        // Does nothing if the player has not been created yet.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.useDefaultConnect();
        }
    }

    /**
     * 处理设备信息响应
     */
    private void handleDeviceInfo(int statusCode, JSONObject resultJson) {
        // Only the first element of "data" is parsed. An empty array makes getJSONObject(0) throw,
        // which marks playback failed but still runs the checks below against the current device.
        if (ErrorCodes.isSuccess(statusCode)) {
            try {
                JSONArray array = resultJson.getJSONArray("data");
                JSONObject object = array.getJSONObject(0);
                updateDeviceInfo(DeviceItem.createFromJson(object));
            } catch (JSONException e) {
                resetPlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
            }
            // The checks are tried in order and only the first match sets a status: offline, then
            // camera off, then shared video off.
            DeviceItem dev = getCurrentDevice();
            if (!dev.isOnline()) {
                resetPlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
            } else if (!dev.isDeviceon()) {
                resetPlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OFF);
            } else if (dev.isSharedVideoOff()) {
                resetPlayer();
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
            }
        } else if (ErrorCodes.isNetworkUnavailable(statusCode)) {
            resetPlayer();
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            resetPlayer();
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
        }
        // Runs on every path, so listeners get the device-info update after any failure status set
        // above.
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * 创建"添加巡航点"页面实例
     */
    public static CruiseEditFragment newInstanceForAdd(DeviceItem device) {
        // Clears the static presetName so the name box starts empty. presetId, presetCode and
        // presetCoord keep earlier values, but the add path of savePreset does not read them.
        CruiseEditFragment fragment = new CruiseEditFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        presetName = "";
        editMode = false;
        // These statics are shared by all instances; creating any other instance overwrites them.
        cruiseDevice = device;
        return fragment;
    }

    /**
     * 创建"编辑巡航点"页面实例
     */
    public static CruiseEditFragment newInstanceForEdit(DeviceItem device, String id, String code, String name, String coord) {
        CruiseEditFragment fragment = new CruiseEditFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        presetId = id;
        presetCode = code;
        presetName = name;
        presetCoord = coord;
        editMode = true;
        cruiseDevice = device;

        // Runs as soon as the edit instance is created, before it is shown; the reply comes back
        // later and on its own.
        disableAutoCruise();
        return fragment;
    }

    /**
     * 初始化参数设置引擎
     * 创建 DeviceAccSetEngine 实例，注册结果回调，编辑模式下自动移动到指定位置
     */
    public void initAccSetEngine() {
        // The engine is bound to deviceItem.physical_id and is destroyed in onDestroy.
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetListener = new DeviceAccSetEngine.SetResultCallback() {

            @Override
            public void onSetResult(int type, boolean flag, String msg) {
                // Replies that arrive while the fragment is not active are dropped. Active replies
                // are also passed to onPlayEvent, so they reach the presenter and its status
                // switch.
                if (isActive()) {
                    Log.e("aaa", "查询结果a   " + msg);
                    onPlayEvent(type, flag, msg);
                    // The progress dialog closes on any failure or on any add reply, ok or not.
                    // Only the add path opens it.
                    if (!flag || msg.contains("\"preset_add_result\"")) {
                        dismissProgress();
                    }
                    // Plain substring tests on the raw reply text: the keys must appear with
                    // exactly these quotes, this order and no spaces, or no success branch runs.
                    if (msg.contains("\"preset_add_result\":\"ok\"")) {//添加预置位成功
                        Toast.makeText(getContext(), getString(AppResources.string.tip_success), Toast.LENGTH_SHORT).show();
                        goBack();
                    }
                    if (msg.contains("\"preset_set_result\":\"ok\",\"result_reason\":\"OK\"")) {//修改预置位成功
                        Toast.makeText(getContext(), getString(AppResources.string.tip_success), Toast.LENGTH_SHORT).show();
                        // pendingName was set by savePreset just before the rename command was
                        // sent, so the cache gets the new name.
                        PageCache.renameById(presetId, pendingName);
                        goBack();
                    }
                }
            }
        };
        accSetEngine.setCallback(accSetListener);
        // 编辑模式下进入页面后自动转到该预置位
        if (editMode) {
            // In edit mode the camera is sent to the stored presetCoord as soon as the engine
            // exists.
            JSONObject json = new JSONObject();
            try {
                json.put("msg_type", "ptz_move_to");
                json.put("coord", presetCoord);
                Log.e("aaa", "转到某个位置   " + json.toString());
                accSetEngine.setCommonConfig(json.toString());
            } catch (JSONException e) {
                // must not happen
            }
        }
    }

    /**
     * 删除当前预设点
     * 通过 API 删除并从集合中移除
     */
    public void deletePreset() {
        // Deletes the static presetId on the server. A failed status returns with no message and
        // the page stays open.
        DeviceApi.deletePresetPositions(deviceItem.physical_id, presetId, new HttpRequestManager.OnHttpResultListener() {

            @Override
            public void onHttpResult(int panelType, JSONObject jsonResult) {
                Log.e("aaa", "删除结果   " + jsonResult);
                if (!ErrorCodes.isSuccess(panelType)) {
                    return;
                }
                // On success the id is removed from PageCache as a one-item list before going
                // back.
                ArrayList ids = new ArrayList();
                ids.add(presetId);
                PageCache.removeByIds(ids);
                goBack();
            }
        });
    }

    /**
     * 保存预设点（添加或编辑）
     */
    public void savePreset() {
        // This local presetName hides the static field, so the static value is not changed by
        // saving.
        String presetName = nameInput.getContent();
        // An empty name shows a toast and nothing is sent.
        if (TextUtils.isEmpty(presetName)) {
            Toast.makeText(getContext(), getResources().getString(AppResources.string.txt_fragment_cruise_name1), Toast.LENGTH_SHORT).show();
            return;
        }
        // getBytes() uses the platform charset, UTF-8 on Android: seven CJK characters take 21
        // bytes and are rejected, while 20 ASCII letters are accepted.
        if (presetName.getBytes().length > 20) {
            Toast.makeText(getContext(), getResources().getString(AppResources.string.txt_fragment_cruise_name2), Toast.LENGTH_SHORT).show();
            return;
        }
        if (editMode) {//编辑 设置预置位
            JSONObject json = new JSONObject();
            try {
                json.put("msg_type", "preset_set");
                json.put("preset_id", presetId);
                json.put("preset_name", presetName);
                // Stored before sending so the engine callback can rename the cached entry once
                // the reply says ok.
                pendingName = presetName;
                Log.e("aaa", "修改预置位   " + json.toString());
                accSetEngine.setCommonConfig(json.toString());
            } catch (JSONException e) {
                ;// must not happen
            }
        } else {//添加 设置预置位
            JSONObject json = new JSONObject();
            try {
                json.put("msg_type", "preset_add");
                json.put("preset_name", presetName);
                Log.e("aaa", "设置预置位   " + json.toString());

                accSetEngine.setCommonConfig(json.toString());
                // Only the add path shows progress; the add reply closes it in the engine
                // callback.
                showSaveProgress();
            } catch (JSONException e) {
                ;// must not happen
            }
        }
    }

    /**
     * 显示保存加载进度条
     */
    public void showSaveProgress() {
        // Closes any dialog still open, so two loading dialogs never stack.
        dismissProgress();
        progressDialog = DialogUtils.showLoadingDialogRes(getContext(), AppResources.string.txt_wait_loading);
    }

    /**
     * 帧绝对时间回调
     */
    @Override
    public void OnAbsoluteTime(int i) {
        super.OnAbsoluteTime(i);
        if (i != lastAbsoluteTime) {
            lastAbsoluteTime = i;
        }
    }

    /**
     * 视频帧回调 将录制时长同步到 CameraPlayView
     */
    @Override
    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int seconds) {
        super.onVideoFrame(y, u, v, seconds);
        if (cameraPlayView != null) {
            // Passes the frame's seconds value to the preview view.
            cameraPlayView.setRecordSeconds(seconds);
        }
    }

    /**
     * 停止播放时释放视频播放器资源
     */
    @Override
    public void stopPlayback() {
        // presenter is used without a null check, so this must only run after initData.
        presenter.onRelease();
        super.stopPlayback();
    }

    /**
     * 播放信息回调
     */
    @Override
    public void onPlayInfo(int nType, int nArg1) {
        // Info is dropped while the fragment is inactive or before initData has created the
        // presenter.
        if (isActive()) {
            if (presenter != null) {
                presenter.onFlagState(nType, nArg1);
            }
        }
    }

    /**
     * 播放事件回调，处理播放停止、开始播放、连接错误等事件状态更新
     */
    @Override
    public void onPlayEvent(int nType, boolean type, String msg) {
        if (isActive()) {
            if (presenter != null) {
                // The presenter receives every event, including engine replies, before the status
                // mapping below.
                presenter.onResult(nType, type, msg);
            }
            switch (nType) {
                // 1 和 33 失败时按离线或连接超时处理
                case 1:
                case 33:
                    if (!type) {
                        // The check ignores case but must match the whole text. Any other failure
                        // message, including an empty one, is treated as a connection timeout.
                        if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Device is offline")) {
                            updateStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
                        } else {
                            updateStatus(PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                        }
                    }
                    break;
                // Only a successful type 2 is mapped to a stop status; a failed one is only
                // forwarded.
                case 2:
                    if (type) {
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_STOP_PLAYING);
                    }
                    break;
                // A successful type 16 marks playback as running. Other event types are only
                // forwarded to the presenter.
                case 16:
                    if (type) {
                        updateStatus(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
                    }
                    break;
            }
        }
    }

    /**
     * 选项事件回调
     */
    @Override
    public void onItem(int item, Message msg) {
        // Forwarded only once the presenter exists.
        if (presenter != null) {
            presenter.onItem(item, msg);
        }
    }

    /**
     * 创建播放器实例，通知 Presenter 播放器已绑定
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        // If the presenter already exists it is told about the new player now; otherwise initData
        // passes the player to it through onPlayerEvent.
        DevicePlayer player = new DevicePlayer(deviceItem, 0, 0);
        if (presenter != null) {
            presenter.onPlayerAttached(player);
        }
        return player;
    }

    /**
     * 初始化 Presenter 和播放事件注册 (a data hook: the player and its view exist by then)
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        // A new dispatcher is built here; statusView is always registered and cameraPlayView only
        // if the layout had it.
        presenter = new PlayerEventDispatcher();
        presenter.addListener(statusView);
        if (cameraPlayView != null) {
            presenter.addListener(cameraPlayView);
        }
        presenter.onPlayerEvent(this, (DevicePlayer) getPlayer(), this);
        // Sends the first status once the listeners are registered, so they receive it.
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);
    }

    /**
     * 设备准备完成回调（空实现）
     */
    @Override
    public void onDeviceReady() {
    }

    /** Fragment 销毁 — 释放事件监听、释放传感器、销毁参数设置引擎 */
    @Override
    public void onDestroy() {
        // Listeners are cleared first, so nothing reaches the views while the sensor and the
        // engine are being released.
        presenter.clearListeners();

        if (playView instanceof YuvPlayView) {
            YuvPlayView ypv = (YuvPlayView) playView;
            ypv.releaseSensor();
        }
        if (accSetEngine != null) {
            // Set to null so the engine is not used again after it is destroyed.
            accSetEngine.destroy();
            accSetEngine = null;
        }
        super.onDestroy();
        // Closes any loading dialog still open when the fragment is destroyed.
        dismissProgress();
    }

    /**
     * 暂停时更新状态为 PAUSE_PLAYING
     */
    @Override
    public void onPause() {
        super.onPause();

        // Through updateStatus this resets the player to its default connection and stops the
        // stream.
        updateStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
    }

    /**
     * 恢复时刷新设备信息和状态
     */
    @Override
    public void onResume() {
        super.onResume();
        // The first resume has refreshPending false, so it sends REFRESH_DEV_INFO, which sets the
        // flag; later resumes on an online device only resume playback.
        if (refreshPending && !isDeviceOffline()) {
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            updateStatus(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
        }
        // Device info is fetched on every resume. For new-platform devices a refresh also fetches
        // it inside updateStatus, so that resume starts two requests.
        DeviceApi.getDeviceListByIds(
                getCurrentDevice().physical_id,
                new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int statusCode, JSONObject resultJson) {
                        handleDeviceInfo(statusCode, resultJson);
                    }
                });
    }

    /** 初始化 Toolbar — 设置标题、自定义返回/保存按钮、删除按钮、绑定状态视图和播放视图 */
    /** The toolbar and play views; the presenter that listens to them follows in initData. */
    @Override
    protected void initViews() {
        // All view setup is done in setupToolbar.
        setupToolbar();
    }

    protected void setupToolbar() {
        // The host activity must be an AppCompatActivity, or the casts here fail.
        Toolbar toolbar = (Toolbar) findView(AppResources.id.common_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The default up arrow is hidden; the left text view works as cancel instead.
        actionBar.setDisplayHomeAsUpEnabled(false);

        TextView tvLeft = toolbar.findViewById(com.cydedex.library.R.id.text_left);
        TextView tvRight = toolbar.findViewById(com.cydedex.library.R.id.text_right);
        tvLeft.setText(AppResources.string.cancel);
        tvRight.setText(AppResources.string.save);
        TextView title = toolbar.findViewById(AppResources.id.text_title);
        title.setVisibility(View.VISIBLE);
        // The title follows the static editMode set by the last factory call.
        if (editMode)
            title.setText("Edit Position");
        else
            title.setText(getResources().getString(AppResources.string.txt_activity_cruise_add));
        tvLeft.setOnClickListener(new View.OnClickListener() {//取消

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {//保存

            @Override
            public void onClick(View v) {
                savePreset();

            }
        });
        // The delete row is shown only when editing an existing preset.
        findView(AppResources.id.mRlDelete).setVisibility(editMode ? View.VISIBLE : View.GONE);
        findView(AppResources.id.mRlDelete).setOnClickListener(new View.OnClickListener() {//删除

            @Override
            public void onClick(View v) {
                // With a cached count of 2 or less a different warning text is shown, for example
                // count 2 warns and count 3 asks the normal question. Both dialogs delete only on
                // the positive button.
                if (PageCache.getCount() <= 2) {
                    DialogUtils.showAlertDialogDefault(getContext(), getResources().getString(AppResources.string.txt_tip_cruise_position_more_than2), getResources().getString(AppResources.string.cancel), getResources().getString(AppResources.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deletePreset();
                            }
                        }
                    });
                    return;
                }
                DialogUtils.showAlertDialogDefault(getContext(), getResources().getString(AppResources.string.txt_dialog_cruise_tip2), getResources().getString(AppResources.string.cancel), getResources().getString(AppResources.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deletePreset();
                        }
                    }
                });

            }
        });

        // These views must be found here: createPlayView reads cameraPlayView, and savePreset
        // reads nameInput.
        statusView = (CameraStatusView) findView(AppResources.id.status_view);
        cameraPlayView = (CameraPlayView) findView(AppResources.id.camera_play_view);
        nameInput = (InputEditTextView) findView(AppResources.id.mEditName);

        // Fills the box with the static name; add mode cleared it, so the box stays empty there.
        if (!TextUtils.isEmpty(presetName)) {
            nameInput.setText(presetName);
        }

    }

    /** 创建 Yuv 播放视图并初始化参数设置引擎 */
    @Override
    protected AbsPlayView createPlayView(View view) {
        // Starting the engine here means that in edit mode the move command is sent when the play
        // view is created. The returned view must be a YuvPlayView, or the cast fails.
        initAccSetEngine();
        return (YuvPlayView) cameraPlayView.getPlayView();
    }

    /** 选项选中回调 */
    @Override
    public void onItemSelected(int itemId) {
        // Forwarded with no message.
        onItem(itemId, null);
    }

    /** 数据回调 */
    @Override
    public void onData(byte[] data, int dataLen) {
        super.onData(data, dataLen);
    }

    /**
     * 更新播放状态并分发到 Presenter，根据状态执行对应操作（切换码流/暂停/刷新设备信息）
     */
    public void updateStatus(PlayStatusCodes.PlayStatus status) {
        // The presenter hears each status before the matching action below runs.
        if (presenter != null) {
            presenter.onStatusChanged(status);
        }

        switch (status) {
            case STATUS_REFRESH_DEV_INFO:
                // Setting this flag makes later resumes use RESUME_PLAYING instead of another
                // refresh. The nested START_PLAY call starts the stream right away.
                refreshPending = true;
                // 更新设备信息后应该根据最新的设备信息来更新视图
                updateStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);

                // 新平台设备需重新获取设备信息
                DeviceItem dev = getCurrentDevice();
                if (dev.isNewPlatformDevice()) {
                    DeviceApi.getDeviceListByIds(
                            dev.physical_id,
                            new HttpRequestManager.OnHttpResultListener() {
                                @Override
                                public void onHttpResult(int statusCode, JSONObject resultJson) {
                                    handleDeviceInfo(statusCode, resultJson);
                                }
                            });
                }
                break;
            case STATUS_START_PLAY:
            case STATUS_RESUME_PLAYING:
                // Start and resume both reapply the stream settings for the current channelIndex.
                applyStreamType(channelIndex);
                break;
            case STATUS_PAUSE_PLAYING:
                // Pause only acts if a player exists: it resets the connection and stops the
                // stream.
                DevicePlayer p = (DevicePlayer) getPlayer();
                if (p != null) {
                    p.useDefaultConnect();
                    stopStream();
                }
                break;
            default:
                break;
        }
    }

    /** 错误回调 */
    @Override
    public void onError(int type, String msg) {
        // Errors are forwarded only while active and after the presenter exists.
        if (isActive()) {
            if (presenter != null) {
                presenter.onError(type, msg);
            }
        }
    }

    /** 创建内容视图 */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // The view is not attached here; the parent only supplies layout parameters.
        return inflater.inflate(AppResources.layout.media_fragment_play_live_cruise_edit, parent, false);
    }

    /** 关闭进度条 */
    public void dismissProgress() {
        // Safe to call more than once: after dismissing, the field is null and later calls do
        // nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
