/*
 * Shows a playback time axis, play, audio and fullscreen buttons, and a foldable alert list, and
 * keeps them in step with a bound player. A caller binds it with bindPlayer, where playMode stays
 * 0 and devicePlayer is used, or with bindPlayback, where playMode becomes 1 and alertPlayer is
 * used. Both attach one TimeChangeHandler to the axis. Progress enters through updateProgress, and
 * finished drags and alert picks become handler messages that are forwarded to the PlayerCallback.
 * Status and event callbacks enable and reskin the buttons through bit flags: 0x80 is play, 2 is
 * audio and 8 is fullscreen. release must come last because it nulls the handler.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;

import app.http.UrlConfig;
import app.playback2.PlayerFragment;
import app.util2.CountdownTimer;
import app.util2.ToastUtils;

import account.LoginManager;

import java.util.List;
import java.util.SimpleTimeZone;

import app.player.PlayStatusCodes;
import app.player.PlayerCallback;

/**
 * The overridden callbacks other than onClick, such as bindPlayer, onStatusChanged and release,
 * must be declared by PlayStatusCodes, since neither LinearLayout nor OnClickListener declares
 * them.
 */
public class CameraPlaybackTimeView extends LinearLayout implements View.OnClickListener, PlayStatusCodes {
    private PlayerFragment playbackController;
    private ImageView playButton;
    private ImageView audioButton;
    private ImageView fullscreenButton;
    private TimeAxisView timeAxisView;
    /**
     * Wait before a finished drag's seek message (code 2) is sent. A new touch inside this window
     * removes the message, so quick repeated drags end in one seek.
     */
    private final int delayMillis = 500;
    /**
     * Wait before message 6 hides the whole view, used only when usePortScreen is false.
     */
    private final int hideDelayMillis = 2500;
    /**
     * Set by touch start or zoom start and cleared when the drag or zoom finishes. While it is
     * true, progress messages leave the axis alone and user scrolls stop playback.
     */
    private boolean isTouching;
    /**
     * Last seconds value that updateProgress accepted. It is compared with each new value to drop
     * repeats and one-second step-backs.
     */
    private int currentIndex = 0;
    private long offsetTime = 0;
    private CountdownTimer pendingTask;
    private View alertContainer;
    private CameraPlaybackAlertView alertView;

    /**
     * Read from the cpt_is_use_port_screen attribute and true by default. When false, the view
     * auto-hides and only the play button stays visible.
     */
    private boolean usePortScreen = true;
    private TimeChangeHandler timeListener;
    private DevicePlayer devicePlayer;
    private AlertPlayer alertPlayer;
    /**
     * 0 means devicePlayer drives playback and 1 means alertPlayer does; TimeChangeHandler uses it
     * to choose which player to stop and query.
     */
    private int playMode = 0;

    private PlayerCallback playbackCallback;

    /**
     * Stored by showAlertPrompt and read by setOnClick, where 0 picks the formatted cloud URL in
     * most branches.
     */
    int alertType = 0;

    /**
     * Message codes: 1 is a progress tick (arg1 holds seconds), 2 is a drag seek, 3 is an
     * alert-item seek, and 6 hides the view. A Handler made with no looper binds to the
     * constructing thread's looper, so the view must be built on a looper thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches on the message code; unknown codes are ignored.
            switch (msg.what) {
                case 1:
                    // Skipped while the user touches the axis, so playback progress does not pull
                    // the axis out from under a finger.
                    if (isTouching == false) {
                        if (devicePlayer.isCloudUrlMode()) {
                            // In cloud URL mode the player maps the elapsed milliseconds to an
                            // axis time. Otherwise the seconds are added to the axis begin time;
                            // for example, arg1 90 with begin B scrolls to B + 90000.
                            timeAxisView.scrollToTime(devicePlayer.nextPlaybackTime(msg.arg1 * 1000));
                        }else if (devicePlayer.isCloudTimeMode()) {
                            timeAxisView.scrollToTime(timeAxisView.getBeginTime() +  msg.arg1 * 1000);
                        }else {
                            timeAxisView.scrollToTime(timeAxisView.getBeginTime() + msg.arg1 * 1000);
                        }
                    }
                    break;
                case 2:
                    // The message's obj carries the dragged-to time as a Long and its arg1 is 0.
                    // It is handed on under code 256.
                    playbackCallback.onPlayerMessage(256, msg);
                    break;

                case 3:
                    // Carries the time chosen in the alert list, forwarded under code 268435456.
                    playbackCallback.onPlayerMessage(268435456, msg);
                    break;
                case 6:
                    // Fires hideDelayMillis after a drag or an orientation change in the non-port
                    // layout, unless a touch or onEvent removes it first.
                    setVisibility(GONE);
                    break;
                default:
                    break;
            }
        }
    };

    public CameraPlaybackTimeView(Context context) {
        this(context, null);
    }

    public CameraPlaybackTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view itself, so the findViewById calls that follow find its
     * children. Click listeners are attached only after every field is set.
     */
    public CameraPlaybackTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, AppResources.layout.media_view_playback_time, this);
        playButton = findViewById(AppResources.id.iv_play);
        audioButton = findViewById(AppResources.id.iv_audio);
        fullscreenButton = findViewById(AppResources.id.iv_enter_fullscreen);
        timeAxisView = findViewById(AppResources.id.time_axis_view);
        alertContainer = findViewById(AppResources.id.camera_alert_container);
        alertView = findViewById(AppResources.id.play_alert_view);
        leadLayout = findViewById(AppResources.id.mLL_lead);
        categoryText = findViewById(AppResources.id.tv_catory);
        // With the one- and two-argument constructors attrs may be null; obtainStyledAttributes
        // then yields defaults, so usePortScreen keeps true. recycle returns the TypedArray to the
        // framework.
        TypedArray ts = context.obtainStyledAttributes(attrs, AppResources.styleable.CameraPlaybackTimeView);
        usePortScreen = ts.getBoolean(AppResources.styleable.CameraPlaybackTimeView_cpt_is_use_port_screen, usePortScreen);
        ts.recycle();
        playButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        categoryText.setOnClickListener(this);
    }


    /**
     * Receives scroll, drag and zoom callbacks from the axis. It stops playback while the user
     * moves the axis and queues a delayed seek when the drag ends.
     */
    private class TimeChangeHandler implements TimeAxisView.OnTimeChangeListener, TimeAxisView.OnTimeDragListener,
            TimeAxisView.OnTimeZoomListener {
        /**
         * Keeps a pinch zoom, which also scrolls the axis, from stopping playback.
         */
        private boolean isZooming = false;
        /**
         * Axis time at touch start; onDragFinish compares it with the end time to tell a real drag
         * from a tap.
         */
        private long lastDragTime = 0;


        @Override
        public void onScroll(long time, int scale) {
            Logger.logDebugMessage("onScroll = " + scale);
            if (isTouching && !isZooming) {
                if (playMode == 0) {
                    devicePlayer.stopPlay();
                    playbackController.stopStream();
                } else {
                    alertPlayer.stopPlay();
                }
            }
        }

        @Override
        public void onTouchStart(long time) {
            Logger.logDebugMessage("onTouchStart = " + time);
            isTouching = true;
            lastDragTime = time;
            handler.removeMessages(6);
            handler.removeMessages(2);
        }

        @Override
        public void onDragFinish(long newTime) {
            // In the non-port layout, when the device is not landscape, the auto-hide timer
            // restarts after the finger lifts.
            if(!usePortScreen && !ToastUtils.isLandscape())
                handler.sendEmptyMessageDelayed(6, hideDelayMillis);
            Logger.logDebugMessage("newTime = " + newTime);
            // An unchanged time means a tap or a zero-length drag, so no seek is queued.
            if (lastDragTime != newTime) {
                if (playMode == 0) {
                    int mode = devicePlayer.getPlayState();
                    // The seek is queued only in these player states. In any other state the drag
                    // is dropped, but the touch flags below are still cleared.
                    if (mode == 0
                            || mode == 1
                            || mode == 3
                            || mode == 4
                            || mode == 6
                    )
                    {
                        // newTime is boxed into obj, and handler case 2 passes the whole message
                        // on.
                        Message msg = handler.obtainMessage(2, newTime);
                        msg.arg1 = 0;
                        handler.sendMessageDelayed(msg, delayMillis);
                    }
                } else {
                    int mode = alertPlayer.getPlayState();
                    if (mode == 0
                            || mode == 1
                            || mode == 3
                            || mode == 4
                            || mode == 6
                    ) {
                        Message msg = handler.obtainMessage(2, newTime);
                        msg.arg1 = 0;
                        handler.sendMessageDelayed(msg, delayMillis);
                    }
                }
            }
            // Reset on every path so the next touch starts clean.
            lastDragTime = 0;
            isTouching = false;
        }

        @Override
        public void onZoomStart() {
            // A zoom counts as a touch so progress ticks do not move the axis mid-pinch.
            isTouching = true;
            isZooming = true;
        }

        @Override
        public void onZoomFinish() {
            lastDragTime = 0;
            isTouching = false;
            isZooming = false;
        }
    }

    /**
     * Handles a pick in the alert list. It reads devicePlayer's state, and in the accepted states
     * it stops the stream and posts message 3 at once.
     */
    private class AlertItemClickListener implements CameraPlaybackAlertView.OnTimeSelectListener {
        @Override
        public void onTimeSelected(long time) {
            int playStatus = devicePlayer.getPlayState();
            if (playStatus == 0
                    || playStatus == 1
                    || playStatus == 3
                    || playStatus == 4
                    || playStatus == 6
            ) {
                devicePlayer.stopPlay();
                playbackController.stopStream();
                // Drops an earlier unprocessed pick so only the latest selection reaches the
                // callback.
                handler.removeMessages(3);
                Message msg = handler.obtainMessage(3, time);
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void bindPlayer(final PlayerFragment playbackController, DevicePlayer devicePlayer, PlayerCallback playbackCallback) {
        this.playbackController = playbackController;
        this.devicePlayer = devicePlayer;
        this.playbackCallback = playbackCallback;
        setRange(playbackController);
        timeListener = new TimeChangeHandler();
        timeAxisView.setOnTimeDragListener(timeListener);
        timeAxisView.setOnTimeChangeListener(timeListener);
        timeAxisView.setOnTouchZoomListener(timeListener);
        alertContainer.setVisibility(GONE);
        timeAxisView.removeClipTimeRegion();
        alertView.setup(this.playbackController.getCurrentDevice(), usePortScreen, 0, null);
        alertView.setOnItemClickListener(new AlertItemClickListener());
        // Flag 128 is 0x80, so only the play button stays visible. Audio and fullscreen become
        // INVISIBLE and still take up space.
        if (!usePortScreen) setVisibleItems(128);
        // Cloud and device playback have no audio or fullscreen button
        if (this.devicePlayer.isCloudTimeMode() ||
                devicePlayer.isCloudUrlMode()||devicePlayer.isDevicePlayback()) {
            audioButton.setVisibility(GONE);
            fullscreenButton.setVisibility(GONE);
        }
    }

    /**
     * Alert-playback binding. It sets playMode to 1, so the TimeChangeHandler stops and queries
     * alertPlayer. Unlike bindPlayer, it does not set up the alert list or change button
     * visibility.
     */
    public void bindPlayback(final PlayerFragment playbackController, AlertPlayer alertPlayer, PlayerCallback playbackCallback) {
        this.playbackController = playbackController;
        playMode = 1;
        this.playbackCallback = playbackCallback;
        this.alertPlayer = alertPlayer;
        setRange(playbackController);
        isLowPowerDevice = playbackController.getCurrentDevice().isLowpowerDevice();
        timeListener = new TimeChangeHandler();
        timeAxisView.setOnTimeDragListener(timeListener);
        timeAxisView.setOnTimeChangeListener(timeListener);
        timeAxisView.setOnTouchZoomListener(timeListener);
    }

    public TimeAxisView getTimeAxisView() {
        return timeAxisView;
    }

    boolean isLowPowerDevice = false;

    @Override
    public void onError(int status, String error) {
        switch (status) {
            case 1:
                timeAxisView.setDragEnabled(true);
                setItemsEnable(2, false);
                break;
            case 2:
                timeAxisView.setDragEnabled(true);
                setItemsEnable(2, false);
                break;
        }
    }

    @Override
    public void onPlayerStatus(int event) {
    }

    @Override
    public void onPlayInfo(int infoType, int extraInfo) {
    }

    @Override
    public void onPlayEvent(int event, boolean result, String message) {

        switch (event) {
            case 6:
            case 7:
                if (result) {
                    setItemsSelected(2, devicePlayer.getSoundState() == 3);
                } else {
                    ToastUtils.showShortToast(message);
                }
                break;
            case 13:
                if (result) {
                    timeAxisView.setDragEnabled(false);
                }
                break;
            case 14:
                timeAxisView.setDragEnabled(true);
                break;
        }
    }

    @Override
    public void onStatusChanged(PlayStatus status) {
        switch (status) {
            case STATUS_INITIAL:
            case STATUS_INIT_DATE:
                setItemsEnable(130, false);
                timeAxisView.setDragEnabled(false);
                break;
            case STATUS_CHANGE_DATE:
                setItemsEnable(130, false);
                timeAxisView.setDragEnabled(false);
                break;
            case STATUS_START_PLAY:
                setItemsEnable(130, false);
                timeAxisView.setDragEnabled(true);
                break;
            case STATUS_DO_PLAYING:
                setItemsEnable(130, true);
                // Dragging is allowed only while the record state is 0.
                timeAxisView.setDragEnabled(devicePlayer.getRecordState() == 0);
                setItemsImageRes(128, AppResources.drawable.icon_play_pause);
                break;
            case STATUS_DRAG_TIME:
            case STATUS_PAUSE_PLAYING:
                // Paused or dragging: audio is disabled, and play is enabled with the play icon so
                // a tap resumes.
                setItemsEnable(2, false);
                setItemsEnable(128, true);
                setItemsImageRes(128, AppResources.drawable.icon_play_play);
                timeAxisView.setDragEnabled(devicePlayer.getRecordState() == 0);
                break;
            case STATUS_RESUME_PLAYING:
                setItemsEnable(2, true);
                setItemsImageRes(128, AppResources.drawable.icon_play_pause);
                if (devicePlayer.getRecordState() == 0)
                    timeAxisView.setDragEnabled(true);
                break;
            case STATUS_STOP_PLAYING:
                break;
            case STATUS_CAMERA_OFF:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_PLAY_FAILED:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_NO_RECORD:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_SLEEP:
                setItemsEnable(1666, false);
                setItemsImageRes(128, AppResources.drawable.icon_play_play);
                timeAxisView.setDragEnabled(true);
                break;
            case STATUS_NO_RECORD_CLOUD_NOW:
                setItemsEnable(1666, false);
                setItemsImageRes(128, AppResources.drawable.icon_play_play);
                timeAxisView.setDragEnabled(true);
                break;
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
                setItemsEnable(130, false);
                setItemsImageRes(128, AppResources.drawable.icon_play_play);
                timeAxisView.setDragEnabled(false);
                break;

            case STATUS_SHOW_ALERT_VIEW:
                // The alert list is toggled only in the port layout; the other layout ignores
                // these statuses.
                if(usePortScreen)
                    setAlertVisibility(true);
                break;
            case STATUS_HIDE_ALERT_VIEW:
                if(usePortScreen)
                    setAlertVisibility(false);
                break;


            default:
                // Any status not listed above disables the buttons, shows the play icon and locks
                // the axis.
                setItemsEnable(1666, false);
                setItemsImageRes(128, AppResources.drawable.icon_play_play);
                timeAxisView.setDragEnabled(false);
                break;
        }
    }

    public void hideControls() {
        playButton.setVisibility(GONE);
        audioButton.setVisibility(GONE);
        fullscreenButton.setVisibility(GONE);
    }

    public void refreshAlertView() {
        if (alertView != null) {
            // Skipped when the alert view was not inflated.
            alertView.loadAlarms(true);
        }
    }

    @Override
    public void onEvent(int type, Message msg) {
        switch (type) {
            case 4096:
                handler.removeMessages(6);
                if (usePortScreen) {
                    if (playbackController.is9vs16Device()) {
                        toggleVisibility();
                    }
                } else if (ToastUtils.isLandscape() == false && isTouching == false) {
                    setVisibility(msg.what);
                }
                break;
            default:
                break;
        }
    }

    public void showPlayButton() {
        playButton.setVisibility(VISIBLE);
    }

    /**
     * Shows or hides the alert container and, when showing, loads alarms filtered by aiType. A
     * null aiType or "-" passes an empty string instead.
     */
    public void setAlertVisibility(boolean visiable, String aiType) {

        if(usePortScreen && !playbackController.getCurrentDevice().isNarrowScreenDevice()) {
            timeAxisView.setVisibility(VISIBLE);
        }else {
            timeAxisView.setVisibility(VISIBLE);
        }

        alertContainer.setVisibility(visiable ? VISIBLE : GONE);
        if (visiable) {
            new CalendarDate(timeAxisView.getCurrTime(), new SimpleTimeZone(0, "GMT"));
            Logger.logDebugTagged("CameraPlaybackTimeView", "--setAlertVisibility--aiType:" + aiType);
            if (aiType != null && !aiType.equals("-")) {
                alertView.loadAlarmsByType(true, aiType);
            } else {
                alertView.loadAlarmsByType(true, "");
            }
        }
    }

    /**
     * When showing, it sets the alert list's query time to the begin millis of the CalendarDate
     * built from the axis's current time in a zero-offset GMT zone.
     */
    public void setAlertVisibility(boolean visiable) {
        timeAxisView.setVisibility(VISIBLE);
        alertContainer.setVisibility(visiable ? VISIBLE : GONE);
        if (visiable) {
            CalendarDate currTime = new CalendarDate(timeAxisView.getCurrTime(), new SimpleTimeZone(0, "GMT"));
            Logger.logDebugTagged("CameraPlaybackTimeView", "--setAlertVisibility--");
            alertView.setQueryTime(currTime.getBeginMillis());
        }
    }

    public void setCateryVisble(boolean visible) {
        if (categoryText != null)
            categoryText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public CameraPlaybackAlertView getmAlertView() {
        return alertView;
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    public boolean getAlertVisibility() {
        return alertContainer.getVisibility() == VISIBLE;
    }

    public void scrollToTime(long newTime) {
        timeAxisView.scrollToTime(newTime);
    }

    public void setDragEnabled(boolean enable) {
        timeAxisView.setDragEnabled(enable);
    }

    /**
     * Runs only for the primary brand and asks LoginManager for the cloud status through a
     * callback. With alertType 0, statuses 0, 1 and -1 to -3 open the formatted cloud URL; other
     * alertTypes open the dashboard for 0 and -1 to -3 and the order list for 1. Any other status
     * always opens the order list; for example, status 5 with alertType 0 gives the order list.
     */
    public void setOnClick() {
        if (BrandConfig.isPrimaryBrand()) {
            LoginManager.requestCloudStatus(status -> {
                Log.e("aaa", "---------------  " + status);
                if (status == 0) {
                    if (alertType == 0) {
                        Log.e("aaa", "试用================a  " );
                        WebLauncher.openFormattedCloudUrl(getContext(), playbackController.getCurrentDevice().physical_id);
                        return;
                    }
                    Log.e("aaa", "订阅================b  " );
                    WebLauncher.openCloudDashboard(getContext(), playbackController.getCurrentDevice().physical_id);
                } else if (status == -1 || status == -2 || status == -3) {
                    Log.e("aaa", "当前设备状态  " + alertType);
                    if (alertType == 0) {
                        WebLauncher.openFormattedCloudUrl(getContext(), playbackController.getCurrentDevice().physical_id);
                        return;
                    }
                    WebLauncher.openCloudDashboard(getContext(), playbackController.getCurrentDevice().physical_id);
                } else if (status == 1) {
                    if (alertType == 0) {
                        WebLauncher.openFormattedCloudUrl(getContext(), playbackController.getCurrentDevice().physical_id);
                        return;
                    }
                    // The order list opens in WebActivity, with the BrowserFragment class and the
                    // URL passed as extras.
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("extra_fragment", BrowserFragment.class);
                    intent.putExtra("load_url", UrlConfig.orderListUrl());
                    getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("extra_fragment", BrowserFragment.class);
                    intent.putExtra("load_url", UrlConfig.orderListUrl());
                    getContext().startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.iv_enter_fullscreen) {
            playbackController.toggleOrientationLock();
        } else if (id == AppResources.id.iv_play) {
            playbackCallback.dispatchAction(128);
        } else if (id == AppResources.id.iv_audio) {
            playbackController.togglePause();
        } else if (id == AppResources.id.tv_catory) {
            Logger.logDebugTagged("sam", "--tv_catory--");
            playbackCallback.dispatchAction(16777217);
        }
    }

    @Override
    public void onOrientationChanged(Configuration newConfig) {
        boolean isPort = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        playButton.setVisibility(isPort ? GONE : VISIBLE);
        if (usePortScreen) {
            setVisibility(isPort ? VISIBLE : GONE);
        } else {
            setVisibility(isPort ? GONE : VISIBLE);
        }
        handler.removeMessages(6);
        if (!usePortScreen && !isPort)
            handler.sendEmptyMessageDelayed(6, hideDelayMillis);
    }

    /**
     * Moves the time axis to the played second; repeats, -1 and a one-second step back are ignored.
     */
    public void updateProgress(int seconds) {
        int lastSeconds = currentIndex;
        // Example with last value 10: a new value of 9 is dropped, because it is lower and exactly
        // one less. 8 is accepted, since the gap is 2, and 11 is accepted because it is higher.
        // currentIndex changes only on acceptance, so a dropped 9 followed by 10 is still a
        // repeat.
        if (lastSeconds != seconds && seconds != -1 && (seconds >= lastSeconds || lastSeconds - seconds != 1)) {
            // Only the newest pending tick is kept, so a backlog never scrolls the axis through
            // stale positions.
            handler.removeMessages(1);
            Message msg = handler.obtainMessage(1);
            msg.arg1 = seconds;
            currentIndex = seconds;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void release() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (alertView != null) {
            alertView.setOnItemClickListener(null);
            alertView.setNewOnItemClickListener(null);
            alertView.resetPaging();
        }
    }

    public void toggleVisibility() {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    /**
     * Bit 0x80 is play, 2 is audio and 8 is fullscreen. A button whose bit is clear becomes
     * INVISIBLE rather than GONE, so the layout keeps its space. Example: 10 (8 + 2) shows audio
     * and fullscreen and hides play.
     */
    public void setVisibleItems(int itemFlags) {
        playButton.setVisibility((itemFlags & 0x80) != 0 ? VISIBLE : INVISIBLE);
        audioButton.setVisibility((itemFlags & 2) != 0 ? VISIBLE : INVISIBLE);
        fullscreenButton.setVisibility((itemFlags & 8) != 0 ? VISIBLE : INVISIBLE);
    }

    public void setItemsVisibility(int itemFlags, int visibility) {
    }

    /**
     * Every button whose bit is set gets the same drawable; buttons whose bit is clear keep their
     * image.
     */
    public void setItemsImageRes(int itemFlags, int resId) {
        if ((itemFlags & 0x80) != 0) {
            playButton.setImageResource(resId);
        }
        if ((itemFlags & 2) != 0) {
            audioButton.setImageResource(resId);
        }
        if ((itemFlags & 8) != 0) {
            fullscreenButton.setImageResource(resId);
        }
    }

    /**
     * The audio button is enabled only when the controller allows snapshots; otherwise it is
     * forced off whatever enable says.
     */
    public void setItemsEnable(int itemFlags, boolean enable) {
        if ((itemFlags & 0x80) != 0) {
            playButton.setEnabled(enable);
        }
        if ((itemFlags & 2) != 0) {
            if (playbackController.canShowSnapshot()) {
                audioButton.setEnabled(enable);
            } else {
                audioButton.setEnabled(false);
            }
        }
        if ((itemFlags & 8) != 0) {
            fullscreenButton.setEnabled(enable);
        }
    }

    public void setItemsSelected(int itemFlags, boolean selected) {
        if ((itemFlags & 0x80) != 0) {
            playButton.setSelected(selected);
        }
        if ((itemFlags & 2) != 0) {
            audioButton.setSelected(selected);
        }
        if ((itemFlags & 8) != 0) {
            fullscreenButton.setSelected(selected);
        }
    }

    public void setOffSetTime(long time) {
        offsetTime = time;
    }


    /**
     * Shifts the current time by the device's offset_seconds; multiplying by 1000L keeps the
     * product in long. With a zero-offset GMT zone, the shifted instant's fields read as
     * device-local time. For example, offset 3600 adds 3,600,000 ms. The axis spans from that date
     * to its end millis and scrolls to its begin millis.
     */
    public void setRange(PlayerFragment playBackController) {
        long curTime = System.currentTimeMillis();
        long timeDiff = playBackController.getCurrentDevice().offset_seconds * 1000L;
        curTime += timeDiff;
        CalendarDate theTime = new CalendarDate(curTime, new SimpleTimeZone(0, "GMT"));
        timeAxisView.setTimeRange(theTime, theTime.getEndMillis());
        timeAxisView.scrollToTime(theTime.getBeginMillis());
    }

    /**
     * A scrollTime of 0 keeps the axis where it is after the range change.
     */
    public void setTimeRange(CalendarDate beginTime, long endTime, long scrollTime) {
        timeAxisView.setTimeRange(beginTime, endTime);
        if (scrollTime != 0)
            timeAxisView.scrollToTime(scrollTime);
    }

    public void setSectionByOfftime(List<List<TimeSliceItem>> sectionItems) {
        this.timeAxisView.setSectionByOfftime(sectionItems);
    }

    public void setTimeIndicatorVisible(boolean visible) {
        timeAxisView.showTimeIndicator(visible);
    }

    private View leadLayout;
    private TextView categoryText;


    /**
     * Cloud statuses 2 to 5 only hide the prompt and leave alertType unchanged. Otherwise the link
     * text defaults to "Subscribe now for more." and alertType 0 always gives the trial text.
     * Status 1 with a non-zero type gives the enable text, and so does an unlisted status with a
     * type other than 0, 1 or 2. Example: status 0 with type 1 keeps the subscribe text.
     */
    public void showAlertPrompt(int cloudStatus, int alertType) {
        if (cloudStatus == 2 || cloudStatus == 3 || cloudStatus == 4 || cloudStatus == 5) {
            leadLayout.setVisibility(INVISIBLE);
            return;
        } else {
            this.alertType = alertType;
            leadLayout.setVisibility(VISIBLE);
            TextView tv_lead = leadLayout.findViewById(AppResources.id.tv_lead);
            String txt = "Subscribe now for more.";
            if (cloudStatus == -1 || cloudStatus == -2 || cloudStatus == -3) {
                Log.e("aaa", "当前设备状态  " + alertType);
                if (alertType == 0) {
                    txt = "free trial now for more.";
                }
            } else if (cloudStatus == 1) {
                if (alertType == 0) {
                    txt = "free trial now for more.";
                } else {
                    txt = "enable cloud service now.";
                }
            } else if (cloudStatus == 0) {
                if (alertType == 0) {
                    txt = "free trial now for more.";
                }
            } else {
                if (alertType == 0) {
                    txt = "free trial now for more.";
                } else if (alertType == 1) {
                } else if (alertType == 2) {
                } else {
                    txt = "enable cloud service now.";
                }
            }

            // Without LinkMovementMethod the ClickableSpans below would not receive taps.
            tv_lead.setMovementMethod(LinkMovementMethod.getInstance());
            // The first span is coloured and not underlined, and its click does nothing. The
            // second span is underlined and sends a tap to setOnClick.
            tv_lead.setText(new SpanTextBuilder()
                    .appendSpan("Limited time storage for basic alerts,",
                            new RelativeSizeSpan(1), new ClickableSpan() {
                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    ds.setFakeBoldText(false);
                                    ds.setUnderlineText(false);
                                    ds.setColor(getResources().getColor(AppResources.color.evdavel));
                                }

                                @Override
                                public void onClick(View widget) {
                                }
                            })
                    .appendSpan(txt, new RelativeSizeSpan(1), new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            setOnClick();
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setFakeBoldText(false);
                            ds.setUnderlineText(true);
                            ds.setColor(getResources().getColor(AppResources.color.evdavel));
                        }
                    }).builder);

            // A transparent highlight stops the tapped link from being tinted.
            tv_lead.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Chains appends of text that each carry any number of spans. The result is read from the
     * public builder field.
     */
    public class SpanTextBuilder {
        public SpannableStringBuilder builder;

        public SpanTextBuilder() {
            this(new SpannableStringBuilder());
        }

        public SpanTextBuilder(SpannableStringBuilder builder) {
            this.builder = builder;
        }

        /**
         * Null or empty text is skipped. Text with no spans is appended plain. Otherwise each span
         * covers exactly the appended range, EXCLUSIVE_EXCLUSIVE, so later text does not inherit
         * it; for example, "abc" appended at length 10 gets spans over 10 to 13.
         */
        public SpanTextBuilder appendSpan(String txt, Object... what) {
            if (txt == null || txt.length() == 0) return this;
            if (what == null || what.length == 0) {
                builder.append(txt);
                return this;
            }
            int start = builder.length();
            builder.append(txt);
            int end = builder.length();
            for (int i = 0; i < what.length; i++) {
                builder.setSpan(what[i], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return this;
        }

    }


    @Override
    public void setDevicePlayer(DevicePlayer player) {
        devicePlayer = player;
    }

    @Override
    public void onSectionReset(int size) {
        setSectionByOfftime(null);
    }

    @Override
    public void onDeviceUpdated(DeviceItem info) {
        alertView.setUpdateDeviceItem(info);
    }
}
