/*
 * Runs the row of playback action buttons (clip, record, snapshot, alert, calendar, flash back)
 * shown with a camera player, in a portrait or a landscape layout chosen by a styled attribute.
 * Items are addressed by the bit masks listed in the class comment, so one call can enable, select
 * or hide several buttons at once. Player status, events and results arriving through the
 * MediaBarView callbacks switch items on and off. A recording passes through shared state:
 * onRecordClick fills snapshotInfo, a later success result adds a thumbnail, finishSnapshotSave
 * stores it through MediaDao, and convertToMp4 then turns the video into MP4 while
 * H264ToMp4Observer waits for the finished file. bindPlayback must run before clicks or status
 * updates, since those read the bound player, controller and callback.
 */
package com.cydedex.ui.media.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.support.util.Logger;

import account.DaoTaskRunner;
import account.MediaDao;

import app.http.ErrorCodes;
import app.media.MediaUtils;
import app.playback.CloudPlaybackFragment2;
import app.playback.PlayClipFragment;
import app.playback2.BasePlayFragment;
import app.playback2.PlayerFragment;
import app.player.MediaBarView;
import app.player.PlayerCallback;
import app.upload.VideoUploader;
import app.util2.AppUtils;
import app.util2.DisplayUtil;
import app.util2.FileNameUtil;
import app.util2.JsonUtil;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.UrlUtils;

import cydedex.storage.StorageConfig;

import java.io.File;

/**
 * Item bits: 0x4000 clip, 0x200 record, 0x400 snapshot, 0x10000 alert, 0x40 calendar, 0x8000000 flash back.
 */
public class CameraPlaybackMediaView extends LinearLayout implements View.OnClickListener
        , MediaBarView
{

    private DevicePlayer devicePlayer;
    private PlayerCallback playerCallback;
    private PlayerFragment playbackController;

    private Context context;

    /**
     * Kept so onOrientationChanged can dismiss the clip dialog when the screen turns.
     */
    private ClipViewFragment clipDialog;

    /**
     * Read from the styled attribute in the constructor, defaulting to true; it picks the inflated
     * layout and drives every visibility rule in this class.
     */
    private boolean isPortrait = true;
    private boolean osdEnabled = false;
    private LinearLayout calendarOutLayout;
    private LinearLayout flashOutLayout;
    private LinearLayout clipOutLayout;
    private LinearLayout recordOutLayout;
    private LinearLayout snapshotOutLayout;
    private LinearLayout calendarLayout;
    private LinearLayout clipLayout;
    private LinearLayout flashLayout;
    private LinearLayout recordLayout;
    private LinearLayout snapshotLayout;
    private ImageView calendarButton;
    private ImageView clipButton;
    private ImageView flashBackButton;
    private ImageView recordButton;
    private ImageView snapshotButton;
    private ImageView alertButton;

    /**
     * Entry for the recording in progress, created when recording starts and cleared by
     * finishSnapshotSave or releaseSnapshot; its thumbnail bitmap is recycled on every path that
     * drops it.
     */
    private PlayerFragment.MediaEntry snapshotInfo = null;

    public CameraPlaybackMediaView(Context context) {
        this(context, null);
    }

    public CameraPlaybackMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attribute is read before inflating because it decides which layout is inflated; the
     * portrait bar is stretched to the screen width and the landscape bar to the screen height.
     */
    public CameraPlaybackMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppResources.styleable.ViewPlayBackMediaBar);
        isPortrait = typedArray.getBoolean(AppResources.styleable.ViewPlayBackMediaBar_is_use_port_screen, isPortrait);
        typedArray.recycle();

        this.context = context;

        if (isPortrait) {
            inflate(context, AppResources.layout.media_view_camera_playback_media_port, this);
            setMinimumWidth(DisplayUtil.getScreenWidth(context));
        } else {
            inflate(context, AppResources.layout.media_view_camera_playback_media_land, this);
            setMinimumHeight(DisplayUtil.getScreenHeight(context));
        }

        /*function item*/
        clipButton = findViewById(AppResources.id.item_clip);
        recordButton = findViewById(AppResources.id.item_record);
        snapshotButton = findViewById(AppResources.id.item_snapshot);
        alertButton = findViewById(AppResources.id.item_alert);
        calendarButton = findViewById(AppResources.id.item_calendar);
        flashBackButton = findViewById(AppResources.id.item_flash_back);

        /*几个功能所在layout*/
        calendarLayout = findViewById(AppResources.id.ll_calendar);
        clipLayout = findViewById(AppResources.id.ll_clip);
        flashLayout = findViewById(AppResources.id.ll_flash);
        recordLayout = findViewById(AppResources.id.ll_record);
        snapshotLayout = findViewById(AppResources.id.ll_snapshot);

        /*大按钮所在区域两侧的layout*/
        calendarOutLayout = findViewById(AppResources.id.ll_calendar_out);
        clipOutLayout = findViewById(AppResources.id.ll_clip_out);
        flashOutLayout = findViewById(AppResources.id.ll_flash_out);
        recordOutLayout = findViewById(AppResources.id.ll_record_out);
        snapshotOutLayout = findViewById(AppResources.id.ll_snapshot_out);

        // All six buttons share this view's onClick, which tells them apart by view id.
        clipButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        alertButton.setOnClickListener(this);
        calendarButton.setOnClickListener(this);
        flashBackButton.setOnClickListener(this);
    }

    @Override
    public void bindPlayback(PlayerFragment playbackController, DevicePlayer devicePlayer, PlayerCallback callback) {
        this.playbackController = playbackController;
        this.devicePlayer = devicePlayer;
        this.playerCallback = callback;

        boolean enable = playbackController.getCurrentDevice().isOwned();
        setItemsEnable(1, enable);

        if (!isPortrait) {
            // 134217792 is 0x8000000 | 0x40, so the landscape bar drops the flash back and
            // calendar items.
            setItemsVisibility(134217792, View.GONE);
        }
    }

    @Override
    public void onItemTouch(int item) {
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until bindPlayback has stored a callback.
        if (playerCallback == null) return;
        int id = v.getId();
        if (id == AppResources.id.item_record) {
            Logger.logDebug();
            // 录像
            onRecordClick();
        } else if (id == AppResources.id.item_snapshot) {
            Logger.logDebug();
            // 截屏
            Log.e("aaa", "------------------------------------  onSnapshotClick");
            takeSnapshot();
        } else if (id == AppResources.id.item_clip) {
            // 剪辑
            Logger.logDebug();

            DeviceItem deviceItem = playbackController.deviceItem;
            // With this device and alarm combination the clip is refused with a toast and no
            // action is sent; low-power devices under the secondary brand get their own tip text.
            if (deviceItem.if_cvr == 2 && playbackController.alarmItem != null && playbackController.alarmItem.view_type == 3) {
                if (deviceItem.isLowpowerDevice() && BrandConfig.isSecondaryBrand()) {
                    AppUtils.showLongToastRes(AppResources.string.txt_cloud_alarm_clip_tip_lowpower);
                } else
                    AppUtils.showLongToastRes(AppResources.string.txt_cloud_alarm_clip_tip);
                return;
            }
            // The action codes sent to the callback reuse the item bits, here 0x4000 for clip.
            playerCallback.requestAction(16384);
            // The controller must be a CloudPlaybackFragment2 or the cast throws; the clip starts
            // at its current playback time and takes over the OSD flag.
            clipDialog = ClipViewFragment.newInstance(isPortrait, ((CloudPlaybackFragment2) playbackController).getCurrentTime(), getOsdState())
                    .setClipListener(clipListener);
            clipDialog.show(playbackController.getChildFragmentManager(), ClipViewFragment.class.getName());
        } else if (id == AppResources.id.item_alert) {
            // 报警
            playerCallback.requestAction(65536);

        } else if (id == AppResources.id.item_calendar) {
            // 日历点击
            playerCallback.requestAction(64);
        } else if (id == AppResources.id.item_flash_back) {
            // 134217728 is the 0x8000000 flash back bit.
            playerCallback.requestAction(134217728);
        }
    }

    /**
     * Each bit set in item applies to its button, so a mask such as 1536 (0x200 | 0x400) changes
     * record and snapshot together; bits with no matching item are ignored.
     */
    public void setItemsEnable(int item, boolean enable) {

        if ((item & 0x4000) != 0) {
            clipButton.setEnabled(enable);
            // ImageView's int alpha runs from 0 to 255, so a disabled button is drawn at about 39
            // percent opacity (100/255).
            clipButton.setAlpha(enable ? 255 : 100);
        }
        if ((item & 0x200) != 0) {
            recordButton.setEnabled(enable);
            recordButton.setAlpha(enable ? 255 : 100);
        }
        if ((item & 0x400) != 0) {
            snapshotButton.setEnabled(enable);
            snapshotButton.setAlpha(enable ? 255 : 100);
        }
        if ((item & 0x10000) != 0) {
            alertButton.setEnabled(enable);
            alertButton.setAlpha(enable ? 255 : 100);
        }
        if ((item & 0x40) != 0) {
            calendarButton.setEnabled(enable);
            calendarButton.setAlpha(enable ? 255 : 100);
        }
        if ((item & 0x8000000) != 0) {
            flashBackButton.setEnabled(enable);
            flashBackButton.setAlpha(enable ? 255 : 100);
        }
    }

    /**
     * Only the alert bit is honoured here; other bits are ignored.
     */
    public void setItemsImageRes(int item, int resId) {
        if ((item & 0x10000) != 0) {
            alertButton.setImageResource(resId);
        }
    }

    /**
     * Same bit dispatch as setItemsEnable, but it toggles the selected state that state-list
     * drawables use.
     */
    public void setItemsSelected(int item, boolean selected) {
        if ((item & 0x4000) != 0) {
            clipButton.setSelected(selected);
        }
        if ((item & 0x200) != 0) {
            recordButton.setSelected(selected);
        }
        if ((item & 0x400) != 0) {
            snapshotButton.setSelected(selected);
        }
        if ((item & 0x10000) != 0) {
            alertButton.setSelected(selected);
        }
        if ((item & 0x40) != 0) {
            calendarButton.setSelected(selected);
        }
        if ((item & 0x8000000) != 0) {
            flashBackButton.setSelected(selected);
        }
    }

    public void setItemsVisibility(int item, int visibility) {

        if ((item & 0x4000) != 0) {
            clipButton.setVisibility(visibility);
            // findViewById returns null when the inflated layout has no such id, so these checks
            // let the portrait and landscape layouts share this code.
            if (clipLayout != null) {
                clipLayout.setVisibility(visibility);
            }
            if (clipOutLayout != null) {
                clipOutLayout.setVisibility(visibility);
            }
        }
        if ((item & 0x200) != 0) {
            recordButton.setVisibility(visibility);
            if (recordLayout != null) {
                recordLayout.setVisibility(visibility);
            }
            if (recordOutLayout != null) {
                recordOutLayout.setVisibility(visibility);
            }
        }
        if ((item & 0x400) != 0) {
            snapshotButton.setVisibility(visibility);
            if (snapshotLayout != null) {
                snapshotLayout.setVisibility(visibility);
            }
            if (snapshotOutLayout != null) {
                snapshotOutLayout.setVisibility(visibility);
            }
        }

        // The alert item has no wrapping layouts, so only the button itself changes.
        if ((item & 0x10000) != 0) {
            alertButton.setVisibility(visibility);
        }
        if ((item & 0x40) != 0) {
            calendarButton.setVisibility(visibility);
            if (calendarLayout != null) {
                calendarLayout.setVisibility(visibility);
            }
            if (calendarOutLayout != null) {
                calendarOutLayout.setVisibility(visibility);
            }
        }
        if ((item & 0x8000000) != 0) {
            flashBackButton.setVisibility(visibility);
            if (flashLayout != null) {
                flashLayout.setVisibility(visibility);
            }
            if (flashOutLayout != null) {
                flashOutLayout.setVisibility(visibility);
            }
        }
    }

    @Override
    public void setPlayStatus(MediaBarView.PlayStatus status) {
        // devicePlayer is read without a null check, so bindPlayback or setDevicePlayer must have
        // run first.
        switch (status) {
            case STATUS_INITIAL:
                boolean isCloudPlayType = devicePlayer.getPlayType() == 1;
                if (isCloudPlayType) {
                    // Calendar is enabled at start only for play type 1; the following mask
                    // 134235648 (flash back, clip, record and snapshot) stays off until playing
                    // begins.
                    setItemsEnable(64, true);
                }
                setItemsEnable(134235648, false);
                break;
            case STATUS_START_PLAY:
            case STATUS_CHANGE_DATE:
                setItemsEnable(134235648, false);
                break;
            case STATUS_DO_PLAYING:
                // Playing turns the four media items back on and syncs the record button's
                // selected state with the player.
                setItemsEnable(134235648, true);
                updateRecordingState();
                break;
            case STATUS_PAUSE_PLAYING:
                // Pausing disables record and snapshot (1536) but keeps clip and flash back
                // (134234112) usable.
                setItemsEnable(1536, false);
                setItemsEnable(134234112, true);
                break;
            case STATUS_RESUME_PLAYING:
                setItemsEnable(1536, true);
                break;
            case STATUS_NO_RECORD:
                setItemsEnable(134235648, false);
                break;
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_NO_RECORD_CLOUD_NOW:
                // 17408 is clip | snapshot (0x4000 | 0x400).
                setItemsEnable(17408, false);
                break;
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_PLAY_FAILED:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_CAMERA_OFF:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_SLEEP:
                setItemsEnable(1536, false);
                break;
            case STATUS_STOP_PLAYING:
                updateRecordingState();
                break;
            case STATUS_OFFLINE:
                if (devicePlayer.getPlayType() == 1) {
                    // For play type 1 the calendar bit (0x40) is added to record and snapshot,
                    // giving 1600.
                    setItemsEnable(1600, false);
                } else {
                    setItemsEnable(1536, false);
                }
                break;
            case STATUS_PERMISSION_LIMITED:
                // 17984 covers clip, snapshot, record and calendar; alert and flash back stay as
                // they were.
                setItemsEnable(17984, false);
                break;
            case STATUS_SHOW_ALERT_VIEW:
                // On narrow-screen devices only the portrait bar stays visible while the alert
                // view is shown.
                if (playbackController.getCurrentDevice().isNarrowScreenDevice()) {
                    setVisibility(isPortrait ? View.VISIBLE : View.GONE);
                }
                setItemsImageRes(65536, AppResources.drawable.play_alert_selected);
                break;
            case STATUS_HIDE_ALERT_VIEW:
                if (playbackController.getCurrentDevice().isNarrowScreenDevice()) {
                    if (isPortrait)
                        setVisibility(View.VISIBLE);
                    else
                        setVisibility(View.GONE);
                } else {
                    // On other devices the bar is visible only when its layout variant matches the
                    // current screen orientation.
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        setVisibility(isPortrait ? View.VISIBLE : View.GONE);
                    else setVisibility(isPortrait ? View.GONE : View.VISIBLE);
                }
                setItemsImageRes(65536, AppResources.drawable.play_alert);
                break;
            default:
                break;
        }
    }

    @Override
    public void setDevicePlayer(DevicePlayer devicePlayer) {
        this.devicePlayer = devicePlayer;
    }

    @Override
    public void onPlayerState(int state) {

    }

    @Override
    public void onDeviceUpdate(DeviceItem deviceItem) {

    }

    /**
     * Selects the record button only while the player's record state is 3 and deselects it
     * otherwise.
     */
    private void updateRecordingState() {
        // record state 3: recording in progress
        if (devicePlayer.getRecordState() == 3)
            setItemsSelected(512, true);
        else setItemsSelected(512, false);
    }

    /**
     * Delay in milliseconds before the landscape bar hides itself after turning to landscape.
     */
    private final int hideDelayMs = 2500;
    /**
     * Message 2, posted by onOrientationChanged, hides the bar; onPlayerMessage cancels it when
     * visibility is set from outside.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 2:
                    setVisibility(GONE);
                    break;
            }
        }

    };

    @Override
    public void onPlayerMessage(int msgId, Message msg) {
        // Only message 4096 is handled, and it first drops any pending auto-hide so that message
        // cannot undo the new visibility.
        if (msgId == 4096) {
            hideHandler.removeMessages(2);
            if (isPortrait) {
                if (playbackController.is9vs16Device()) {
                    // msg.what is passed straight to setVisibility, so the sender must put a View
                    // visibility constant there.
                    setVisibility(msg.what);
                }
            } else if (!AppUtils.isLandscape()) {
                setVisibility(msg.what);
            }
        }
    }


    /**
     * 请求录像
     */
    private void onRecordClick() {
        // From API 33 the check is for READ_MEDIA_VIDEO; older versions go through
        // PermissionHelper group 2. context must be an Activity for either cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionState = ContextCompat.checkSelfPermission((Activity) context,
                    Manifest.permission.READ_MEDIA_VIDEO);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) context), new String[]{Manifest.permission.READ_MEDIA_VIDEO}, requestCode);
                // After asking for permission the click ends, so the user must tap again once it
                // is granted.
                return;
            }
        } else if (!PermissionHelper.hasPermissions(context, 2)) {
            PermissionHelper.requestMissingPermissions((Activity) context, 2, 1);
            return;
        }

        DeviceItem deviceItem = playbackController.getCurrentDevice();
        String path;
        // Record state 0 starts a recording and state 3 stops it; any other state leaves the click
        // without effect.
        if (devicePlayer.getRecordState() == 0) {
            //开始录像
            path = StorageUtils.createVideoPath(devicePlayer.getDeviceId(), devicePlayer.getMediaType());
            // The entry uses path plus .jpg as its picture and path itself as the video, and is
            // held until a result from the player finishes it.
            snapshotInfo = new PlayerFragment.MediaEntry(path + ".jpg", path, deviceItem.device_name, deviceItem.physical_id,
                    devicePlayer.getMediaType(), deviceItem.channelCount(), deviceItem.version());
            devicePlayer.startRecord(path);
        } else if (devicePlayer.getRecordState() == 3) {
            //停止录像
            devicePlayer.stopRecord();
        }
    }
    /**
     * The same request code is used for both the record and snapshot permission requests.
     */
    final int requestCode = 248;
    /**
     * 请求截屏
     */
    private void takeSnapshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionState = ContextCompat.checkSelfPermission((Activity) context,
                    Manifest.permission.READ_MEDIA_VIDEO);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) context), new String[]{Manifest.permission.READ_MEDIA_VIDEO}, requestCode);
                return;
            }
        } else if (!PermissionHelper.hasPermissions(context, 2)) {
            PermissionHelper.requestMissingPermissions((Activity) context, 2, 1);
            return;
        }

        DeviceItem deviceItem = playbackController.getCurrentDevice();

        // Unlike recording, the snapshot path comes from the device's physical id instead of the
        // player's device id.
        String path = StorageUtils.createSnapshotPath(deviceItem.physical_id, devicePlayer.getMediaType());
        final MediaItem mediaItem = new MediaItem(path, 0, deviceItem.device_name, deviceItem.physical_id,
                devicePlayer.getMediaType(), deviceItem.channelCount(), deviceItem.version());

        playbackController.saveSnapshotWithCallback(mediaItem, path, new BasePlayFragment.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                // On success the callback receives message 1024, the snapshot item bit, with the
                // saved MediaItem, and a copy for the gallery follows.
                if (!result) return;
                Message message = new Message();
                message.obj = mediaItem;
                playerCallback.sendMessage(1024, message);
                scanSavedPhoto(mediaItem.mPicture);
            }

        });
    }

    private void scanSavedPhoto(String path) {
        String scanPath;
        // The copy keeps the source's base name but always ends in .jpg, inside the photo
        // directory.
        String fileName = FileNameUtil.getFileBaseName(path) + ".jpg";

        scanPath = StorageUtils.getDirPath("/examplecam/photo/") + fileName;

        File saveFile = new File(scanPath);

        // An existing file at the target path is left alone, and then no scan broadcast is sent
        // either.
        if (!saveFile.exists()) {
            String saveFilePath = scanPath;
            ImageLoader.loadImage(UrlUtils.toFileUrl(path), scanPath, new OnSaveListener() {
                @Override
                public void onResult(boolean result) {
                    Uri uri;
                    try {
                        uri = Uri.parse("file://" + saveFilePath);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);

                        // The media scanner is told about the target path whatever result the
                        // loader reports.
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                        // a failed media scan broadcast is ignored
                    }
                }
            });
        }
    }

    /**
     * One observer is registered for each conversion and watches for the finished MP4 at filePath.
     */
    class H264ToMp4Observer implements GlobalObserver.OnServerObserver {
        String filePath;

        public H264ToMp4Observer(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onEvent(ZEventCode event, String param) {
            switch (event) {
                case Z_H264_TO_MP4_OK: {
                    String requestFilePath = JsonUtil.getString(param, "file_path");
                    // Events for other files are ignored, so the observer stays registered until
                    // its own file's completion arrives and then removes itself.
                    if (filePath.equalsIgnoreCase(requestFilePath)) {
                        ServerEngine.getInstance().removeObserver(this);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
                        // Above Android 10 the video is also copied to the gallery through
                        // StorageUtils.
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                            StorageUtils.saveVideoToGallery(requestFilePath);
                        }
                        File file = new File(filePath);
                        // The upload is queued only when local playback is ready and the MP4 file
                        // really exists.
                        if (MediaUtils.isLocalPlaybackReady() && file.exists())
                            VideoUploader.getInstance().enqueueVideo(requestFilePath, StorageConfig.userId);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void convertToMp4(String h264FilePath) {
        String fileDir = StorageUtils.getDirPath("/examplecam/photo/");
        // The base name runs from after the last slash to the first .h264, so /a/cam_01.h264 gives
        // cam_01 and then photo-dir/cam_01.mp4; a path with no .h264 makes indexOf return -1 and
        // substring throw.
        String fileBaseName = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264"));

        String mp4FilePath = fileDir + fileBaseName + ".mp4";

        // The observer is added before the conversion starts so a quick completion event is not
        // missed.
        ServerEngine.getInstance().addObserver(new H264ToMp4Observer(mp4FilePath));
        ClientCore.H264ToMP4(h264FilePath, mp4FilePath);
    }

    /**
     * Returns the button for the first matching bit in the order clip, record, snapshot, alert,
     * calendar, flash back, or null when no known bit is set.
     */
    public ImageView getItemView(int item) {
        ImageView itemView = null;
        if ((item & 0x4000) != 0) {
            itemView = clipButton;
        } else if ((item & 0x200) != 0) {
            itemView = recordButton;
        } else if ((item & 0x400) != 0) {
            itemView = snapshotButton;
        } else if ((item & 0x10000) != 0) {
            itemView = alertButton;
        } else if ((item & 0x40) != 0) {
            itemView = calendarButton;
        } else if ((item & 0x8000000) != 0) {
            itemView = flashBackButton;
        }
        return itemView;
    }

    /**
     * The stored flag is only handed to the clip dialog when it opens.
     */
    public void setOSDState(boolean enable) {
        osdEnabled = enable;
    }

    public boolean getOsdState() {
        return osdEnabled;
    }

    /**
     * Opens the clip screen at the controller's current time; the controller must be a
     * CloudPlaybackFragment2.
     */
    private ClipViewFragment.ClipListener clipListener = new ClipViewFragment.ClipListener() {

        @Override
        public void onConfirm(int duration, boolean recordAudio) {
            DeviceItem deviceItem = playbackController.getCurrentDevice();
            if (playbackController.alarmItem != null) {
                String url = UrlUtils.buildUrlWithToken(playbackController.alarmItem.getUrl(3));
                // offset_seconds times 1000L yields a long of milliseconds without int overflow,
                // and duration is multiplied by 60; with an alarm item, its tokenized URL is used
                // as the cover.
                PlayClipFragment.startWithAlertCover(getContext(), deviceItem.physical_id, deviceItem.getDeviceName(),
                        ((CloudPlaybackFragment2) playbackController).getCurrentTime(),
                        playbackController.getCurrentDevice().offset_seconds * 1000l,
                        duration * 60, recordAudio, url
                );
            } else {
                PlayClipFragment.start(getContext(), deviceItem.physical_id, deviceItem.getDeviceName(),
                        ((CloudPlaybackFragment2) playbackController).getCurrentTime(),
                        playbackController.getCurrentDevice().offset_seconds * 1000l,
                        duration * 60, recordAudio
                );
            }
        }
    };

    @Override
    public void onOrientationChanged(Configuration newConfig) {
        // Any orientation other than portrait counts as landscape.
        boolean isLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            setVisibility(isLandscape ? GONE : VISIBLE);
        } else {
            setVisibility(isLandscape ? VISIBLE : GONE);
        }

        // Only the landscape bar in landscape hides itself, 2500 ms later; earlier pending hides
        // are removed so one timer runs at a time.
        if (!isPortrait && isLandscape) {
            hideHandler.removeMessages(2);
            hideHandler.sendEmptyMessageDelayed(2, hideDelayMs);
        }

        // An open clip dialog is closed, since its layout belongs to the old orientation.
        if (clipDialog != null) {
            clipDialog.dismiss();
        }
    }

    @Override
    public void releaseSnapshot() {
        if (snapshotInfo != null) {
            Bitmap thumbnail = snapshotInfo.thumbnail;
            if (thumbnail != null) {
                thumbnail.recycle();
                snapshotInfo.thumbnail = null;
            }
            snapshotInfo = null;
        }
    }

    private void finishSnapshotSave(final boolean saveSuccess, final boolean sendMessage) {
        // Nothing is stored unless a thumbnail has been captured, but snapshotInfo is still
        // cleared at the end.
        if (snapshotInfo != null && snapshotInfo.thumbnail != null) {
            // A failed save sets media type 0 on the entry, which the toast below reports as saved
            // as an image.
            if (!saveSuccess) {
                snapshotInfo.setMediaType(0);
            }
            MediaDao mediaDao = MediaDao.getInstance();
            if (mediaDao != null) {
                // The entry is held in a local because snapshotInfo is set to null below, before
                // the asynchronous callback runs.
                final PlayerFragment.MediaEntry entry = snapshotInfo;
                boolean accepted = mediaDao.updateMediaPicture(snapshotInfo.mediaItem, snapshotInfo.thumbnail, new DaoTaskRunner.TokenResultCallback() {
                    @Override
                    public void onTokenResult(int errorCode, Object result) {
                        MediaItem mediaItem = (MediaItem) result;
                        if (ErrorCodes.isSuccess(errorCode)) {
                            AppUtils.showShortToastRes(mediaItem.isVideo() ?
                                    (MediaUtils.isLocalPlaybackReady() ? AppResources.string.tip_record_save_success_netdisk : AppResources.string.tip_record_save_success)
                                    : AppResources.string.tip_record_saved_as_image);
                            if (sendMessage) {
                                Message message = new Message();
                                message.obj = mediaItem;
                                // Message 512, the record item bit, passes the saved item to the
                                // callback only when the caller asked for it.
                                playerCallback.sendMessage(512, message);
                            }
                            if (mediaItem.isVideo()) {
                                convertToMp4(mediaItem.mVideo);
                            }
                        } else {
                            AppUtils.showShortToastRes(AppResources.string.tip_record_save_failed);
                        }
                        // The callback owns the thumbnail once the DAO accepted the task and
                        // recycles it after use.
                        entry.thumbnail.recycle();
                        entry.thumbnail = null;
                    }
                });
                // A rejected task never calls back, so the thumbnail is recycled here instead.
                if (!accepted) {
                    snapshotInfo.thumbnail.recycle();
                    snapshotInfo.thumbnail = null;
                }
            }
        }
        snapshotInfo = null;

    }

    @Override
    public void onPlayerPosition(int position, int timestamp) {
        switch (position) {
            // Position 16 only refreshes the record button's selected state.
            case 16:
                updateRecordingState();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerEvent(int event, String message) {
        switch (event) {
            // Event 1 disables record and snapshot; event 2 also finishes the pending entry as a
            // success without a message and then disables them; event 3 does the same without
            // disabling.
            case 1:
                setItemsEnable(1536, false);
                break;
            case 2:
                updateRecordingState();
                finishSnapshotSave(true, false);
                setItemsEnable(1536, false);
                break;
            case 3:
                updateRecordingState();
                finishSnapshotSave(true, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerResult(int option, boolean success, String message) {
        switch (option) {
            case 17:
                if (!success) {
                    // On a failed result this passes the negated flag, true, so the media type is
                    // kept, and the record button is deselected.
                    finishSnapshotSave(!success, false);
                    setItemsSelected(512, false);
                }
                break;
            case 13:
                if (!success) {
                    AppUtils.showShortToast(message);
                } else {
                    updateRecordingState();
                    if (snapshotInfo != null) {
                        // A successful result grabs the current frame as the pending entry's
                        // thumbnail, which finishSnapshotSave needs before it stores anything.
                        snapshotInfo.thumbnail = playbackController.captureBitmap(-1, -1);
                    }
                }
                break;
            case 14:
                updateRecordingState();
                // This result finishes the pending entry with its own success flag and sends
                // message 512, then shows a toast if it failed.
                finishSnapshotSave(success, true);
                if (!success) {
                    AppUtils.showShortToast(getResources().getString(AppResources.string.tip_record_save_failed));
                }
                break;
            default:
                break;
        }
    }
}
