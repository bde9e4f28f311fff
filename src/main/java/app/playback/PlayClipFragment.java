/*
 * Shows one video clip from a camera device, either by asking the server to cut a new clip and
 * then downloading it, or by playing a media item that was passed in. initData picks the route,
 * and each later step is posted as a message to one Handler, so requesting the clip, downloading
 * it and playing it run one after another on that handler's thread. A finished-clip event whose
 * clip_id matches the id returned by the request moves the flow from clipping to downloading. A
 * successful download then starts playback and enables the save buttons. The status field, written
 * only in updateStatus, drives the loading overlay and the buttons, and it decides what the back
 * key does. A nested orientation listener switches between a portrait layout with controls and a
 * landscape full-screen layout.
 */
package app.playback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.cruise.AlertClipTipDialog;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.playview.VideoViewEx;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.fragment.WebLauncher;

import account.DeviceManager;
import app.api.MusicApi;
import app.http.ErrorCodes;
import app.http.RequestManager;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.media.MediaUtils;
import app.upload.VideoUploader;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.MediaDownloader;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import cydedex.storage.StorageConfig;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the play, fullscreen, save and subscribe controls and as the
 * change listener for the audio checkbox, so onClick dispatches on the view id.
 */
public class PlayClipFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Message codes for handler, one for each step: start the clip request, download, play the
     * path in msg.obj, fail after the timeout, and refresh the progress bars.
     */
    private static final int MSG_CLIP_START = 1;
    private static final int MSG_DOWNLOAD_VIDEO = 2;
    private static final int MSG_PLAY_VIDEO = 3;
    private static final int MSG_REQUEST_TIMEOUT = 4;
    private static final int MSG_PLAY_PROGRESS = 5;
    /**
     * Folder passed to StorageUtils.getDirPath when saving to the phone on API 29 and below.
     */
    private static final String PATH = "/examplecam/photo/";
    private RelativeLayout playContainer;
    private VideoViewEx videoView;
    private FullscreenOrientationListener orientationListener;
    private SimpleDraweeView clipCover;
    private LinearLayout loadingLayout;
    private ProgressBar statusProgress;
    private ImageView statusIcon, fullscreenButton, exitFullscreenButton;
    private View bottomContainer;
    private TextView statusText, deviceNameText, clipInfoText;
    private ImageView playButton;
    private CheckBox audioCheckBox;
    private ProgressBar playProgress;
    private ProgressBar landProgressBar;
    private LoadingBtn saveVaultButton, savePhoneButton;
    private LoadingBtn editVideoButton;
    private TextView subscribeText;
    private View tipView;

    /**
     * Id returned by the clip request; only finished events carrying this id start the download.
     */
    private String clipId;
    private String finishedClipId;
    private String physicalId;
    private int clipLengthSeconds;
    private MediaItem mediaItem;
    private int finishedStatus;
    private String pictureUrl;
    private String videoUrl;
    private String clipName;
    private String deviceName;
    /**
     * The moment of the clip, shown in the header; offsetTimeMillis is subtracted from it to get
     * the start second of the request.
     */
    private long startTimeMillis;
    private long offsetTimeMillis;

    private MediaPlayer mediaPlayer;

    private boolean withAudio;
    /**
     * Values of status. Being final with constant initializers they are compile-time constants,
     * which lets updateStatus use them as case labels.
     */
    private final int stateClipping = 1;
    private final int stateDownloading = 2;
    private final int statePlaying = 3;
    private final int statePaused = 4;
    private final int stateCompleted = 5;
    private final int stateFailed = 6;

    /**
     * Starts as clipping, so a back press before playback has begun asks for confirmation, even on
     * the media-item route.
     */
    private int status = stateClipping;

    private String alertCover = "";
    private boolean fromAlertCloud = false;// selects the loading message while clipping
    /**
     * Set by a successful download, and save actions use it as the source file. It stays null on
     * the media-item route, where saveToPhone falls back to mediaItem.mVideo.
     */
    private File downloadedFile = null;

    public PlayClipFragment() {
    }

    /**
     * Passes only the media item, so initData takes the playback route and every other argument
     * falls back to its default.
     */
    public static PlayClipFragment newInstance(MediaItem item) {
        PlayClipFragment fragment = new PlayClipFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_media_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void initData(Bundle arguments) {
        // 将上个页面传递过来的值，读取到bean中备用
        physicalId = stringFromArguments("extra_physical_id");
        startTimeMillis = longFromArguments("extra_start_time_millis", 0);
        offsetTimeMillis = longFromArguments("extra_offset_time_millis", 0);
        // A missing length defaults to 5 seconds, and clipLengthSeconds goes straight into the
        // clip request. The key names match the extras written by the three start methods.
        clipLengthSeconds = intFromArguments("extra_length", 5);
        mediaItem = (MediaItem) serializeFromArguments("extra_media_item");
        deviceName = stringFromArguments("extra_device_name");
        withAudio = booleanFromArguments("extra_with_audio", false);
        // whether it is started from the alert cloud
        fromAlertCloud = booleanFromArguments("extra_from_alert_cloud", false);
        // get the thumbnail of the alert
        alertCover = (String) serializeFromArguments("extra_from_alert_cover");

        // Without a media item the clip has to be made first, so the flow begins with the request.
        // This method touches the buttons and text views, so initViews must have run before it.
        if (mediaItem == null) {
            handler.sendEmptyMessage(MSG_CLIP_START);
        } else {
            // A saved item already has a local file, so saving is possible at once. The item's
            // device id, time and name replace any values read from the arguments.
            saveVaultButton.setEnabled(true);
            savePhoneButton.setEnabled(true);
            editVideoButton.setEnabled(true);

            physicalId = mediaItem.mDevId;
            startTimeMillis = mediaItem.mTime;
            deviceName = mediaItem.mName;

            // The item's mVideo path reaches playVideo as the message object, and playVideo checks
            // that the file exists.
            Message msg = handler.obtainMessage();
            msg.what = MSG_PLAY_VIDEO;
            msg.obj = mediaItem.mVideo;
            handler.sendMessage(msg);
        }
        deviceNameText.setText(deviceName);
        // The start time is formatted in the GMT zone as month/day/year with a 12-hour clock.
        clipInfoText.setText(DateUtils.formatInGmtZone("M/d/yyyy hh:mm:ss a", startTimeMillis));
    }

    /**
     * Runs every step of the flow. Built with the no-argument constructor, it is bound to the
     * looper of the thread that creates the fragment. onDestroy empties it and sets it to null,
     * and the asynchronous callbacks test for null so that they skip late results.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CLIP_START:
                    startClip();
                    break;

                case MSG_DOWNLOAD_VIDEO:
                    downloadVideo();
                    break;

                case MSG_PLAY_VIDEO:
                    playVideo((String) msg.obj);
                    break;

                case MSG_REQUEST_TIMEOUT:
                    // Reached when no finished event removed the timeout that startClip scheduled.
                    updateStatus(stateFailed, getString(AppResources.string.clip_failed));
                    break;
                case MSG_PLAY_PROGRESS:
                    // Polls every 500 ms while a player is known. If reading the position throws,
                    // the re-post is skipped and polling stops until startPlayback posts again.
                    try {
                        if (mediaPlayer != null) {
                            playProgress.setProgress(mediaPlayer.getCurrentPosition());
                            landProgressBar.setProgress(mediaPlayer.getCurrentPosition());
                            handler.sendEmptyMessageDelayed(MSG_PLAY_PROGRESS, 500);
                        }
                    } catch (Exception e) {

                    }
                    break;
            }
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked plays at 0.8 of full volume and unchecked mutes, on both channels, through
        // setVideoViewVolume.
        if (isChecked) {
            setVideoViewVolume(0.8f, videoView);
        } else {
            setVideoViewVolume(0.0f, videoView);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both fullscreen controls call the same toggle. The layout itself changes in
        // onConfigurationChanged once the activity has rotated.
        if (id == AppResources.id.iv_exit_fullscreen) {
            orientationListener.toggleOrientation();

        } else if (id == AppResources.id.item_fullscreen) {
            orientationListener.toggleOrientation();

        } else if (id == AppResources.id.item_play) { // 播放按钮
            // The play button toggles on the view's own playing state, so after completion a tap
            // starts playback again.
            if (videoView.isPlaying()) {
                pausePlayback();

            } else {
                startPlayback();
            }
        } else if (id == AppResources.id.mBtn_edit_video) {
        } else if (id == AppResources.id.mBtnSaveValut) {

            saveToVault();
        } else if (id == AppResources.id.mBtnSavePhone) {

            Log.e("aaa", "-------------------------AAA");
            // From API 33 (TIRAMISU) up the save runs without a permission check. Below it,
            // PermissionHelper must report the permissions for code 2; otherwise they are
            // requested and this tap saves nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                saveToPhone();
            } else if (PermissionHelper.hasPermissions(activity, 2)) {
                saveToPhone();
            } else {
                PermissionHelper.requestMissingPermissions(activity, 2, 1);
            }

        } else if (id == AppResources.id.mTvSubcribe) {
            WebLauncher.openVaultPlan(getContext());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logDebugMessage("newConfig.orientation = " + newConfig.orientation);
        // Portrait maps to true, which shows the controls and the 16:9 player. Landscape maps to
        // false, the full-screen layout.
        setFullscreen(Configuration.ORIENTATION_PORTRAIT == newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The listener is built here because it needs the activity. It stays enabled until
        // onDestroy disables it.
        orientationListener = new FullscreenOrientationListener(getActivity());
        orientationListener.enable();
        // Errors such as a missing window are swallowed. onDestroy clears the same flag under the
        // same check.
        if (BrandConfig.shouldKeepScreenOn()) {
            try {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending steps are dropped first. The handler is then set to null so that request and
        // download callbacks arriving later return early.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        orientationListener.disable();
        if (BrandConfig.shouldKeepScreenOn()) {
            try {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.view_video);
        playContainer = (RelativeLayout) findView(AppResources.id.rl_play_container);
        videoView = (VideoViewEx) findView(AppResources.id.video_view);
        clipCover = (SimpleDraweeView) findView(AppResources.id.draweeview_clip_cover);
        playButton = (ImageView) findView(AppResources.id.item_play);
        loadingLayout = (LinearLayout) findView(AppResources.id.ll_loading);
        statusProgress = (ProgressBar) findView(AppResources.id.status_progressbar);
        landProgressBar = (ProgressBar) findView(AppResources.id.progress_bar_play_land);
        statusIcon = (ImageView) findView(AppResources.id.status_iv);
        statusText = (TextView) findView(AppResources.id.status_tv_info);
        clipInfoText = (TextView) findView(AppResources.id.tv_clip_info);
        fullscreenButton = (ImageView) findView(AppResources.id.item_fullscreen);
        bottomContainer = findView(AppResources.id.bottom_container);
        exitFullscreenButton = (ImageView) findView(AppResources.id.iv_exit_fullscreen);
        deviceNameText = (TextView) findView(AppResources.id.tv_clip_device_name);
        playProgress = (ProgressBar) findView(AppResources.id.progress_bar_play);

        saveVaultButton = (LoadingBtn) findView(AppResources.id.mBtnSaveValut);
        savePhoneButton = (LoadingBtn) findView(AppResources.id.mBtnSavePhone);
        subscribeText = (TextView) findView(AppResources.id.mTvSubcribe);
        tipView = findView(AppResources.id.mTip);

        editVideoButton = (LoadingBtn) findView(AppResources.id.mBtn_edit_video);

        audioCheckBox = (CheckBox) findView(AppResources.id.cb_audio);
        audioCheckBox.setOnCheckedChangeListener(this);

        // Save and edit stay disabled until a file exists. initData enables them for a media item,
        // the download callback enables the save buttons, and onPrepared enables edit for clips up
        // to five minutes.
        saveVaultButton.setEnabled(false);
        savePhoneButton.setEnabled(false);
        editVideoButton.setEnabled(false);

        playButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);

        exitFullscreenButton.setOnClickListener(this);
        saveVaultButton.setOnClickListener(this);
        savePhoneButton.setOnClickListener(this);
        subscribeText.setOnClickListener(this);
        editVideoButton.setOnClickListener(this);
        editVideoButton.setVisibility(View.GONE);
        // The toolbar is hidden here, and then setFullscreen(true) makes it visible again along
        // with the portrait controls.
        mToolbar.setVisibility(View.GONE);
        setFullscreen(true);
        // The vault button appears only when StorageConfig.maxSize is above zero; otherwise the
        // tip view takes its place.
        saveVaultButton.setVisibility(StorageConfig.maxSize > 0 ? View.VISIBLE : View.GONE);
        tipView.setVisibility(StorageConfig.maxSize > 0 ? View.GONE : View.VISIBLE);
    }


    private void saveToVault() {
        // Nothing happens until a download has finished. The dialog closes itself after 2 seconds.
        // The upload is queued only when MediaUtils.isLocalPlaybackReady() is true, whether or
        // not a device was found.
        if (downloadedFile != null) {
            DeviceItem device = DeviceManager.getInstance().getDevice(physicalId);
            if (device != null) {
                // The dialog gets 0 as its second argument here and 1 in saveToPhone, and it is
                // shown only when the device is known.
                AlertClipTipDialog tipDialog = new AlertClipTipDialog(activity, 0,
                        device, alertCover);
                tipDialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tipDialog.dismiss();
                    }
                }, 2000);
            }
            if (MediaUtils.isLocalPlaybackReady()) {
                // The upload is given the downloaded file's absolute path and
                // StorageConfig.userId.
                VideoUploader.getInstance().enqueueVideo(downloadedFile.getAbsolutePath(), StorageConfig.userId);
            }
        }
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        Logger.logDebugMessage("clip_status = " + status);
        // In landscape the back key first returns to portrait and is consumed, so leaving takes a
        // second press.
        if (!DisplayUtil.isPortrait(activity)) {//横屏
            orientationListener.toggleOrientation();
            return true;
        }

        // While clipping or downloading, a dialog asks before leaving. Only its positive button
        // finishes the activity, and the press is consumed either way.
        if (status == stateClipping || status == stateDownloading) {//裁剪中
            DialogUtils.showAlertDialogResDefault(activity, AppResources.string.dlg_clip,
                    AppResources.string.cancel, AppResources.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                getActivity().finish();
                            }
                        }
                    });
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.media_fragment_play_clip, null);
    }

    /** The finished clip (event 326) comes over the event bus. */
    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onMessageEvent(EventMessage message) {
        super.onMessageEvent(message);

        // The timeout is removed on any event 326, before the clip id is compared. Each field is
        // read with getString or getInt, so a missing key throws and the download is skipped.
        if (message.what == 326) {
            handler.removeMessages(MSG_REQUEST_TIMEOUT);
            Logger.logDebugMessage("Constants.EVENT_MSG_CLIP_FINISHED");
            try {
                JSONObject json = (JSONObject) message.obj;
                finishedClipId = json.getString("clip_id");
                finishedStatus = json.getInt("status");
                physicalId = json.getString("physical_id");
                pictureUrl = json.getString("picture_url");
                videoUrl = json.getString("video_url");
                clipName = json.getString("clip_name");
                // The ids are compared ignoring case. If startClip never stored a clip id, clipId
                // is null and no event matches.
                if (finishedClipId.equalsIgnoreCase(clipId)) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_VIDEO);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setStatus(int clipStatus) {
        updateStatus(clipStatus, null);
    }

    /**
     * The parameter shadows the field, so this.status is what records the state. Paused and
     * completed only change the play button and leave the overlay and video view as they were.
     * Failed hides the spinner and shows the icon with errorMsg. Every stateFailed call in this
     * class passes a message, while setStatus passes null for the other states.
     */
    private void updateStatus(int status, String errorMsg) {
        Logger.logDebugMessage("status = " + status);
        this.status = status;
        switch (status) {
            case stateClipping:
                loadingLayout.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                if (fromAlertCloud) {
                    statusText.setText(AppResources.string.making_clip_download);
                } else {
                    statusText.setText(AppResources.string.making_clip);
                }
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;

            case stateDownloading:
                loadingLayout.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                statusText.setText(AppResources.string.download_video);
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;

            case statePlaying:
                videoView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                playButton.setImageResource(AppResources.drawable.flash_back_pause);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;

            case statePaused:
                playButton.setImageResource(AppResources.drawable.flash_back_play);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;

            case stateCompleted:
                playButton.setImageResource(AppResources.drawable.flash_back_play);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;

            case stateFailed:
                loadingLayout.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusText.setText(errorMsg);
                playButton.setImageResource(AppResources.drawable.flash_back_play);
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;
        }
    }

    // true: portrait layout with controls shown; false: landscape full screen
    private void setFullscreen(boolean fullscreen) {
        // With FLAG_FULLSCREEN as the mask, only that bit changes: the first call clears full
        // screen and the second sets it. FLAG_FORCE_NOT_FULLSCREEN falls outside the mask.
        if (fullscreen) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The vault button depends on StorageConfig.maxSize here as well, matching initViews.
        saveVaultButton.setVisibility(fullscreen && StorageConfig.maxSize > 0 ? View.VISIBLE : View.GONE);
        savePhoneButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        landProgressBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        bottomContainer.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        mToolbar.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        exitFullscreenButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // The cast expects the player container to sit in a LinearLayout. Portrait gives it the
        // height from getHeightFor16x9, and landscape the whole screen height.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playContainer.getLayoutParams();
        if (fullscreen) {
            params.height = DisplayUtil.getHeightFor16x9(activity);
        } else {
            params.height = DisplayUtil.getScreenHeight(activity);
        }

        playContainer.setLayoutParams(params);
    }

    /**
     * Opens StandardActivity and names this fragment in extra_fragment. With no media item,
     * initData then requests a new clip from these values.
     */
    public static void start(Context context, String physicalId, String deviceName, long startTimeMillis, long offsetTimeMillis, int length, boolean withAudio) {
        Logger.logDebug();
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", PlayClipFragment.class);
        intent.putExtra("extra_physical_id", physicalId);
        intent.putExtra("extra_device_name", deviceName);
        intent.putExtra("extra_start_time_millis", startTimeMillis);
        intent.putExtra("extra_offset_time_millis", offsetTimeMillis);
        intent.putExtra("extra_length", length);
        intent.putExtra("extra_with_audio", withAudio);
        context.startActivity(intent);
    }

    // start from alert cover
    public static void startWithAlertCover(Context context, String physicalId, String deviceName,
                                           long startTimeMillis, long offsetTimeMillis, int length, boolean withAudio, String alertCover) {
        Logger.logDebug();
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", PlayClipFragment.class);
        intent.putExtra("extra_physical_id", physicalId);
        intent.putExtra("extra_device_name", deviceName);
        intent.putExtra("extra_start_time_millis", startTimeMillis);
        intent.putExtra("extra_offset_time_millis", offsetTimeMillis);
        intent.putExtra("extra_length", length);
        intent.putExtra("extra_with_audio", withAudio);
        intent.putExtra("extra_from_alert_cover", alertCover);
        context.startActivity(intent);
    }

    // start from alert cloud
    public static void startWithAlertCloud(Context context, String physicalId, String deviceName,
                                           long startTimeMillis, long offsetTimeMillis, int length, boolean withAudio,
                                           boolean fromAlertCoudFragment, String alertCover) {
        Logger.logDebug();
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", PlayClipFragment.class);
        intent.putExtra("extra_physical_id", physicalId);
        intent.putExtra("extra_device_name", deviceName);
        intent.putExtra("extra_start_time_millis", startTimeMillis);
        intent.putExtra("extra_offset_time_millis", offsetTimeMillis);
        intent.putExtra("extra_length", length);
        intent.putExtra("extra_with_audio", withAudio);
        intent.putExtra("extra_from_alert_cloud", fromAlertCoudFragment);
        intent.putExtra("extra_from_alert_cover", alertCover);
        context.startActivity(intent);
    }

    private class FullscreenOrientationListener extends OrientationEventListener {
        private Activity activity;
        /**
         * Whether the layout is taken to be landscape. Both manual toggles and sensor-driven
         * switches update it.
         */
        private boolean landscape = false;
        /**
         * Set by a manual toggle and cleared once the sensor reports an angle that agrees with
         * that toggle.
         */
        private boolean switching = false;
        /**
         * False after a manual switch to landscape, so holding the phone upright does not undo it
         * until the phone has been turned sideways once.
         */
        private boolean autoRotate = true;
        /**
         * False after a manual switch to portrait, so sideways angles are ignored until the phone
         * has been held upright once.
         */
        private boolean pendingRotate = true;

        public FullscreenOrientationListener(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * Maps a sensor angle in degrees to one of the local codes, with 30-degree gaps between
         * the bands. For example, 270 gives LANDSCAPE (0) and 90 gives REVERSE_LANDSCAPE (8). An
         * angle of 45 falls in a gap and gives BAD_ANGLE, as does -1, so no case in
         * onOrientationChanged runs.
         */
        private int toRotation(int orientation) {
            final int BAD_ANGLE = -1, PORTRAIT = 1, REVERSE_PORTRAIT = 9,
                    LANDSCAPE = 0, REVERSE_LANDSCAPE = 8;
            return (orientation >= 0 && orientation <= 30
                    || orientation >= 330) ? PORTRAIT
                    : (150 <= orientation && orientation <= 210) ? REVERSE_PORTRAIT
                    : (240 <= orientation && orientation <= 300) ? LANDSCAPE
                    : (60 <= orientation && orientation <= 120) ? REVERSE_LANDSCAPE
                    : BAD_ANGLE;
        }

        /**
         * Requests the opposite fixed orientation and marks switching, so onOrientationChanged
         * does not turn it straight back from the current sensor angle.
         */
        public void toggleOrientation() {
            switching = true;
            if (!landscape) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                landscape = true;
                autoRotate = false;
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                landscape = false;
                pendingRotate = false;
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Example: with the phone upright, a fullscreen tap sets landscape true, autoRotate
            // false and switching true. A reading of 10 degrees hits the early break and keeps
            // landscape. Turning to 270 sets autoRotate true and clears switching. Turning back to
            // 10 then requests portrait.
            switch (toRotation(orientation)) {
                case 1:
                case 9:
                    if (switching) {
                        if (landscape && !autoRotate) break;
                        pendingRotate = true;
                        switching = false;
                        landscape = false;
                    } else if (landscape) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        landscape = false;
                        switching = false;
                    }
                    break;
                case 0:
                case 8:
                    if (switching) {
                        // After a manual switch to portrait, pendingRotate is false, so sideways
                        // readings are ignored until an upright reading sets it again.
                        if (landscape || pendingRotate) {
                            autoRotate = true;
                            switching = false;
                            landscape = true;
                        }
                    } else if (!landscape) {
                        if (toRotation(orientation) == 0) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                        landscape = true;
                        switching = false;
                    }
                    break;
            }
        }
    }

    /**
     * The clip starts at (startTimeMillis - offsetTimeMillis) / 1000 seconds; with 125,000 and
     * 5,000 that gives 120. The name joins the start time with the current time, so repeated
     * requests for the same moment get different names.
     */
    private void startClip() {
        Logger.logDebug();
        setStatus(stateClipping);
        MusicApi.requestClip(physicalId,
                (startTimeMillis - offsetTimeMillis) / 1000,
                "clip_" + startTimeMillis + "_" + System.currentTimeMillis(), clipLengthSeconds, withAudio, new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int i, JSONObject jsonObject) {
                        // Skips results that arrive after onDestroy or while the fragment is not
                        // active.
                        if (handler == null || !isFragmentActive()) {
                            return;
                        }
                        if (ErrorCodes.isSuccess(i)) {
                            // 2,400,000 ms is 40 minutes. onMessageEvent removes this message when
                            // event 326 arrives; otherwise the handler marks the clip as failed.
                            handler.sendEmptyMessageDelayed(MSG_REQUEST_TIMEOUT, 2400000L);
                            try {
                                clipId = jsonObject.getString("clip_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            updateStatus(stateFailed, getString(AppResources.string.clip_failed));
                        }
                    }
                });
    }

    private void pausePlayback() {
        // The status is updated before the pause. The progress messages are not removed, so
        // polling goes on reading an unchanged position.
        if (videoView.canPause()) {
            setStatus(statePaused);
            videoView.pause();
        }
    }

    private void downloadVideo() {
        Logger.logDebug();
        setStatus(stateDownloading);
        // Downloads videoUrl, which the finished event supplied, into UrlConfig.downloadFilePath
        // with an .mp4 suffix. Only onFinished acts on the result.
        MediaDownloader.downloadVideoToDir(videoUrl, physicalId, ".mp4", UrlConfig.downloadFilePath,
                new RequestManager.FileTaskListener() {
                    @Override
                    public void onProgress(long totalLen, long finishLen) {

                    }

                    @Override
                    public void onFileResult(int result, File file) {
                    }

                    @Override
                    public void onFinished(int result, File file, String url) {
                        // Only a null handler stops the success path. The failure path also checks
                        // isFragmentActive before touching the views.
                        if (handler == null) {
                            return;
                        }
                        if (ErrorCodes.isSuccess(result) && file != null) {
                            downloadedFile = file;
                            saveVaultButton.setEnabled(true);
                            savePhoneButton.setEnabled(true);
                            String path = file.getAbsolutePath();
                            Logger.logDebugMessage("path = " + path + " -- url = " + url);
                            // Playback goes through the handler like the other steps, with the
                            // file path as the message object.
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_PLAY_VIDEO;
                            msg.obj = path;
                            handler.sendMessage(msg);

                        } else {
                            if (isFragmentActive()) {
                                updateStatus(stateFailed, getResources().getString(AppResources.string.txt_download_failed));
                                downloadedFile = null;

                            }
                        }
                    }
                });
    }

    private void playVideo(String path) {
        File file = new File(path);
        // A path that does not exist marks the clip as failed and shows a toast instead of
        // playing.
        if (!file.exists()) {
            updateStatus(stateFailed, getString(AppResources.string.file_not_exist));
            AppUtils.showShortToastRes(AppResources.string.file_not_exist);
            return;
        }
        Logger.logDebug();
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Keeps the prepared player for progress polling and the completion handler. Both
                // bars count in milliseconds, and the edit button is enabled for clips up to
                // 300,000 ms, which is five minutes.
                mediaPlayer = mp;
                playProgress.setMax(mp.getDuration());
                landProgressBar.setMax(mp.getDuration());
                Logger.logDebugMessage("duration:" + mp.getDuration());
                if (mp.getDuration() <= 5 * 60 * 1000) {
                    editVideoButton.setEnabled(true);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (mediaPlayer != null) {
                        // Fills both bars to the full duration, because the last 500 ms poll may
                        // have stopped short, and then stops polling.
                        playProgress.setProgress(mediaPlayer.getDuration());
                        landProgressBar.setProgress(mediaPlayer.getDuration());
                    }
                } catch (Exception e) {

                }
                setStatus(stateCompleted);
                handler.removeMessages(MSG_PLAY_PROGRESS);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int i, int i1) {
                AppUtils.showCenteredToastRes(AppResources.string.tip_media_play_failed);
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the completion listener is not called; only the toast appears.
                return true;
            }
        });

        // Volume is set to 0.8 before playback starts; the audio checkbox changes it later.
        setVideoViewVolume(0.8f, videoView);
        startPlayback();
    }

    private void startPlayback() {
        // The first progress poll is queued before playback starts and runs 500 ms later.
        handler.sendEmptyMessageDelayed(MSG_PLAY_PROGRESS, 500);
        setStatus(statePlaying);
        videoView.start();
    }

    /**
     * Reaches the player through the private mMediaPlayer field declared on
     * android.widget.VideoView, read from the object passed in. Any failure, such as a missing
     * field or a player that is still null, is swallowed and the volume is left as it was.
     */
    public void setVideoViewVolume(float volume, Object videoView) {
        try {
            Class<?> c = Class.forName("android.widget.VideoView");
            Field field = c.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            MediaPlayer mediaplayer = (MediaPlayer) field.get(videoView);
            mediaplayer.setVolume(volume, volume);
        } catch (Exception e) {

        }
    }

    /**
     * Destination of the most recent copy on API 29 and below, built from PATH and the source
     * file's name.
     */
    private String savedPath = null;

    private void saveToPhone() {
        // Saving needs a downloaded file or a saved media item.
        if (downloadedFile == null && mediaItem == null) {
            return;
        }
        DeviceItem device = DeviceManager.getInstance().getDevice(physicalId);
        if (device != null) {
            AlertClipTipDialog tipDialog = new AlertClipTipDialog(activity, 1,
                    device, alertCover);
            tipDialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tipDialog.dismiss();
                }
            }, 2000);
        }
        // Nothing is written unless MediaUtils.isRemoteMode() is true, while the tip dialog above
        // is shown either way.
        if (MediaUtils.isRemoteMode()) {
            // Up to API 29 (Q) the file is copied into the PATH folder and announced to the media
            // scanner. Newer versions hand the path to StorageUtils.saveVideoToGallery instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                String pathSrc;
                // The downloaded file takes precedence over the media item. If neither is usable,
                // pathSrc stays null and nothing is copied.
                if (downloadedFile != null) {
                    pathSrc = downloadedFile.getAbsolutePath();
                    savedPath = StorageUtils.getDirPath(PATH) + downloadedFile.getName();
                } else if (mediaItem != null && mediaItem.mVideo != null) {
                    File file = new File(mediaItem.mVideo);
                    pathSrc = mediaItem.mVideo;
                    savedPath = StorageUtils.getDirPath(PATH) + file.getName();
                } else {
                    pathSrc = null;
                }
                if (pathSrc != null && savedPath != null) {
                    File dest = new File(savedPath);
                    // An existing file with the same name is deleted first, so saving the same
                    // clip again replaces it.
                    if (dest.exists()) {
                        dest.delete();
                    }
                    if (StorageUtils.copyFile(savedPath, pathSrc)) {
                        CydedexApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + savedPath)));
                    } else {
                        AppUtils.showShortToastRes(AppResources.string.txt_download_failed);
                    }
                }
            } else {
                if (downloadedFile != null) {
                    StorageUtils.saveVideoToGallery(downloadedFile.getAbsolutePath());
                } else if (mediaItem != null && mediaItem.mVideo != null) {
                    StorageUtils.saveVideoToGallery(mediaItem.mVideo);
                }
            }
        }
    }
}
