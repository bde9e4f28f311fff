/*
 * Plays a single recorded clip from a device's cloud storage and lets the user save it as MP4 to a
 * vault or to the phone gallery. The clip's bounds come from the fragment arguments and are
 * shifted by the device's offset before they go to the player. Player callbacks drive the UI:
 * progress and button state pass through the handler, and play events toggle the connecting view
 * and the thumbnail. Saving first registers an Mp4NameObserver and then starts the native
 * H264-to-MP4 conversion. When the converted file name matches, the observer copies or uploads the
 * file and re-enables the save buttons.
 */
package app.playback;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;
import com.cydedex.cruise.FlashbackTipDialog;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.FastCloudNewPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.fragment.WebLauncher;

import account.ImageCache;
import app.player.listener.PlaybackButtons;
import app.playback2.PlayerFragment;
import app.upload.VideoUploader;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DialogUtils;
import app.util2.JsonUtil;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.ViewAnimations;
import cydedex.storage.StorageConfig;

import java.util.SimpleTimeZone;

/**
 * The save buttons start disabled. Within this class they are only re-enabled by the
 * MSG_SET_DOWNLOADING and MSG_SET_CAN_DOWNLOAD handler messages.
 */
public class FlashBackFragment extends PlayerFragment implements View.OnClickListener {
    private PlaybackButtons controller;
    private SimpleDraweeView thumbnailView;
    private View startConnectView;
    private View playButton;
    private ProgressBar progressBar;
    private TextView currentTimeView;
    private TextView timeRangeView;
    private TextView deviceNameView;

    private Dialog loadingDialog;
    private LoadingBtn saveVaultButton;
    private LoadingBtn savePhoneButton;
    private TextView subscribeView;
    private View tipView;

    /**
     * Clip bounds in milliseconds as read from the arguments. They are used for display text, for
     * the progress percentage and for the dated file name.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * The same bounds minus the device's offset_seconds. Only these shifted values are sent to the
     * player.
     */
    private long deviceStartTime = 0;
    private long deviceEndTime = 0;

    // 重新创建Player
    private boolean restartPlayer() {
        // Destroys any current player before building a new one with a null bundle, so
        // createPlayer takes the channel from the arguments. The new instance is stored in the
        // inherited player field, and create(this) registers this fragment for its callbacks.
        FastCloudNewPlayer player = (FastCloudNewPlayer)getPlayer();
        if (player != null) {
            player.destroy();
        }
        (this.player = createPlayer(null)).create(this);
        return true;
    }

    private void dismissLoadingDialog() {
        // The reference is cleared only when the dialog was showing. A dialog that was created but
        // already hidden keeps its reference until showLoadingDialog replaces it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The player, the MP4 conversion and Mp4NameObserver all depend on this one path, so a change
     * to the naming must stay consistent across all three. The name is physical_id, channel and
     * the GMT day of startTime joined by underscores: device P1 on channel 0 gives
     * P1_0_<yyyy-MM-dd>.h264. When deviceItem.isExtendValid(24, false) holds, the extension is
     * .h265 instead.
     */
    private String buildFilePath() {
        long ms = startTime;
        String fileName;
        String timeStr = DateUtils.formatInGmt("yyyy-MM-dd", ms);
        if (deviceItem.isExtendValid(24, false)) {
            Logger.logDebugTagged("h264Path", "support h265:");
            fileName = deviceItem.physical_id + "_" + channelIndex + "_" + timeStr + ".h265";
        } else {
            fileName = deviceItem.physical_id + "_" + channelIndex + "_" + timeStr + ".h264";
        }
        return StorageUtils.getDirPath("/camstore/flashback/") + fileName;
    }

    public static FlashBackFragment newInstance(DeviceItem deviceItem) {
        FlashBackFragment fragment = new FlashBackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    private void showThumbnail() {
        // Despite the name, this fades the thumbnail out over 200 ms and hides it, which uncovers
        // the video once the first frames arrive.
        ViewAnimations.fadeOutAndHide(thumbnailView, 200);
    }

    private void togglePlayback() {
        FastCloudNewPlayer player = (FastCloudNewPlayer)getPlayer();
        // Only three play-state values are acted on. In state 0 the connecting view is shown and
        // playback restarts from the clip's device start. State 4 stops and state 3 starts. Any
        // other state leaves the call without effect.
        switch (player.getPlayState()) {
            case 0:
                startConnectView.setVisibility(View.VISIBLE);
                seekPlayer(deviceStartTime);
                break;
            case 4:
                stopPlayer();
                break;
            case 3:
                startPlayer();
                break;
        }
    }

    private void saveFlashBack(int type) {
        // Below Android 13 the storage permission group is checked first. When it is missing, the
        // method requests it and returns without saving, so the user has to tap the button again
        // after granting it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionHelper.hasPermissions(context, 2)) {
                PermissionHelper.requestMissingPermissions(context, 2, 0x01);
                return;
            }
        }
        // The loading dialog and the disabled buttons stop a second save from starting until
        // Mp4NameObserver posts MSG_SET_CAN_DOWNLOAD.
        showLoadingDialog();
        LoadingBtn saveVaultButton = this.saveVaultButton;
        if (saveVaultButton != null) {
            saveVaultButton.setEnabled(false);
        }
        LoadingBtn savePhoneButton = this.savePhoneButton;
        if (savePhoneButton != null) {
            savePhoneButton.setEnabled(false);
        }
        controller.setButtonsEnabled(false);

        String h264Path = buildFilePath();
        Logger.logDebugTagged("h264Path", "h264Path:" + h264Path);
        // The observer is registered before the conversion starts, so a result that arrives
        // quickly cannot be missed.
        ServerEngine.getInstance().addObserver(new Mp4NameObserver(h264Path, type));
        ClientCore.H264toMP4(h264Path);
    }

    private void onFullscreenClick() {
        AutoRotateListener orientationListener = this.orientationListener;
        if (orientationListener != null) {
            orientationListener.toggleOrientation();
        }
    }

    private void onShareClick() {

    }

    private void showLoadingDialog() {
        // This guard keeps repeated save taps from stacking loading dialogs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
    }

    private void updateProgress(long progress) {
        // The frame timestamp is taken as seconds since GMT midnight of the clip's day. For a clip
        // from 10:00:00 to 10:01:00, a timestamp of 36030 gives midnight plus 36,030,000 ms, which
        // is 30,000 ms into a 60,000 ms clip, so the bar is set to 50.
        long currentTimeInDevice = new CalendarDate(startTime, new SimpleTimeZone(0, "GMT")).getBeginMillis() + progress * 1000;
        int percent = (int)((currentTimeInDevice - startTime) * 100 / (endTime - startTime));
        progressBar.setProgress(percent);
        currentTimeView.setText(DateUtils.formatInGmtZone("M/d hh:mm:ss a", currentTimeInDevice));
    }

    private void updatePlayButton(int type) {
        FastCloudNewPlayer player = (FastCloudNewPlayer)getPlayer();
        // Only calls with bit 0x01 set change the button. The internal callers pass 1 to force a
        // refresh after state changes.
        if (player == null || (type & 0x01) == 0) {
            return;
        }
        // States 0, 4, 5 and 2 show the play icon and the central play button. States 3, 1 and 6
        // show pause and hide that button. Any other value leaves both unchanged.
        switch (player.getPlayState()) {
            case 0:
            case 4:
            case 5:
            case 2:
                controller.setPlayIcon(AppResources.drawable.flash_back_play);
                playButton.setVisibility(View.VISIBLE);
                break;
            case 3:
            case 1:
            case 6:
                controller.setPlayIcon(AppResources.drawable.flash_back_pause);
                playButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * onConfigurationChanged passes true for portrait. The play view and the controller receive
     * the negated flag, and the save buttons are shown only in portrait.
     */
    public void setFullscreen(boolean fullscreen) {
        if (playView != null) {
            playView.setFullscreen(!fullscreen);
        }
        controller.setFullscreenMode(!fullscreen);
        if (saveVaultButton != null) {
            saveVaultButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        }
        if (savePhoneButton != null) {
            savePhoneButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        }
    }

    protected void seekPlayer(long startTime) {
        FastCloudNewPlayer player = (FastCloudNewPlayer)getPlayer();
        if (player != null) {
            // Playback always runs to deviceEndTime, so only the start of the range can be moved.
            player.playRange(startTime, deviceEndTime);
        }
    }

    @Override
    public void onVideoFrame(byte[] data, byte[] channelU, byte[] channelV, int timestamp) {
        super.onVideoFrame(data, channelU, channelV, timestamp);
        // deviceEndTime minus deviceStartTime equals endTime minus startTime because both have the
        // same offset removed. Skipping non-positive ranges therefore keeps updateProgress from
        // dividing by zero.
        if (deviceEndTime <= deviceStartTime) {
            return;
        }
        // The timestamp goes to the handler so that the view updates run in handleMessage and not
        // inside the frame callback.
        Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS);
        msg.arg1 = timestamp;
        handler.sendMessage(msg);
    }

    @Override
    public void onPlayInfo(int code, int error) {
        if (!isFragmentActive()) {
            return;
        }
        updatePlayButton(code);
    }

    @Override
    public void onPlayEvent(int code, boolean success, String reason) {
        if (!isFragmentActive()) {
            return;
        }
        Logger.logDebugMessage("flag = " + code + " -- ok = " + success + " -- content = " + reason);
        // Code 16 with success means playback started, so the connecting view and the thumbnail
        // are removed. Any failure under code 1 hides the connecting view and shows the reason.
        // Codes 3 and 4 refresh the play button and show the reason only on failure.
        switch (code) {
            case 16:
                if (success) {
                    updatePlayButton(1);
                    startConnectView.setVisibility(View.GONE);
                    showThumbnail();
                }
                break;
            case 1:
                if (!success) {
                    if (!TextUtils.isEmpty(reason) && reason.equalsIgnoreCase("Final timeout")) {
                        startConnectView.setVisibility(View.GONE);
                        AppUtils.showShortToast(reason);
                    } else if (!TextUtils.isEmpty(reason) && reason.equalsIgnoreCase("Connect cvr failed")) {
                        startConnectView.setVisibility(View.GONE);
                        AppUtils.showShortToast(reason);
                    } else {
                        startConnectView.setVisibility(View.GONE);
                        AppUtils.showShortToast(reason);
                    }
                }
                break;
            case 3:
            case 4:
                updatePlayButton(1);
                if (!success) {
                    AppUtils.showShortToast(reason);
                }
                break;
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle bundle) {
        // A saved-state bundle sets the channel directly. Otherwise the argument's dev_channel is
        // used, and channelIndex keeps its current value when that key is absent.
        if (bundle != null) {
            channelIndex = bundle.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }
        // For types 1 and 2, an existing child device from getNvrChildDevice is played on channel
        // 0. Without one, the parent device is played on channelIndex. Type 65535 uses the current
        // device, and every other type uses deviceItem on channel 0.
        switch (deviceItem.type()) {
            case 1:
            case 2:
                DeviceItem childDevice = getNvrChildDevice(channelIndex);
                if (childDevice != null) {
                    return new FastCloudNewPlayer(childDevice, 0, buildFilePath());
                } else {
                    return new FastCloudNewPlayer(deviceItem, channelIndex, buildFilePath());
                }
            case 65535:
                return new FastCloudNewPlayer(getCurrentDevice(), 0, buildFilePath());
            default:
                return new FastCloudNewPlayer(deviceItem, 0, buildFilePath());
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // Auto-rotation is only adjusted for device types 3 and 8, where it follows whether the
        // device is a wide-screen doorbell.
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8) {
            setAutoRotate(isWideScreenDoorbell(getCurrentDevice()));
        }
        // The label is built from the unshifted times formatted in the GMT zone. Playback, started
        // on the next step, uses the offset-shifted device times.
        timeRangeView.setText(String.format("%s %s - %s",
                DateUtils.formatInGmtZone("MMM dd, yyyy", startTime),
                DateUtils.formatInGmtZone("hh:mm:ss a", startTime),
                DateUtils.formatInGmtZone("hh:mm:ss a", endTime)));
        deviceNameView.setText(getCurrentDevice().device_name);
        seekPlayer(deviceStartTime);
    }

    @Override
    public void onDeviceReady() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.iv_video_play || id == AppResources.id.item_play) {
            togglePlayback();
        } else if (id == AppResources.id.item_share) {
            onShareClick();
        } else if (id == AppResources.id.item_save) {
        } else if (id == AppResources.id.item_fullscreen || id == AppResources.id.video_btn_normal_screen) {
            onFullscreenClick();
        } else if (id == AppResources.id.mBtnSaveValut) {
            saveFlashBack(0);
        } else if (id == AppResources.id.mBtnSavePhone) {
            saveFlashBack(1);
        } else if (id == AppResources.id.mTvSubcribe) {
            WebLauncher.openVaultPlan(getContext());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setFullscreen(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without start_time in the arguments, both bounds stay 0. The device times are then just
        // the negated offset, and onVideoFrame skips progress updates because the range is empty.
        if (bundle.containsKey("start_time")) {
            startTime = bundle.getLong("start_time", 0);
            endTime = bundle.getLong("end_time", 0);
        }
        // For example, with offset_seconds of 3600 the device bounds are 3,600,000 ms earlier than
        // the displayed bounds.
        deviceStartTime = startTime - getCurrentDevice().offset_seconds * 1000L;
        deviceEndTime = endTime - getCurrentDevice().offset_seconds * 1000L;
    }

    @Override
    protected void initViews() {
        View leftControllerView = findView(AppResources.id.control_container_media_port);
        View rightControllerView = findView(AppResources.id.video_btn_normal_screen);
        controller = new PlaybackButtons(leftControllerView, null, rightControllerView);

        thumbnailView = (SimpleDraweeView)findView(AppResources.id.sdv_picture);
        startConnectView = findView(AppResources.id.rl_start_connect);
        ImageCache.getInstance().setViewImage(thumbnailView, deviceItem, 0);

        playButton = findView(AppResources.id.iv_video_play);
        playButton.setOnClickListener(this);

        progressBar = (ProgressBar)findView(AppResources.id.video_progressbar);
        currentTimeView = (TextView)findView(AppResources.id.tv_cur_time);
        timeRangeView = (TextView)findView(AppResources.id.tv_time);
        deviceNameView = (TextView)findView(AppResources.id.tv_device_name);

        // Narrow-screen devices get no fullscreen control. createContentView also turns
        // auto-rotation off for them.
        if (getCurrentDevice().isNarrowScreenDevice()) {
            controller.setFullscreenVisibility(View.GONE);
        }
        controller.setButtonsEnabled(false);
        controller.setPlayClickListener(this);
        controller.setShareClickListener(this);
        controller.setSaveClickListener(this);
        controller.setFullscreenClickListener(this);

        saveVaultButton = (LoadingBtn)findView(AppResources.id.mBtnSaveValut);
        savePhoneButton = (LoadingBtn)findView(AppResources.id.mBtnSavePhone);
        subscribeView = (TextView)findView(AppResources.id.mTvSubcribe);
        tipView = findView(AppResources.id.mTip);
        {
            LoadingBtn btn = saveVaultButton;
            if (btn != null) {
                btn.setEnabled(false);
                btn.setOnClickListener(this);
                // The vault save button and the tip view are shown in opposite cases: the button
                // when StorageConfig.maxSize is positive, the tip when it is not.
                btn.setVisibility(StorageConfig.maxSize > 0 ? View.VISIBLE : View.GONE);
            }
        }
        {
            LoadingBtn btn = savePhoneButton;
            if (btn != null) {
                btn.setEnabled(false);
                btn.setOnClickListener(this);
            }
        }
        {
            View btn = subscribeView;
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }
        {
            View v = tipView;
            if (v != null) {
                v.setVisibility(StorageConfig.maxSize > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected AbsPlayView createPlayView(View rootView) {
        return (YuvPlayView)rootView.findViewById(AppResources.id.yuvplayer_view);
    }

    @Override
    public void onError(int errorType, String reason) {
        if (!isFragmentActive()) {
            return;
        }
        // For error type 2 the player is rebuilt, the connecting view is hidden and the save
        // buttons are enabled through MSG_SET_DOWNLOADING. Other error types are ignored.
        if (errorType == 2) {
            Logger.logDebugMessage("flash back content:" + reason);
            restartPlayer();
            startConnectView.setVisibility(View.GONE);
            updatePlayButton(1);
            handler.sendEmptyMessage(MSG_SET_DOWNLOADING);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView;
        // Narrow-screen devices get the doorbell layout, and auto-rotation is disabled before
        // inflation.
        if (getCurrentDevice().isNarrowScreenDevice()) {
            setAutoRotate(false);
            rootView = inflater.inflate(AppResources.layout.media_fragment_play_cloud_doorbell_flash, container, false);
        } else {
            rootView = inflater.inflate(AppResources.layout.media_fragment_play_cloud_flash, container, false);
        }
        return rootView;
    }

    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_SET_DOWNLOADING = 2;
    private static final int MSG_SET_CAN_DOWNLOAD = 3;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment. All
     * view changes from player callbacks and the conversion observer are funnelled through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    long progress = msg.arg1;
                    updateProgress(progress);
                    break;
                case MSG_SET_DOWNLOADING:
                    // Enables the controls without touching the loading dialog, since this message
                    // follows a playback error and not a save.
                    controller.setButtonsEnabled(true);
                    if (saveVaultButton != null) {
                        saveVaultButton.setEnabled(true);
                    }
                    if (savePhoneButton != null) {
                        savePhoneButton.setEnabled(true);
                    }
                    break;
                case MSG_SET_CAN_DOWNLOAD:
                    // Ends a save attempt, whether it succeeded or failed, by closing the loading
                    // dialog and re-enabling every save control.
                    dismissLoadingDialog();
                    controller.setButtonsEnabled(true);
                    if (saveVaultButton != null) {
                        saveVaultButton.setEnabled(true);
                    }
                    if (savePhoneButton != null) {
                        savePhoneButton.setEnabled(true);
                    }
                    break;
            }
        }
    };

    /**
     * Waits for the conversion result that belongs to one .h264/.h265 path. saveType 0 uploads the
     * MP4 to the vault, and any other value saves it to the phone.
     */
    class Mp4NameObserver implements GlobalObserver.OnServerObserver {
        String path;
        int saveType;

        public Mp4NameObserver(String h264Path, int type) {
            this.path = h264Path;
            this.saveType = type;
        }

        @Override
        public void onEvent(ZEventCode code, String message) {
            switch (code) {
                case Z_GET_MP4_NAME_OK:
                    String mp4FilePath = JsonUtil.getString(message, "file_path");
                    // Matching compares paths with their extensions removed. An MP4 at
                    // dir/name.mp4 matches a source at dir/name.h264, and results for other names
                    // are ignored.
                    String mp4Name = mp4FilePath.substring(0, mp4FilePath.indexOf(".mp4"));
                    Logger.logDebugTagged("h264Path", "mp4FilePath:" + mp4FilePath);
                    Logger.logDebugTagged("h264Path", "mp4Name:" + mp4Name);
                    String h264Name;
                    if (deviceItem.isExtendValid(24, false)) {
                        h264Name = path.substring(0, path.indexOf(".h265"));
                    } else {
                        h264Name = path.substring(0, path.indexOf(".h264"));
                    }
                    Logger.logDebugTagged("h264Path", "h264Name:" + h264Name);
                    if (mp4Name.equalsIgnoreCase(h264Name)) {
                        // The observer removes itself on its own match or on a failure, so results
                        // for other conversions leave it registered.
                        ServerEngine.getInstance().removeObserver(this);
                        handler.sendEmptyMessage(MSG_SET_CAN_DOWNLOAD);
                        // 拷贝mp4 -> 移动 photo 目录
                        String toDestPath = StorageUtils.getDirPath("/camstore/photo/") + mp4FilePath.substring(mp4FilePath.lastIndexOf("/") + 1, mp4FilePath.length());
                        Logger.logDebugTagged("h264Path", "toPath:" + toDestPath);
                        if (saveType == 0) {
                            // The tip dialog closes itself after 2000 ms, while the MP4 is queued
                            // for upload under StorageConfig.splitName.
                            FlashbackTipDialog dialog = new FlashbackTipDialog(context, 0, deviceItem, mp4FilePath);
                            dialog.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 2000);
                            VideoUploader.getInstance().enqueueVideo(mp4FilePath, StorageConfig.splitName);
                        } else {
                            FlashbackTipDialog dialog = new FlashbackTipDialog(context, 1, deviceItem, mp4FilePath);
                            dialog.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 2000);

                            // Above Android 10 the file goes to the gallery through StorageUtils.
                            // Older versions copy it into the photo directory, delete the original
                            // only if the copy succeeded, and then ask the media scanner to index
                            // the copy.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                StorageUtils.saveVideoToGallery(mp4FilePath);
                            } else {
                                if (StorageUtils.copyFile(toDestPath, mp4FilePath)) {
                                    StorageUtils.deleteFile(mp4FilePath);
                                    // 将文件保存到共享的媒体库
                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.parse("file://" + toDestPath)));
                                }
                            }
                        }
                    }
                    break;

                case Z_GET_MP4_NAME_FAILED:
                    // A failure removes the observer without checking the path, so one failed
                    // conversion ends the wait for this save.
                    ServerEngine.getInstance().removeObserver(this);
                    AppUtils.showShortToastRes(AppResources.string.txt_download_failed);
                    handler.sendEmptyMessage(MSG_SET_CAN_DOWNLOAD);
                    break;
            }
        }
    };
}
