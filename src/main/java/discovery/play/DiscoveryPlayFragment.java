/*
 * Plays the live stream of one public device in a discovery screen and lets the user record, take
 * snapshots, toggle sound and like the device while its click and like counts are shown. onCreate
 * reads a PublicDeviceItem from the arguments and copies it into deviceItem, createPlayer wraps
 * that in a DevicePlayer, and onResume starts the live stream, which onPause and onStop stop
 * again. Player callbacks (onPlayInfo, onPlayEvent, onError) all go through the updateStatusFlags
 * bitmask to refresh buttons, loading views and the record timer. A recording runs in steps:
 * takeSnapshot creates pendingSnapshot and starts recording, event 13 attaches a thumbnail, and
 * event 14 or an error calls saveRecording. saveRecording writes to MediaDao and then
 * convertVideoToMp4, whose VideoConvertObserver waits for the native conversion result. A delayed
 * handler message hides the button overlay 3 seconds after playback leaves the loading state.
 */
package discovery.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;

import java.io.File;

import account.DaoTaskRunner;
import account.DeviceManager;
import account.ImageCache;
import account.MediaDao;
import account.RequestManager;

import app.http.ErrorCodes;
import app.playback2.BasePlayFragment;
import app.playback2.PlayerFragment;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.FileNameUtil;
import app.util2.JsonUtil;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.UrlUtils;

@SuppressLint("ValidFragment")
public class DiscoveryPlayFragment extends PlayerFragment implements View.OnClickListener {
    /**
     * Natural logarithm of 2 as a float, computed once when the class loads.
     */
    protected static final float LN_2 = (float) Math.log(2.0);

    /**
     * Runs on the main looper, so handleMessage may touch views directly. Message 1 is posted with
     * a 3000 ms delay once playback leaves the loading state, and it hides the overlay only if it
     * is still visible, so an overlay the user already hid is left alone; onDestroy removes any
     * pending message.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (countContainer.getVisibility() == View.VISIBLE) {
                    hideOverlay();
                }
            }
        }
    };

    /**
     * Watches the H.264 to MP4 conversion for one save path. It unregisters when the reported
     * file_path matches savePath, or when the conversion fails.
     */
    class VideoConvertObserver implements GlobalObserver.OnServerObserver {
        MediaItem mediaItem;
        String savePath;

        public VideoConvertObserver(String savePath, MediaItem mediaItem) {
            this.savePath = savePath;
            this.mediaItem = mediaItem;
        }

        @Override
        public void onEvent(ZEventCode evt, String data) {
            // Events for other conversions reach every registered observer, so each case first
            // checks the path before it unregisters.
            switch (evt) {
            case Z_H264_TO_MP4_OK:
                String print = JsonUtil.getString(data, "file_path");
                // The path comparison ignores case. A different path belongs to another
                // conversion and is ignored.
                if (savePath.equalsIgnoreCase(print)) {
                    ServerEngine.getInstance().removeObserver(this);
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + savePath)));
                } else {
                    return;
                }
                break;
            // A failure event with an empty or missing file_path is taken as this observer's own
            // failure; only a non-empty path that differs is ignored.
            case Z_H264_TO_MP4_FAILED:
                String failedPath = JsonUtil.getString(data, "file_path");
                if (!TextUtils.isEmpty(failedPath) && !savePath.equalsIgnoreCase(failedPath)) {
                    return;
                }
                ServerEngine.getInstance().removeObserver(this);
                AppUtils.showShortToastRes(R.string.txt_download_failed);
                break;
            default:
                return;
            }
            // Runs once this observer's conversion has finished, whatever the outcome.
            scanMediaItem(mediaItem);
        }
    }

    /**
     * Registered through addListener with a 1000 ms period while a recording runs. Each tick adds
     * one second to recordTimer and shows it; the null check covers ticks that arrive after
     * recording stopped and recordTimer was cleared.
     */
    final CountdownTimer.TimerCallback timerListener = new CountdownTimer.TimerCallback() {

        @Override
        public void onTimer(int type) {
            if (recordTimer != null) {
                recordTimer.addSeconds(1);
                recordTimeText.setText(recordTimer.toString());
            }
        }
    };

    private RequestManager discoveryManager;
    private PublicDeviceItem publicDevice = null;
    private YuvImgView yuvImageView = null;
    /**
     * Entry for the recording in progress: takeSnapshot creates it, event 13 gives it a thumbnail
     * bitmap, saveRecording consumes it and sets it to null, and onDestroy recycles a thumbnail
     * that was never saved.
     */
    private MediaEntry pendingSnapshot = null;
    private TextView locationText;
    private View shadeLayer;
    private View loadingContainer;

    private TimeOfDay recordTimer = null;
    private TextView recordTimeText;
    private ImageView soundButton;
    private ImageView fullscreenButton;
    private ImageView snapshotButton;
    private ImageView recordButton;
    /**
     * -1 means no stream mode has been reported yet, and onPlayStart then falls back to mode 2;
     * bit 8 of the status flags stores the player's media type here.
     */
    private int lastStreamMode = -1;

    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private View buttonsContainer;
    private View countContainer;
    private TextView likeCountText;
    private TextView clickCountText;
    private ImageView likeButton;
    protected int currentState = 0;
    private View statusContainer;
    private ImageView devStatusIcon;
    private TextView devStatusText;
    private LoadingSwitch statusSwitch;

    /**
     * Checks offline first, so a device that is both offline and switched off gives 1; 2 means
     * online but switched off, and 0 means online and on.
     */
    public int getDeviceStatus() {
        if (!deviceItem.isOnline()) {
            return 1;
        } else if (!deviceItem.isDeviceon()) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Stores the item through MediaDao asynchronously and only logs the result; when the DAO
     * singleton is null nothing is stored.
     */
    final void scanMediaItem(MediaItem mediaItem) {
        MediaDao dao = MediaDao.getInstance();
        if (dao != null) {
            dao.saveMedia(mediaItem, new DaoTaskRunner.BooleanResultCallback() {

                @Override
                public void onResult(boolean res) {
                    Logger.logDebugMessage("---is ok:" + res);

                }
            });
        }
    }

    protected void toggleSound() {
        togglePause();
    }

    /**
     * Hands back physical_id and the click and like counts, which LikeCountListener may have
     * changed during playback, as the result extras before the host closes.
     */
    private void exitFullscreen() {
        if (orientationListener != null) {
            orientationListener.toggleOrientation();
        }

        Intent intent = new Intent();
        intent.putExtra("physical_id", publicDevice.physical_id);
        intent.putExtra("clickCount", publicDevice.click);
        intent.putExtra("like", publicDevice.like);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The key must match the one onCreate reads with serializeFromArguments.
     */
    public static DiscoveryPlayFragment newInstance(PublicDeviceItem item) {
        DiscoveryPlayFragment fragment = new DiscoveryPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device_item_discovery", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 保存快照
     */
    private void saveSnapshot(final View view, final MediaItem mediaItem) {
        if (!PermissionHelper.hasPermissions(activity, 2)) {
            PermissionHelper.requestMissingPermissionsFromFragment(this, 2, 1);
        }
        if (!mediaItem.isVideo()) {
            Logger.logError("bean.mPicture=" + mediaItem.mPicture);
            if (StorageUtils.hasPhotoFile(activity, mediaItem.mPicture)) {
                AppUtils.showShortToastRes(R.string.tip_save_image_already);
                return;
            }
            if (!TextUtils.isEmpty(mediaItem.mPicture)) {
                String nameKey = FileNameUtil.getFileName(mediaItem.mPicture);
                String sdkName = nameKey + ".jpg";
                final String filePath = StorageUtils.getDirPath("/vendorcam/photo/") + sdkName;
                if (!new File(filePath).exists()) {
                    ImageLoader.loadImage(UrlUtils.toFileUrl(mediaItem.mPicture), filePath, new OnSaveListener() {
                        @Override
                        public void onResult(boolean result) {
                            // A failed copy ends here with no toast and no database entry.
                            if (!result) {
                                return;
                            }
                            // Posting to the view runs the broadcast and the DAO save on the main
                            // thread, whatever thread the save listener reports on.
                            view.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Uri uri = Uri.parse("file://" + filePath);
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                        activity.sendBroadcast(intent);
                                        scanMediaItem(mediaItem);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing unless a recording is pending and has a thumbnail from event 13. A false result
     * sets the entry's media type to 0 before the DAO update. The callback keeps a local copy of
     * the entry because pendingSnapshot is set to null at the end of this method, before the
     * asynchronous callback runs.
     */
    private void saveRecording(boolean result) {
        if (pendingSnapshot != null && pendingSnapshot.thumbnail != null) {
            if (!result) {
                pendingSnapshot.setMediaType(0);
            }
            MediaDao dao = MediaDao.getInstance();
            if (dao != null) {
                final MediaEntry entry = pendingSnapshot;
                if (!dao.updateMediaPicture(pendingSnapshot.mediaItem, pendingSnapshot.thumbnail,
                        new DaoTaskRunner.TokenResultCallback() {

                    @Override
                    public void onTokenResult(int token, Object info) {
                        handleResult(token, (MediaItem) info);
                    }

                    public void handleResult(int token, MediaItem item) {
                        // On success the toast depends on whether the stored item is a video.
                        // convertVideoToMp4 is called either way, and it returns at once for items
                        // that are not videos.
                        if (ErrorCodes.isSuccess(token)) {
                            if (item.isVideo()) {
                                AppUtils.showShortToastRes(R.string.tip_record_save_success);
                            } else {
                                AppUtils.showShortToastRes(R.string.tip_record_saved_as_image);
                            }
                            convertVideoToMp4(item);
                        } else {
                            AppUtils.showShortToastRes(R.string.tip_record_save_failed);
                        }

                        entry.thumbnail.recycle();
                        entry.thumbnail = null;
                    }
                })) {
                    pendingSnapshot.thumbnail.recycle();
                    pendingSnapshot.thumbnail = null;
                }
            }
        }

        // Cleared in every case, so a second call for the same recording does nothing.
        pendingSnapshot = null;
    }

    /**
     * Looks up the device asynchronously and converts the recording only for devices without a
     * hub_id, and only if the user owns the device or holds the vdownload permission; a null
     * device passes both checks. The name is taken from the file name of the video path, for
     * example "/x/rec/cam_01.h264" gives "cam_01" and the target "<photo dir>cam_01.mp4". If that
     * MP4 already exists, a toast is shown and nothing is converted.
     */
    private void convertVideoToMp4(final MediaItem mediaItem) {

        if (!PermissionHelper.hasPermissions(activity, 2)) {
            PermissionHelper.requestMissingPermissionsFromFragment(this, 2, 2);
        }

        if (!mediaItem.isVideo()) {
            return;
        }
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.getDeviceAsync(mediaItem.mDevId, new DeviceManager.DeviceItemCallback() {

                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null && !TextUtils.isEmpty(item.hub_id)) {
                        return;
                    }

                    // 如果既不是主账号，也没有此权限，则不支持下载
                    if (item != null && !item.isOwned() && !item.hasPermission("vdownload")) {
                        AppUtils.showShortToastRes(R.string.tip_status_video_download_limited);
                        return;
                    }

                    String videoPath = mediaItem.mVideo;
                    Logger.logDebugTagged("h624FilePath", "h624FilePath:" + videoPath);

                    String name = null;
                    // Only a path ending in "h265" is cut at ".h265"; any other path is cut at
                    // ".h264".
                    if (videoPath.endsWith("h265")) {
                        name = videoPath.substring(videoPath.lastIndexOf("/") + 1,
                                videoPath.indexOf(".h265"));
                    } else {
                        name = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.indexOf(".h264"));
                    }

                    String mp4Path = StorageUtils.getDirPath("/vendorcam/photo/") + name + ".mp4";
                    File mp4File = new File(mp4Path);
                    if (mp4File.exists()) {
                        AppUtils.showShortToastRes(R.string.tip_save_image_already);
                        return;
                    }

                    String filePath = mediaItem.mVideo;
                    String savePath = StorageUtils.getDirPath("/vendorcam/photo/") + name + ".mp4";
                    // The observer is registered before the native conversion starts, so it is
                    // already listening when the conversion reports its result.
                    ServerEngine.getInstance().addObserver(new VideoConvertObserver(savePath, mediaItem));
                    // 转换成mp4
                    ClientCore.H264ToMP4(filePath, savePath);
                }
            });
        }
    }

    /**
     * The fullscreen button is not in this set and stays usable while the stream is not ready.
     */
    private void setControlsEnabled(boolean enabled) {
        recordButton.setEnabled(enabled);
        snapshotButton.setEnabled(enabled);
        soundButton.setEnabled(enabled);
        likeButton.setEnabled(enabled);
    }

    @Override
    protected void bindViews() {
        locationText = (TextView) findView(R.id.tv_public_device_location);
        recordTimeText = (TextView) findView(R.id.player_statusbar_tv_record_time);
        shadeLayer = findView(R.id.video_shade_layer);
        loadingContainer = findView(R.id.loading_container);
        statusContainer = findView(R.id.status_container);
        devStatusIcon = (ImageView) findView(R.id.iv_dev_status);
        devStatusText = (TextView) findView(R.id.tv_dev_status);
        statusSwitch = (LoadingSwitch) findView(R.id.status_switch);
        buttonsContainer = findView(R.id.container_buttons);
        countContainer = findView(R.id.container_count);

        recordButton = (ImageView) findView(R.id.btn_record);
        snapshotButton = (ImageView) findView(R.id.btn_snapshot);
        soundButton = (ImageView) findView(R.id.btn_sound);
        fullscreenButton = (ImageView) findView(R.id.player_statusbar_iv_exit_fullscreen);
        likeButton = (ImageView) findView(R.id.btn_like);
        likeCountText = (TextView) findView(R.id.discovery_tv_like_count);
        clickCountText = (TextView) findView(R.id.discovery_tv_click_count);
        // The fullscreen button starts visible and later fades in and out with the overlay.
        fullscreenButton.setVisibility(View.VISIBLE);
    }

    /**
     * 将原始设备数据封装到deviceItem
     */
    private void initDeviceItem() {
        // Builds the DeviceItem the player needs from the public listing. image_url comes from
        // toJsonUrl rather than from a plain field.
        deviceItem = DeviceItem.newInstance(publicDevice.physical_id, 0);
        deviceItem.device_name = publicDevice.device_name;
        deviceItem.time_zone = publicDevice.time_zone;
        deviceItem.aes_key = publicDevice.aes_key;
        deviceItem.image_url = publicDevice.toJsonUrl();
        deviceItem.device_extend_capacity = publicDevice.device_extend_capacity;
        deviceItem.device_supply_capacity = publicDevice.device_supply_capacity;
    }

    /**
     * Starts a recording rather than a still capture. It needs permission set 2 and acts only when
     * the record state is 0. The entry is created before startRecord, with "<base>.jpg" for the
     * thumbnail and the bare base path for the video, so event 13 can attach a frame and event 14
     * can save it.
     */
    private void takeSnapshot() {
        if (!PermissionHelper.hasPermissions(activity, 2)) {
            PermissionHelper.requestMissingPermissions(activity, 2, 1);
            return;
        }

        DevicePlayer player = ((DevicePlayer) getPlayer());
        if (player.getRecordState() != 0) {
            return;
        }
        String prePath = StorageUtils.createVideoPath(player.getDeviceId(), player.getChannel());
        pendingSnapshot = new MediaEntry(prePath + ".jpg", prePath, publicDevice.device_name,
                publicDevice.physical_id, getPlayerPackage(), deviceItem.channelCount(), deviceItem.version());
        player.startRecord(prePath);
    }

    private void stopRecording() {
        VideoPlayer player = (DevicePlayer) getPlayer();
        // 3: recording
        if (player.getRecordState() != 3) {
            return;
        }
        player.stopRecord();
    }

    /**
     * Running animations are cleared first so an unfinished fade does not override the new
     * visibility.
     */
    private synchronized void showOverlay() {
        clearOverlayAnimations();
        buttonsContainer.startAnimation(fadeInAnim);
        countContainer.startAnimation(fadeInAnim);
        fullscreenButton.startAnimation(fadeInAnim);
        buttonsContainer.setVisibility(View.VISIBLE);
        countContainer.setVisibility(View.VISIBLE);
        fullscreenButton.setVisibility(View.VISIBLE);
    }

    private synchronized void hideOverlay() {
        clearOverlayAnimations();
        buttonsContainer.startAnimation(fadeOutAnim);
        countContainer.startAnimation(fadeOutAnim);
        fullscreenButton.startAnimation(fadeOutAnim);
        buttonsContainer.setVisibility(View.INVISIBLE);
        countContainer.setVisibility(View.INVISIBLE);
        fullscreenButton.setVisibility(View.INVISIBLE);
    }

    private void clearOverlayAnimations() {
        buttonsContainer.clearAnimation();
        countContainer.clearAnimation();
        fullscreenButton.clearAnimation();
    }

    /**
     * Type 1 asks for the click count and type 2 sends a like. The boolean from RequestManager is
     * returned, and counts arrive later through LikeCountListener.
     */
    private boolean sendCountRequest(int type) {
        return discoveryManager.request(type, publicDevice.physical_id, new LikeCountListener());
    }

    private class LikeCountListener implements RequestManager.IntListener {

        /**
         * A like response also sets is_like to 1, so onClick sends no further like requests and
         * exitFullscreen returns the new count.
         */
        @Override
        public void onStatus(int type, int count) {
            // 2: like count, 1: click count
            if (type == 2) {
                publicDevice.is_like = 1;
                publicDevice.like = count;
                likeButton.setSelected(true);
                likeCountText.setText(CommonUtils.formatCount(count));
            } else if (type == 1) {
                publicDevice.click = count;
                clickCountText.setText(CommonUtils.formatCount(count));
            }
        }
    }

    /**
     * Fills the labels and like state from the listing, shows the cached device image as a preview
     * until frames arrive, and asks for a fresh click count. The controls stay disabled until
     * event 16 reports the stream ready.
     */
    @Override
    protected void setupViews() {
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        locationText.setText(publicDevice.device_name);
        clickCountText.setText(CommonUtils.formatCount(publicDevice.click));
        likeCountText.setText(CommonUtils.formatCount(publicDevice.like));

        Logger.logDebugTagged("Discovery", "is like:" + publicDevice.is_like);
        if (publicDevice.is_like == 1) {
            likeButton.setSelected(true);
        }

        ImageCache.showDeviceImage(yuvImageView, deviceItem, getPlayerPackage());

        fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);

        sendCountRequest(1);

        setControlsEnabled(false);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setAutoRotate(false);
        return inflater.inflate(R.layout.media_fragment_play_live_discovery, container, false);
    }

    /**
     * Called from onResume with getPlayerPackage() as the channel. The stream restarts in the last
     * reported mode, so if bit 8 stored mode 1, the next resume starts live with 1 instead of the
     * default 2.
     */
    protected void onPlayStart(int channel, long storageID) {
        switchChannel(channel);

        getDeviceStatus();

        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            showLoading(true);
            if (lastStreamMode != -1) {
                player.startLive(lastStreamMode);
            } else {
                player.startLive(2);
            }
        }
    }

    /**
     * takeSnapshot acts only in record state 0 and stopRecording only in state 3, so a click while
     * recording ends that recording.
     */
    protected void onRecordClick() {
        takeSnapshot();
        stopRecording();
    }

    /**
     * The base class saves the current frame to a new snapshot path as a type-0 item, and
     * saveSnapshot then copies it into the photo directory.
     */
    protected void onSnapshotClick(final View view) {
        if (!PermissionHelper.hasPermissions(activity, 2)) {
            PermissionHelper.requestMissingPermissions(activity, 2, 1);
            return;
        }

        String path = StorageUtils.createSnapshotPath(publicDevice.physical_id, getPlayerPackage());
        MediaItem snapshot = new MediaItem(path, 0, publicDevice.device_name, publicDevice.physical_id,
                getPlayerPackage(), deviceItem.channelCount(), deviceItem.version());
        saveSnapshotWithToast(snapshot, new BasePlayFragment.SnapshotCallback() {

            @Override
            public void onSnapshotResult(boolean result, MediaItem bean) {
                saveSnapshot(view, bean);
            }
        });
    }

    /**
     * Hides every device status widget and shows the loading container; the shade layer is shown
     * only when showShading is true.
     */
    protected void showLoading(boolean showShading) {
        statusSwitch.setVisibility(View.GONE);
        devStatusIcon.setVisibility(View.GONE);
        devStatusText.setVisibility(View.GONE);
        statusContainer.setVisibility(View.GONE);

        loadingContainer.setVisibility(View.VISIBLE);
        shadeLayer.setVisibility(showShading ? View.VISIBLE : View.GONE);
    }

    /**
     * Both views get the inverse of the argument: onStart passes true in portrait, so the views
     * get false, and a change to landscape passes false, so the views get true.
     */
    protected void setFullscreen(boolean fullscreen) {
        playView.setFullscreen(!fullscreen);
        yuvImageView.setFullscreen(!fullscreen);
    }

    /**
     * Taps on either the live view or the still preview go to onClick, which toggles the overlay.
     */
    @Override
    protected YuvPlayView createPlayView(View view) {
        YuvPlayView playView = view.findViewById(R.id.yuv_play_view);
        yuvImageView = view.findViewById(R.id.yuv_play_image);
        yuvImageView.setOnClickListener(this);
        playView.setOnClickListener(this);
        return playView;
    }

    @Override
    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int timestamp) {
        super.onVideoFrame(y, u, v, timestamp);
    }

    @Override
    public void onRgbFrame(int[] rgb, int timestamp) {
        super.onRgbFrame(rgb, timestamp);
    }

    /**
     * Each bit is handled on its own: 0x10 record state, 2 sound, 8 stream type, 1 play state. For
     * example, event 16 passes 31 (0x1F), which refreshes all four; bit 4 has no handler here. A
     * play state of 1 or 6 shows loading and disables controls; any other state hides the preview
     * image and schedules the overlay hide.
     */
    protected void updateStatusFlags(int statusFlags) {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player == null) {
            return;
        }
        // record state
        if ((statusFlags & 0x10) != 0) {
            if (player.getRecordState() == 3) {
                // Kept if it already exists, so repeated record flags during one recording do not
                // reset the elapsed time.
                if (recordTimer == null) {
                    recordTimer = new TimeOfDay();
                }
                recordButton.setSelected(true);
                recordTimeText.setVisibility(View.VISIBLE);
                addListener(timerListener, 1000L);
            } else {
                removeListener(timerListener);
                recordTimeText.setText(R.string.txt_player_init_recording_time);
                recordTimeText.setVisibility(View.GONE);
                recordButton.setSelected(false);
                recordTimer = null;
            }
        }

        // sound state
        if ((statusFlags & 2) != 0) {
            if (player.getSoundState() == 3) {
                soundButton.setSelected(true);
            } else {
                soundButton.setSelected(false);
            }
        }
        // stream type
        if ((statusFlags & 8) != 0) {
            lastStreamMode = player.getMediaType();
        }
        // play state
        if ((statusFlags & 1) != 0) {
            int playState = player.getPlayState();
            if ((playState == 1) || (playState == 6)) {
                showLoading(true);
                setControlsEnabled(false);
            } else {
                showLoading(false);
                yuvImageView.setVisibility(View.GONE);
                uiHandler.sendEmptyMessageDelayed(1, 3000L);
            }
        }
    }

    @Override
    public void onPlayInfo(int statusFlags, int streamMode) {
        // Callbacks that arrive after the fragment is detached are dropped, because the handlers
        // touch views.
        if (!isAttached()) {
            return;
        }
        updateStatusFlags(statusFlags);
    }

    @Override
    public void onPlayEvent(int event, boolean result, String msg) {
        if (!isAttached()) {
            return;
        }
        // Event 1 reports the connection: on failure it stops any recording and shows the loading
        // state. The exact message "Device is offline", compared without case, gets the offline
        // toast and any other failure gets the timeout toast. Events 6 and 7 refresh sound, 13
        // marks the start of recording and grabs a frame as the thumbnail, 16 enables the
        // controls, and 14 ends the recording and saves it.
        switch (event) {
        case 1:
            if (!result) {
                stopRecording();
                setControlsEnabled(result);
                updateStatusFlags(1);
                if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Device is offline")) {
                    AppUtils.showShortToastRes(R.string.tip_device_offline);
                } else {
                    // 连接超时
                    AppUtils.showShortToastRes(R.string.tip_play_connection_timeout);
                }
            }
            break;
        case 6:
        case 7:
            if (result) {
                updateStatusFlags(2);
            } else {
                AppUtils.showShortToast(msg);
            }
            break;
        case 13:
            if (result) {
                updateStatusFlags(0x10);
                if (pendingSnapshot != null) {
                    pendingSnapshot.thumbnail = captureBitmap(-1, -1);
                }
            } else {
                AppUtils.showShortToast(msg);
            }
            break;
        case 16:
            setControlsEnabled(result);
            if (result) {
                updateStatusFlags(31);
            }
            break;
        case 17:
            // Only a failed event 17 saves, and it then passes true, so the entry keeps its media
            // type.
            if (!result) {
                saveRecording(!result);
            }
            break;
        case 14:
            updateStatusFlags(0x10);
            saveRecording(result);
            break;
        default:
            break;
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        // Saved instance state wins over the arguments. newInstance does not put play_type or
        // dev_channel, so on first creation both default to 0.
        int playType = 0;
        int channel = 0;
        if (savedInstanceState != null) {
            playType = savedInstanceState.getInt("play_type");
            channel = savedInstanceState.getInt("dev_channel");
        } else if (getArguments() != null) {
            playType = getArguments().getInt("play_type", 0);
            channel = getArguments().getInt("dev_channel", 0);
        }
        return new DevicePlayer(deviceItem, playType, channel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stream restarts on every resume because onPause stops it.
        onPlayStart(getPlayerPackage(), 0);
    }

    @Override
    public void onStop() {
        VideoPlayer player = getPlayer();
        if (player != null) {
            player.stopPlay();
        }
        super.onStop();
    }

    @Override
    public void onDeviceReady() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change to landscape acts here; setFullscreen(false) makes both views full screen.
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        setFullscreen(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // publicDevice must be set before initDeviceItem, which copies from it.
        publicDevice = (PublicDeviceItem) serializeFromArguments("extra_device_item_discovery");
        discoveryManager = RequestManager.getInstance();
        initDeviceItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the delayed overlay-hide message so it cannot touch views after the fragment is
        // destroyed.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        // A recording that never reached saveRecording still holds its thumbnail bitmap, which is
        // recycled here.
        if (pendingSnapshot != null) {
            if (pendingSnapshot.thumbnail != null) {
                pendingSnapshot.thumbnail.recycle();
                pendingSnapshot.thumbnail = null;
            }
            pendingSnapshot = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            showLoading(true);
            player.stopPlay();
        }
    }

    @Override
    public void onError(int type, String msg) {
        if (!isAttached()) {
            return;
        }
        // Types 1 and 2 are handled alike: the recording is saved as a success, the timer stops
        // and resets, the play state is refreshed and the controls are disabled. Type 3 only saves
        // the recording.
        if (type == 1) {
            updateStatusFlags(0x10);
            saveRecording(true);
            removeListener(timerListener);
            recordTimeText.setText(R.string.txt_player_init_recording_time);
            recordTimeText.setVisibility(View.GONE);
            updateStatusFlags(1);
            setControlsEnabled(false);
        } else if (type == 2) {
            updateStatusFlags(0x10);
            saveRecording(true);
            removeListener(timerListener);
            recordTimeText.setText(R.string.txt_player_init_recording_time);
            recordTimeText.setVisibility(View.GONE);
            updateStatusFlags(1);
            setControlsEnabled(false);
        } else if (type == 3) {
            updateStatusFlags(0x10);
            saveRecording(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setFullscreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean handleBack() {
        exitFullscreen();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the base class has a player.
        if (player == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_record) {// 录像拍照
            onRecordClick();
        } else if (id == R.id.btn_snapshot) {// 快照
            onSnapshotClick(v);
        } else if (id == R.id.btn_sound) {// 音频
            toggleSound();
        } else if (id == R.id.yuv_play_view || id == R.id.yuv_play_image) {
            if (countContainer.getVisibility() == View.VISIBLE) {
                hideOverlay();
            } else {
                showOverlay();
            }
        } else if (id == R.id.btn_like) {
            // Once a like is recorded, further taps send nothing.
            if (publicDevice.is_like != 1) {
                sendCountRequest(2);
            }
        } else if (id == R.id.player_statusbar_iv_exit_fullscreen) {// 全屏返回
            exitFullscreen();
        }
    }
}
