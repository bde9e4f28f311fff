/*
 * Plays back one recorded time range of a device and can save that range as an MP4. onCreate
 * shifts the range given in the arguments by the device offset, createPlayer builds a
 * FastCloudPlayer that records to a per-device H264 path, and onViewReady starts playback with
 * playRange over the shifted range. Player callbacks switch the play icon and the connecting
 * overlay, while frame timestamps are posted to uiHandler so progress and clock text are drawn on
 * the handler's thread. A stream timeout resumes from the accumulated elapsed time, and saving
 * waits on an observer for the matching conversion result.
 */
package app.playback;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.FastCloudPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;

import account.ImageCache;
import app.player.listener.PlaybackButtons;
import app.playback2.PlayerFragment;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DialogUtils;
import app.util2.JsonUtil;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.ViewAnimations;

public class FlashbackPlayFragment extends PlayerFragment implements View.OnClickListener {

    /**
     * Range bounds exactly as passed in the arguments; only the on-screen header text uses these
     * unshifted values.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Range bounds with the device offset removed, used for playRange, progress and seeking.
     * Example: offset_seconds 3600 makes each one 3,600,000 ms lower than its unshifted bound.
     */
    private long startMillis = 0;
    private long endMillis = 0;
    /**
     * Timestamp of the latest frame in the current play session, kept so a stream timeout can add
     * it to elapsedPlayTime before resuming.
     */
    private long lastSegmentTime = 0;
    private SimpleDraweeView pictureView;
    private View connectingLayout;
    private ProgressBar progressBar;
    private TextView currentTimeView;
    private TextView timeRangeView;
    private TextView deviceNameView;
    private PlaybackButtons playControls;
    private View playButton;
    private Dialog loadingDialog;
    /**
     * Play time already covered by earlier sessions of this range; frame timestamps are added to
     * it so progress keeps growing across a resume.
     */
    private long elapsedPlayTime = 0;
    // 1: frame progress, 2: playback closed, 3: MP4 conversion finished
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // arg1 carries the int frame timestamp posted by onVideoFrame.
                    long timestamp = msg.arg1;
                    updateProgress(timestamp);
                    break;
                }
                case 2:
                    playControls.setButtonsEnabled(true);
                    break;
                case 3:
                    dismissLoadingDialog();
                    playControls.setButtonsEnabled(true);
                    break;
            }
        }
    };

    public static FlashbackPlayFragment newInstance(DeviceItem deviceItem) {
        FlashbackPlayFragment fragment = new FlashbackPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    private void fadePictureOut() {
        ViewAnimations.fadeOutAndHide(pictureView, 200);
    }

    /**
     * Acts on the player's current state, so a tap does different things depending on whether the
     * session ended, paused or is running.
     */
    private void togglePlayback() {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        // State 0 replays from the start of the range and shows the connecting overlay. States 3
        // and 4 pause or resume the current session (startPlayer pauses, stopPlayer resumes). Other
        // states do nothing.
        switch (player.getPlayState()) {
            case 0:
                connectingLayout.setVisibility(View.VISIBLE);
                seekPlayer(startMillis);
                break;
            case 3:
                startPlayer();
                break;
            case 4:
                stopPlayer();
                break;
        }
    }

    private void saveVideo() {
        // Without the needed permissions it only asks for them and returns, so nothing is
        // converted until the user taps save again.
        if (!PermissionHelper.hasPermissions(activity, 2)) {
            PermissionHelper.requestMissingPermissions(activity, 2, 1);
        } else {
            showLoadingDialog();
            playControls.setButtonsEnabled(false);
            String flashbackName = buildFlashbackFilePath();
            // The observer is registered before H264toMP4 is started so that its result event is
            // not missed; buttons stay disabled until message 3 re-enables them.
            ServerEngine.getInstance().addObserver(new Mp4NameObserver(flashbackName));
            ClientCore.H264toMP4(flashbackName);
        }
    }

    /**
     * Listens for the conversion result of one H264 file, identified by the full path given at
     * construction.
     */
    class Mp4NameObserver implements GlobalObserver.OnServerObserver {
        String flashbackName;

        public Mp4NameObserver(String flashbackName) {
            this.flashbackName = flashbackName;
        }

        @Override
        public void onEvent(ZEventCode flag, String json) {
            switch (flag) {
                case Z_GET_MP4_NAME_OK:
                    String filePath = JsonUtil.getStringField(json, "file_path");
                    // This expects file_path to contain ".mp4". Paths are compared without
                    // extensions and ignoring case. Events for other conversions are skipped and
                    // the observer stays registered; it is removed on a match or a failure.
                    String path = filePath.substring(0, filePath.indexOf(".mp4"));
                    if (path.equalsIgnoreCase(flashbackName.substring(0, flashbackName.indexOf(".H264")))) {
                        ServerEngine.getInstance().removeObserver(this);
                        uiHandler.sendEmptyMessage(3);

                        // The MP4 is copied under the same file name into the photo folder; the
                        // converted source is deleted only when the copy succeeded, and the media
                        // scanner is told about the new file.
                        String photoPath = StorageUtils.getDirPath("/camapp/photo/") + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                        boolean copied = StorageUtils.copyFile(photoPath, filePath);
                        if (copied) {
                            StorageUtils.deleteFile(filePath);
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photoPath)));
                            AppUtils.showShortToastRes(R.string.device_updating_downloaded);
                        } else {
                            AppUtils.showShortToastRes(R.string.txt_download_failed);
                        }
                    }
                    break;
                // A failure shows a toast and removes the observer.
                case Z_GET_MP4_NAME_FAILED:
                    ServerEngine.getInstance().removeObserver(this);
                    AppUtils.showShortToastRes(R.string.txt_download_failed);
                    uiHandler.sendEmptyMessage(3);
                    break;
            }
        }
    }

    private void shareVideo() {

    }

    private void onFullscreenClicked() {
        if (orientationListener != null) {
            orientationListener.toggleOrientation();
        }
    }

    /**
     * Skips creating a second dialog while one is still showing, so dismissLoadingDialog always
     * has the visible one.
     */
    private void showLoadingDialog() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            return;
        }
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
    }

    /**
     * Timestamps are taken as seconds: 100000 × seconds ÷ range millis gives percent. Example: a
     * 60,000 ms range, elapsed 0 and timestamp 30 give progress 50, and the clock shows
     * startMillis + 30,000 with the offset added back, which is startTime + 30 s.
     */
    private void updateProgress(long timestamp) {
        int progress = (int) (100000 * (elapsedPlayTime + timestamp) / (endMillis - startMillis));
        progressBar.setProgress(progress);
        long curTimeMillis = startMillis + (elapsedPlayTime + timestamp) * 1000 + getCurrentDevice().offset_seconds * 1000L;
        String timeStr = DateUtils.formatInGmtZone("M/d hh:mm:ss a", curTimeMillis);
        currentTimeView.setText(timeStr);
    }

    /**
     * Only acts when bit 0 of flag is set. States 1, 3 and 6 show the pause icon and hide the
     * large play button; states 0, 2, 4 and 5 show the play icon and reveal it; other states
     * change nothing.
     */
    private void updatePlayButton(int flag) {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        if (player == null) {
            return;
        }
        if ((flag & 1) != 0) {
            switch (player.getPlayState()) {
                case 3:
                case 1:
                case 6:
                    playControls.setPlayIcon(R.drawable.flash_back_pause);
                    playButton.setVisibility(View.INVISIBLE);
                    break;

                case 5:
                case 4:
                case 0:
                case 2:
                    playControls.setPlayIcon(R.drawable.flash_back_play);
                    playButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Clears the reference after dismissing so showLoadingDialog creates a new dialog next time.
     */
    private void dismissLoadingDialog() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The name is built from the physical id, channel and start date, for example
     * <id>_0_<date>.H264 for channel 0. The same path is given to the player and later matched
     * against the MP4 result, so both sides must keep this format.
     */
    private String buildFlashbackFilePath() {
        String date = DateUtils.formatInGmt("yyyy-MM-dd", startTime);
        String flashbackName = deviceItem.physical_id + "_" + channelIndex + "_" + date + ".H264";
        return StorageUtils.getDirPath("/camapp/flashback/") + flashbackName;
    }

    /**
     * Fullscreen is on whenever the orientation is not portrait; the play view and the control bar
     * are switched together.
     */
    public void setFullscreenMode(boolean isPortrait) {
        if (playView != null) {
            playView.setFullscreen(!isPortrait);
        }
        playControls.setFullscreenMode(!isPortrait);
    }

    /**
     * Plays from start up to the fixed end of the range, so a resume always stops at the same
     * endMillis.
     */
    protected void seekPlayer(long start) {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        if (player != null) {
            player.playRange(start, endMillis);
        }
    }

    @Override
    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int timestamp) {
        super.onVideoFrame(y, u, v, timestamp);

        // Stored before the range check so a later timeout resume still knows how far the stream
        // got.
        lastSegmentTime = timestamp;
        // An empty or inverted range would make the progress divisor zero or negative, so no
        // progress is posted for it.
        if (endMillis <= startMillis) {
            return;
        }

        Message msg = uiHandler.obtainMessage(1);
        msg.arg1 = timestamp;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onPlayInfo(int flag, int info) {
        // Callbacks arriving while the fragment is not active are dropped so views are not
        // touched.
        if (!isActive()) {
            return;
        }
        updatePlayButton(flag);
    }

    @Override
    public void onPlayEvent(int flag, boolean ok, String content) {
        if (!isActive()) {
            return;
        }

        Logger.logDebugMessage("flag = " + flag + " -- ok = " + ok + " -- content = " + content);
        switch (flag) {
            case 1:
                if (!ok) {
                    if (!TextUtils.isEmpty(content) && content.equalsIgnoreCase("Final timeout")) {
                        connectingLayout.setVisibility(View.GONE);
                        AppUtils.showShortToast(content);
                    } else if (!TextUtils.isEmpty(content) && content.equalsIgnoreCase("Connect cvr failed")) {
                        connectingLayout.setVisibility(View.GONE);
                        AppUtils.showShortToast(content);
                    } else {
                        connectingLayout.setVisibility(View.GONE);
                        AppUtils.showShortToast(content);
                    }
                }
                break;
            case 16:
                // A successful event 16 hides the connecting overlay and fades out the preview
                // picture to reveal the video.
                if (ok) {
                    updatePlayButton(1);
                    connectingLayout.setVisibility(View.GONE);
                    fadePictureOut();
                }
                break;
            case 3:
            case 4:
                updatePlayButton(1);
                if (!ok) {
                    AppUtils.showShortToast(content);
                }
                break;
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle bundle) {
        // A saved state bundle wins over the arguments; when read from the arguments a missing key
        // keeps the current channelIndex.
        if (bundle != null) {
            channelIndex = bundle.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }
        // For types 1 and 2 the child device of the channel is played as channel 0 when it exists,
        // otherwise the parent device with the channel index; type 65535 plays the current device.
        switch (deviceItem.type()) {
            case 1:
            case 2:
                DeviceItem cameraItem = getNvrChildDevice(channelIndex);
                if (cameraItem != null) {
                    return new FastCloudPlayer(cameraItem, 0, buildFlashbackFilePath());
                } else {
                    return new FastCloudPlayer(deviceItem, channelIndex, buildFlashbackFilePath());
                }
            case 65535:
                return new FastCloudPlayer(getCurrentDevice(), 0, buildFlashbackFilePath());
            default:
                return new FastCloudPlayer(deviceItem, 0, buildFlashbackFilePath());

        }
    }

    @Override
    public void onDeviceReady() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_video_play || id == R.id.item_play) {
            togglePlayback();
        } else if (id == R.id.item_share) {
            shareVideo();
        } else if (id == R.id.item_save) {
            saveVideo();
        } else if (id == R.id.item_fullscreen || id == R.id.video_btn_normal_screen) {
            onFullscreenClicked();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setFullscreenMode(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onViewReady(Bundle bundle) {
        // Auto rotation is set only for types 3 and 8, depending on whether the device is a
        // wide-screen doorbell.
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8) {
            setAutoRotate(isWideScreenDoorbell(getCurrentDevice()));
        }
        String startTimeStr = DateUtils.formatInGmtZone("MMM dd, yyyy", startTime);
        String startClock = DateUtils.formatInGmtZone("hh:mm:ss a", startTime);
        String endClock = DateUtils.formatInGmtZone("hh:mm:ss a", endTime);
        // Header text uses the unshifted times, while playback below starts at the shifted
        // startMillis.
        timeRangeView.setText(String.format("%s %s - %s", startTimeStr, startClock, endClock));
        deviceNameView.setText(getCurrentDevice().device_name);
        seekPlayer(startMillis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without a start_time key both bounds stay 0, so the shifted range becomes a zero-length
        // range before the start time.
        if (bundle.containsKey("start_time")) {
            startTime = bundle.getLong("start_time", 0L);
            endTime = bundle.getLong("end_time", 0L);
        }
        startMillis = startTime - getCurrentDevice().offset_seconds * 1000L;
        endMillis = endTime - getCurrentDevice().offset_seconds * 1000L;
    }

    @Override
    protected void initViews() {
        View normalControls = findView(R.id.control_container_media_port);
        View fullscreenButton = findView(R.id.video_btn_normal_screen);
        playControls = new PlaybackButtons(normalControls, null, fullscreenButton);
        pictureView = (SimpleDraweeView) findView(R.id.sdv_picture);
        connectingLayout = findView(R.id.rl_start_connect);
        ImageCache.getInstance().setViewImage(pictureView, deviceItem, 0);
        playButton = findView(R.id.iv_video_play);
        playButton.setOnClickListener(this);
        progressBar = (ProgressBar) findView(R.id.video_progressbar);
        currentTimeView = (TextView) findView(R.id.tv_cur_time);
        timeRangeView = (TextView) findView(R.id.tv_time);
        deviceNameView = (TextView) findView(R.id.tv_device_name);
        if (getCurrentDevice().isNarrowScreenDevice()) {
            playControls.setFullscreenVisibility(View.GONE);
        }
        // Buttons start disabled; in this class only handler messages 2 and 3 enable them again.
        playControls.setButtonsEnabled(false);
        playControls.setPlayClickListener(this);
        playControls.setShareClickListener(this);
        playControls.setSaveClickListener(this);
        playControls.setFullscreenClickListener(this);
    }

    @Override
    protected AbsPlayView createPlayView(View view) {
        return (YuvPlayView) view.findViewById(R.id.yuvplayer_view);
    }

    @Override
    public void onError(int flag, String content) {
        if (!isActive()) {
            return;
        }

        switch (flag) {
            // Flag 2 ends the session: elapsed and segment times are reset, so the next play from
            // state 0 counts progress from the range start, and buttons are re-enabled through
            // message 2.
            case 2: {
                lastSegmentTime = 0;
                elapsedPlayTime = 0;
                connectingLayout.setVisibility(View.GONE);
                updatePlayButton(1);
                uiHandler.sendEmptyMessage(2);
                break;
            }
            case 1: {
                // Example: elapsed 0 and a last frame at 40 make elapsed 40, and playback restarts
                // at startMillis + 40,000 ms. Any other error text only refreshes the play icon.
                if (!TextUtils.isEmpty(content) && content.equalsIgnoreCase("Recv stream timeout")) {
                    // resume from where the stream stopped
                    elapsedPlayTime += lastSegmentTime;
                    connectingLayout.setVisibility(View.VISIBLE);
                    seekPlayer(startMillis + elapsedPlayTime * 1000);
                } else {
                    updatePlayButton(1);
                }
                break;
            }
        }
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        int layoutId;
        // Narrow-screen devices get the doorbell layout with auto rotation off; initViews also
        // hides their fullscreen button.
        if (getCurrentDevice().isNarrowScreenDevice()) {
            layoutId = R.layout.media_fragment_play_cloud_doorbell_flash;
            setAutoRotate(false);
        } else {
            layoutId = R.layout.media_fragment_play_cloud_flash;
        }

        return inflater.inflate(layoutId, container, false);
    }

}
