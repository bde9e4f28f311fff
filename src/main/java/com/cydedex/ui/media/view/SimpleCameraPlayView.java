/*
 * Renders one camera channel's live or recorded picture and lays controls over it: PTZ direction
 * arrows, a snapshot thumbnail, a recording timer, an absolute timestamp, a battery badge, a talk
 * tip and a hang-up icon. bindDevice must run first, because it supplies the view model, player
 * and presenter that many later callbacks dereference. Player callbacks for status, mode, record
 * events and messages change overlay state. Presses on the arrows and drags on the picture become
 * PTZ commands, which scheduleDirectionAction posts to uiHandler and tracks in pendingTasks so
 * that a stop can cancel queued moves. uiHandler also runs the delayed control hiding, the
 * snapshot fly-in and the timer text updates on the thread that built the view.
 */
package com.cydedex.ui.media.view;


import android.animation.Animator;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.BatteryStatusImageView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.doorbell.CallingController;

import account.ImageCache;

import app.playback2.PlayerFragment;

import app.util2.AppUtils;
import app.util2.CountdownTimer;
import app.util2.DateUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

import java.util.ArrayList;

import app.player.PlayStatusCodes;
import app.player.PlayerCallback;

public class SimpleCameraPlayView extends FrameLayout implements View.OnClickListener, PlayStatusCodes {

    /**
     * Message codes for uiHandler; each one is dispatched in handleMessage inside the constructor.
     */
    private static final int MSG_HIDE_CONTROL      = 2;
    private static final int MSG_PLAY_DIRECTION    = 1;
    private static final int MSG_SMALL_SNAP_IN     = 3;
    private static final int MSG_SMALL_SNAP_OUT    = 4;
    private static final int MSG_RECORD_TIME       = 5;
    private static final int MSG_ABSOLUTE_TIME     = 6;

    /**
     * The PTZ modes are bit flags. PTZ_8DIR (3) is PTZ_LEFT_RIGHT | PTZ_UP_DOWN, so the "&
     * PTZ_LEFT_RIGHT" and "& PTZ_UP_DOWN" tests elsewhere match both arrow pairs in that mode and
     * match neither pair in PTZ_NONE.
     */
    private static final int PTZ_NONE = 0;
    private static final int PTZ_LEFT_RIGHT = 1;
    private static final int PTZ_UP_DOWN = 2;
    private static final int PTZ_8DIR = 3;

    /**
     * Milliseconds before the direction arrows auto-hide; both MSG_HIDE_CONTROL and the portrait
     * one-shot hideTimerTask use it.
     */
    private final int HIDE_CONTROL_DELAY = 2500;

    /**
     * Used as the pause, in milliseconds, between the snapshot thumbnail settling back into place
     * and being hidden.
     */
    private static final int SEEK_STOP_DELAY = 1500;


    private DevicePlayer devicePlayer;
    private MediaItem snapItem;
    private Handler uiHandler;
    /**
     * Holds the runnables posted by scheduleDirectionAction that have not run yet. It is only
     * touched on uiHandler's thread, so a stop command can remove all of them.
     */
    private ArrayList pendingTasks;

    private YuvPlayView playView;
    private SimpleDraweeView playImageView;
    private ImageView exitFullscreenIcon;
    private ImageView multiScreenIcon;
    private TextView recordTimeText;
    private final TextView absoluteTimeText;
    private BatteryStatusImageView batteryView;
    private View directionContainer;
    private View leftDirectionView;
    private View topDirectionView;
    private View rightDirectionView;
    private View bottomDirectionView;
    private SimpleDraweeView smallSnapView;
    private TextView talkTipText;
    private ImageView hangUpIcon;
    private View selectedFrame;

    private Context context;
    private PlayerFragment deviceViewModel;
    private PlayerCallback playPresenter;
    private TimeOfDay recordTimer;
    /**
     * Holds the screenMode value taken when recording began; -1 means no recording is shown, and
     * updateRecordTime then does nothing.
     */
    private int recordTimeBase = -1;
    /**
     * Holds one of the PTZ_* flags, as set by setDirection.
     */
    private int ptzMode;
    private AbsPlayView.ScaleType scaleType = AbsPlayView.ScaleType.FIT_XY;

    /**
     * Becomes true once an outside click listener is attached to selectedFrame; while true, player
     * message 512 no longer shows the snapshot thumbnail.
     */
    private boolean selectedClickBound = false;
    private float viewRatio = 16 / 9f;
    /**
     * Stores the last value given to setScreenMode; updateRecordingState also reads it as the
     * recording start point.
     */
    private int screenMode = -1;
    private boolean singleScreen = false;
    private boolean initialized = false;

    /**
     * Device types 7 and 14 count as doorbells. They get only the left and right arrows and send a
     * single PTZ command per press.
     */
    public static boolean isDoorbell(DeviceItem deviceItem) {
        int type = deviceItem.type();
        return type == 7 || type == 14;
    }

    public static boolean isPtzSupported(DeviceItem deviceItem) {
        // A device that is neither owned nor granted "rotation" never supports PTZ, whatever its
        // type.
        if (!deviceItem.isOwned() && !deviceItem.hasPermission("rotation")) {
            return false;
        }

        switch (deviceItem.type()) {
            case 1:
                return false;

            case 2:
            case 7:
            case 14:
                return true;

            default:
                // Any other type is decided by an extended capability check on key 9, with false
                // as the default.
                return deviceItem.isExtendValid(9, false);
        }
    }

    public SimpleCameraPlayView(Context context) {
        this(context, null);
    }

    public SimpleCameraPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleCameraPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The no-argument Handler binds to the looper of the constructing thread, so every message
        // and every posted PTZ runnable runs on that thread.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                case MSG_PLAY_DIRECTION:
                    // A delayed MSG_PLAY_DIRECTION ends a drag-driven move: it sends the stop
                    // command (0) after 10 ms, and that stop also drops any queued move commands.
                    scheduleDirectionAction(0, 10);
                    break;

                case MSG_HIDE_CONTROL:
                    Logger.logDebug();
                    // Toggles only when an arrow is showing, so an auto-hide timeout never makes
                    // hidden arrows reappear.
                    if (leftDirectionView.getVisibility() == VISIBLE || topDirectionView.getVisibility() == VISIBLE) {
                        toggleControls();
                    }
                    break;

                case MSG_SMALL_SNAP_IN:
                    animateSnapIn();
                    break;

                case MSG_SMALL_SNAP_OUT:
                    smallSnapView.setVisibility(View.GONE);
                    break;

                case MSG_RECORD_TIME:
                    updateRecordTime(msg);
                    break;

                case MSG_ABSOLUTE_TIME:
                    showAbsoluteTime(msg);
                    break;

                }
            }
        };

        pendingTasks = new ArrayList();

        // The scale type attribute is stored as an ordinal and indexes ScaleType.values()
        // directly, so it must be a valid ordinal; the default is FIT_XY's ordinal.
        TypedArray ta = context.obtainStyledAttributes(attrs,
            R.styleable.CameraPlayView);
        viewRatio = ta.getFloat(R.styleable.CameraPlayView_play_videoRatio, 16 / 9f);
        int scaleInx = ta.getInt(R.styleable.CameraPlayView_play_scaleType, scaleType.ordinal());
        scaleType = AbsPlayView.ScaleType.values()[scaleInx];
        ta.recycle();

        this.context = context;

        View.inflate(context, R.layout.media_view_camera_play_simple, this);

        playView = findViewById(R.id.yuv_play_view);
        playImageView = findViewById(R.id.yuv_play_image);
        exitFullscreenIcon = findViewById(R.id.iv_exit_fullscreen);
        multiScreenIcon = findViewById(R.id.iv_multi_screen);
        recordTimeText = findViewById(R.id.tv_record_time);
        absoluteTimeText = findViewById(R.id.tv_absolute_time);
        batteryView = findViewById(R.id.iv_battery_level);
        directionContainer = findViewById(R.id.fl_direction_container);
        leftDirectionView = findViewById(R.id.iv_direction_left);
        topDirectionView = findViewById(R.id.iv_direction_top);
        rightDirectionView = findViewById(R.id.iv_direction_right);
        bottomDirectionView = findViewById(R.id.iv_direction_bottom);
        smallSnapView = findViewById(R.id.iv_small_snap_image);
        talkTipText = findViewById(R.id.tv_talk_tip);
        hangUpIcon = findViewById(R.id.iv_calling_hang_up);
        selectedFrame = findViewById(R.id.fl_selected);

        // Every clickable child routes to onClick, which dispatches on the view id.
        playView.setOnClickListener(this);
        playImageView.setOnClickListener(this);
        exitFullscreenIcon.setOnClickListener(this);
        multiScreenIcon.setOnClickListener(this);
        smallSnapView.setOnClickListener(this);
        hangUpIcon.setOnClickListener(this);

        playView.setViewRatio(viewRatio);
        playView.setScaleType(scaleType);
    }

    public AbsPlayView getPlayView() {
        return playView;
    }

    /**
     * Values equal to the current one, and -1, are dropped. Any other value is stored and sent as
     * arg1 of MSG_RECORD_TIME, which drives the recording timer text.
     */
    public void setScreenMode(int screenMode) {
        if (this.screenMode == screenMode || screenMode == -1) {
            return;
        }
        Message msg = uiHandler.obtainMessage(MSG_RECORD_TIME);
        msg.arg1 = screenMode;
        this.screenMode = screenMode;
        uiHandler.sendMessage(msg);

    }

    private void updateRecordTime(Message msg) {
        if (recordTimer != null && recordTimeBase != -1) {
            // Adds the elapsed count minus the timer's current getSeconds(). For example, base
            // 100, arg1 105 and a timer at 3 give addSeconds(5 - 3 = 2).
            recordTimer.addSeconds((msg.arg1 - recordTimeBase) - recordTimer.getSeconds());
            recordTimeText.setText(recordTimer.toString());
        }
    }

    /**
     * Posting through uiHandler makes the text update run on uiHandler's thread, whichever thread
     * calls this method.
     */
    public void postAbsoluteTime(int time) {
        Message msg = uiHandler.obtainMessage(MSG_ABSOLUTE_TIME);
        msg.arg1 = time;
        uiHandler.sendMessage(msg);
    }

    private void showAbsoluteTime(Message msg) {
        if (absoluteTimeText.getVisibility() != View.VISIBLE) {
            absoluteTimeText.setVisibility(View.VISIBLE);
        }
        // arg1 is treated as seconds and multiplied by 1000L before being formatted in GMT; the
        // long literal keeps large second counts from overflowing int.
        absoluteTimeText.setText(DateUtils.formatInGmtZone("yyyy-MM-dd HH:mm:ss", msg.arg1 * 1000L));
    }

    /**
     * Must run before the view gets player callbacks, clicks or orientation changes, since those
     * read deviceViewModel, devicePlayer or playPresenter. It sets the PTZ state for the current
     * device and adds a drag-to-move listener for doorbell or PTZ devices. It puts the cached
     * channel picture on both the placeholder and the thumbnail, and places the thumbnail for
     * portrait.
     */
    @Override
    public void bindDevice(PlayerFragment deviceViewModel, DevicePlayer devicePlayer, PlayerCallback playPresenter) {
        this.deviceViewModel = deviceViewModel;
        this.devicePlayer = devicePlayer;
        this.playPresenter = playPresenter;

        DeviceItem deviceItem = deviceViewModel.getCurrentDevice();
        setDirection(deviceItem);

        if (playView != null && (isDoorbell(deviceItem) || isPtzSupported(deviceItem))) {
            playView.setPlayViewMoveListener(new AbsPlayView.PlayViewMoveListener() {
                @Override
                public void canMoveFrame(float distanceX, float distanceY, boolean isVertical) {
                    // Checks the device captured at bind time. Without ownership (is_owner 1) or
                    // the "rotation" permission, a drag only shows a toast.
                    if (deviceItem.is_owner != 1 && !deviceItem.hasPermission("rotation")) {
                        AppUtils.showShortToastRes(R.string.permission_not_granted);
                    } else {
                        if (isVertical) {
                            // Vertical drags send command 3 when distanceY is positive and 4
                            // otherwise; horizontal drags send 1 when distanceX is positive and 2
                            // otherwise. These are the same codes directionOfViewId uses. The
                            // delayed MSG_PLAY_DIRECTION then stops the move, after 266 ms for
                            // vertical drags and 800 ms for horizontal ones.
                            scheduleDirectionAction(distanceY > 0 ? 3 : 4, 6);
                            uiHandler.sendEmptyMessageDelayed(MSG_PLAY_DIRECTION, 266L);
                        } else {
                            scheduleDirectionAction(distanceX > 0 ? 1 : 2, 6);
                            uiHandler.sendEmptyMessageDelayed(MSG_PLAY_DIRECTION, 800L);
                        }
                    }
                }
            });
        }
        playView.doseNeedDefaultScaled(deviceViewModel.getCurrentDevice().isSupportFullScreenPlay());

        // Shows the cached picture for the bound channel on both the placeholder and the thumbnail
        // until live frames or a snapshot replace them.
        ImageCache imageCache = ImageCache.getInstance();
        imageCache.setViewImage(playImageView, deviceViewModel.deviceItem, deviceViewModel.channelIndex);
        imageCache.setViewImage(smallSnapView, deviceViewModel.deviceItem, deviceViewModel.channelIndex);

        setIvSmallSnapGravity(true);
    }

    /**
     * Sends a PTZ command after the given delay; a stop command (0) first drops all pending ones.
     */
    protected void scheduleDirectionAction(final int action, int delay) {
        // A stop removes every queued move from uiHandler before queuing itself, so a move posted
        // earlier cannot run after the stop.
        if (action == 0) {
            if (pendingTasks.size() > 0) {
                for (Object task : pendingTasks) {
                    Runnable r = (Runnable) task;
                    uiHandler.removeCallbacks(r);
                }

                pendingTasks.clear();
            }
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // The runnable removes itself from pendingTasks before sending, so the list
                    // only holds commands that have not run. A failing ptzControl is caught and
                    // printed rather than thrown out of the handler.
                    pendingTasks.remove(this);
                    devicePlayer.ptzControl(action, 0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        pendingTasks.add(r);
        uiHandler.postDelayed(r, delay);
    }

    @Override
    public void releaseSensor() {
        if (playView != null) {
            playView.releaseSensor();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_exit_fullscreen) {
            deviceViewModel.toggleOrientationLock();
        } else if (id == R.id.iv_multi_screen) {
            // nothing to do
        } else if (id == R.id.yuv_play_view || id == R.id.yuv_play_image) {
            // Taps on either the video or the placeholder image show or hide the arrows.
            toggleControls();
        } else if (id == R.id.iv_small_snap_image) {
            // snapItem is set by the latest snapshot message; before one arrives, the tap does
            // nothing.
            if (snapItem != null) {
                MediaBrowseActivity.start(context, snapItem, 0);
            }
        } else if (id == R.id.iv_calling_hang_up) {
            CallingController callingController = CallingController.getInstance();
            // Hang-up is sent only when a controller exists and its call state is 2.
            if (callingController != null && callingController.getCallState() == 2) {
                callingController.hangUp();
            }
        }
    }



    @Override
    public void onDeviceUpdated(DeviceItem device) {

    }

    @Override
    public void onOnlineStatusChanged(int channel) {
        // After a status change the zoom is reset and the placeholder for the given channel is
        // shown again. The arrows and battery badge are then rebuilt for the current device.
        playView.resetScale();
        playImageView.setVisibility(VISIBLE);
        ImageCache.getInstance().setViewImage(playImageView, deviceViewModel.deviceItem, channel);
        setDirection(deviceViewModel.getCurrentDevice());
        setBatteryInfo(channel);
    }

    /**
     * Player mode 1 shows the current device's own battery, mode 2 shows the accessory at index
     * channel in passive_device, and any other mode hides the badge. A low level opens a dialog
     * naming the device; for an accessory this happens only while the current device is online.
     */
    public void setBatteryInfo(int channel) {
        if (deviceViewModel.getPlayerMode() == 1) {
            DeviceItem deviceItem = deviceViewModel.getCurrentDevice();
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setChargingLevelAndStatus(deviceItem.getBatteryLevel(), deviceItem.isCharging());
            if (deviceItem.getBatteryLevel() == BatteryLevel.LOW) {
                DialogUtils.showSimpleDialog(context, getResources().getString(R.string.tips_batter_low,
                        deviceItem.getDeviceName()), R.string.ok);
            }
            batteryView.setBatteryLevel(deviceItem.battery_level);
        } else if (deviceViewModel.getPlayerMode() == 2) {
            batteryView.setVisibility(View.VISIBLE);
            // channel is used as a list index here, so it must be within the size of
            // passive_device.
            AccessItem accessItem = deviceViewModel.deviceItem.passive_device.get(channel);
            batteryView.setBatteryLevel(accessItem.battery_level);
            batteryView.setChargingLevelAndStatus(BatteryLevel.valueOf(accessItem.battery_level), false);
            if (accessItem.battery_level == BatteryLevel.LOW.value() && deviceViewModel.getCurrentDevice().isOnline()) {
                DialogUtils.showSimpleDialog(context, getResources().getString(R.string.tips_batter_low,
                    accessItem.device_name), R.string.ok);
            }
        } else {
            batteryView.setVisibility(View.GONE);
        }
    }

    /**
     * Doorbells get PTZ_LEFT_RIGHT with only the left and right arrows, other PTZ devices get
     * PTZ_8DIR with all four, and the rest get PTZ_NONE with the arrows hidden. Each supported
     * call attaches a new PtzTouchListener that has its own CountdownTimer.
     */
    public void setDirection(DeviceItem deviceItem) {
        Logger.logDebugMessage("item.type() = " + deviceItem.type() + " -- isSupportPtz(item) = " + isPtzSupported(deviceItem));
        if (isPtzSupported(deviceItem)) {
            if (isDoorbell(deviceItem)) {
                ptzMode = PTZ_LEFT_RIGHT;
                topDirectionView.setVisibility(View.GONE);
                bottomDirectionView.setVisibility(View.GONE);
                leftDirectionView.setVisibility(View.VISIBLE);
                rightDirectionView.setVisibility(View.VISIBLE);
            } else {
                ptzMode = PTZ_8DIR;
                leftDirectionView.setVisibility(View.VISIBLE);
                topDirectionView.setVisibility(View.VISIBLE);
                rightDirectionView.setVisibility(View.VISIBLE);
                bottomDirectionView.setVisibility(View.VISIBLE);
            }

            // Attached after ptzMode is set, because setPtzTouchListener picks the arrow pairs
            // from ptzMode.
            setPtzTouchListener(new PtzTouchListener());

        } else {
            ptzMode = PTZ_NONE;
            if (leftDirectionView != null) {
                leftDirectionView.setVisibility(View.GONE);
            }
            if (topDirectionView != null) {
                topDirectionView.setVisibility(View.GONE);
            }
            if (rightDirectionView != null) {
                rightDirectionView.setVisibility(View.GONE);
            }
            if (bottomDirectionView != null) {
                bottomDirectionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the click as bound; onPlayerMessage checks this for message 512.
     */
    public void setFlSelectedViewClickListener(OnClickListener listener) {
        selectedFrame.setOnClickListener(listener);
        selectedClickBound = true;
    }

    /**
     * Touches on selectedFrame go through the detector, and its result is returned. A double tap
     * is consumed even when the listener is null.
     */
    public void setFlSelectedViewDoubleTapListener(final DoubleTapListener doubleTapListener) {
        GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener != null) {
                    doubleTapListener.onDoubleTap();
                }

                return true;
            }
        });

        selectedFrame.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });
    }


    public void setFlSelectedViewSeleted(boolean selected) {
        selectedFrame.setSelected(selected);
    }

    public void setItemsImageRes(int item, int resId) {

    }

    public void setItemsSelected(int item, boolean selected) {

    }

    /**
     * Item bit 0x2000 (8192, the value callers pass) selects the direction arrows. Only the pairs
     * enabled in ptzMode change; for example, PTZ_LEFT_RIGHT (1) leaves top and bottom untouched.
     */
    public void setItemsEnable(int item, boolean enable) {
        if ((item & 0x2000) != 0) {
            if ((ptzMode & PTZ_LEFT_RIGHT) != 0) {
                leftDirectionView.setEnabled(enable);
                rightDirectionView.setEnabled(enable);
            }

            if ((ptzMode & PTZ_UP_DOWN) != 0) {
                topDirectionView.setEnabled(enable);
                bottomDirectionView.setEnabled(enable);
            }
        }
    }

    private boolean isPtzEnabled() {
        return ptzMode != 0;
    }

    /**
     * Makes the thumbnail jump onto the full picture and then shrink back. The scale makes the
     * thumbnail's width equal the picture's width, and the translations line up both centers. For
     * a picture at x 0 that is 1080 wide and a thumbnail at x 36 that is 270 wide, scale is 4 and
     * deltax is 0 - 36 + (1080 - 270) / 2 = 369.
     */
    private void animateSnapIn() {
        smallSnapView.animate().start();

        float scale = (float) playImageView.getWidth() / smallSnapView.getWidth();
        int[] loc1 = new int[2];
        int[] loc2 = new int[2];

        playImageView.getLocationOnScreen(loc1);
        smallSnapView.getLocationOnScreen(loc2);

        int deltax = loc1[0] - loc2[0] + (playImageView.getWidth() - smallSnapView.getWidth()) / 2;
        int deltay = loc1[1] - loc2[1] + (playImageView.getHeight() - smallSnapView.getHeight()) / 2;

        // Duration 0 applies the enlarged pose at once, and the end callback then starts
        // animateSnapOut.
        smallSnapView.animate()
                .setDuration(0)
                .scaleX(scale)
                .scaleY(scale)
                .translationX(deltax)
                .translationY(deltay)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateSnapOut();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Animates back to the thumbnail's own size and place over 1000 ms with acceleration. It then
     * queues MSG_SMALL_SNAP_OUT to hide the thumbnail 1500 ms later, after removing any earlier
     * queued one so that only the latest hide remains.
     */
    private void animateSnapOut() {
        smallSnapView.animate()
                .setDuration(1000)
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0)
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        uiHandler.removeMessages(MSG_SMALL_SNAP_OUT);
                        uiHandler.sendEmptyMessageDelayed(MSG_SMALL_SNAP_OUT, SEEK_STOP_DELAY);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Bit 0x1000 (4096) targets the placeholder image and bit 0x2000 (8192) targets the arrows.
     * The arrows need devicePlayer to be set. When the stream is not live, or the talk state is 1
     * or 3, the whole container is hidden whatever visibility is asked for. Otherwise the
     * container is shown, and only the ptzMode pairs take the requested visibility.
     */
    public void setItemsVisibility(int item, int visibility) {
        if ((item & 0x1000) != 0) {
            playImageView.setVisibility(visibility);
        }

        if ((item & 0x2000) != 0) {
            if (!devicePlayer.isLive() ||
                devicePlayer.getTalkState() == 1 ||
                devicePlayer.getTalkState() == 3) {
                directionContainer.setVisibility(View.GONE);
            } else {
                directionContainer.setVisibility(View.VISIBLE);

                if ((ptzMode & PTZ_LEFT_RIGHT) != 0) {
                    leftDirectionView.setVisibility(visibility);
                    rightDirectionView.setVisibility(visibility);
                }

                if ((ptzMode & PTZ_UP_DOWN) != 0) {
                    topDirectionView.setVisibility(visibility);
                    bottomDirectionView.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Only the arrow pairs enabled in ptzMode get the listener; with PTZ_NONE, nothing changes.
     */
    public void setPtzTouchListener(OnTouchListener listener) {
        if ((ptzMode & PTZ_LEFT_RIGHT) != 0) {
            leftDirectionView.setOnTouchListener(listener);
            rightDirectionView.setOnTouchListener(listener);
        }

        if ((ptzMode & PTZ_UP_DOWN) != 0) {
            topDirectionView.setOnTouchListener(listener);
            bottomDirectionView.setOnTouchListener(listener);
        }
    }

    /**
     * Maps a direction button to its PTZ command; 0 stops the movement.
     */
    private int directionOfViewId(int id) {
        // Left is 1, right 2, top 3 and bottom 4; these are the values scheduleDirectionAction
        // hands to ptzControl.
        if (id == R.id.iv_direction_left) {
            return 1;
        } else if (id == R.id.iv_direction_top) {
            return 3;
        } else if (id == R.id.iv_direction_right) {
            return 2;
        } else if (id == R.id.iv_direction_bottom) {
            return 4;
        }

        return 0;
    }

    /**
     * Needs bindDevice first, because it reads deviceViewModel.
     */
    public void setScreenState(boolean portrait) {
        Logger.logDebug();
        exitFullscreenIcon.setVisibility(View.GONE);
        multiScreenIcon.setVisibility(View.GONE);

        if (portrait) {
            // Portrait uses a fixed 16:9 ratio, while landscape uses the display's width over its
            // height; for example, 2340 x 1080 gives about 2.17.
            viewRatio = 16 / 9f;
            playView.setViewRatio(viewRatio);
            playImageView.setAspectRatio(viewRatio);
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            viewRatio = dm.widthPixels * 1.0f / dm.heightPixels;
            playView.setViewRatio(viewRatio);
            playImageView.setAspectRatio(viewRatio);
        }

        playView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
        playView.setIsInMultiScreen(!portrait);
        playView.setFullscreen(!portrait);


        // On a live stream with PTZ, portrait arms a one-shot hide after HIDE_CONTROL_DELAY, while
        // landscape hides the arrows at once.
        if (deviceViewModel.isLive() && isPtzEnabled()) {
            if (portrait) {
                deviceViewModel.addOneShotListener(hideTimerTask, HIDE_CONTROL_DELAY);
            } else {
                setItemsVisibility(8192, View.GONE);
            }
        }

        if (!portrait) {
            Logger.logDebug();
            // Landscape also queues a fresh MSG_HIDE_CONTROL in place of any earlier one, so
            // arrows shown later still auto-hide after 2500 ms.
            uiHandler.removeMessages(MSG_HIDE_CONTROL);
            uiHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, HIDE_CONTROL_DELAY);
        }

        setIvSmallSnapGravity(portrait);

        if (portrait) {
            // The talk tip stays invisible in landscape and while the call state is 1; otherwise
            // it follows whether talk is supported.
            if (CallingController.getInstance().getCallState() == 1) {
                talkTipText.setVisibility(INVISIBLE);
            } else {
                talkTipText.setVisibility(deviceViewModel.isSupportTalk() ? VISIBLE : INVISIBLE);
            }
        } else {
            talkTipText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Portrait puts the thumbnail at the top when canFullScreen is true and at the bottom
     * otherwise, with a left margin in both cases. Landscape puts it at the right with top and
     * right margins. Every margin is rewritten, so none carries over from the previous
     * orientation.
     */
    private void setIvSmallSnapGravity(boolean portrait) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) smallSnapView.getLayoutParams();

        if (portrait) {
            if (deviceViewModel.canFullScreen()) {
                layoutParams.gravity = Gravity.TOP;
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                layoutParams.rightMargin = 0;
            } else {
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
            }

        } else {
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.leftMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
            layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x96);
        }
        smallSnapView.setLayoutParams(layoutParams);
    }

    public void setSingleScreen(boolean singleScreen, SingleScreenListener singleScreenListener) {
        this.singleScreen = singleScreen;
    }

    @Override
    public void setDevicePlayer(DevicePlayer device) {
        devicePlayer = device;
    }

    @Override
    public void onOrientationChanged(Configuration newConfig) {
        // Any orientation other than portrait, including an undefined one, is treated as
        // landscape.
        setScreenState(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPlayStatusChanged(PlayStatus status) {
        // cases are the ordinals of PlayStatus
        switch (status.ordinal()) {
            case 0: {
                // Status ordinal 0 disables the arrows. When PTZ is on, it also shows them and
                // arms the one-shot hide after 3500 ms.
                setItemsEnable(8192, false);
                if (isPtzEnabled()) {
                    setItemsVisibility(8192, View.VISIBLE);
                    deviceViewModel.addOneShotListener(hideTimerTask, 3500L);
                }
            }
            break;

            case 14:
            case 15:
            case 16:
            case 19:
            case 20: {
                setItemsEnable(8192, false);
                // For these statuses, a recording in state 3 is also stopped.
                if (devicePlayer.getRecordState() == 3) {
                    devicePlayer.stopRecord();
                }
            }
            break;

            case 6: {
                // Ordinal 6 hides the placeholder image and enables the arrows.
                setItemsVisibility(4096, View.GONE);
                setItemsEnable(8192, true);
                updateRecordingState();
            }
            break;

            case 10: {
                setItemsEnable(8192, false);
                updateRecordingState();
            }
            break;

            case 5: {
                setItemsEnable(8192, false);
            }
            break;

        }
    }

    @Override
    public void onPlayError(int command, String error) {
        // Commands 1 to 3 only refresh the recording indicator; other commands are ignored.
        switch (command) {
            case 1:
                updateRecordingState();
                break;

            case 2:
                updateRecordingState();
                break;

            case 3:
                updateRecordingState();
                break;
        }
    }

    @Override
    public void onPlayModeChanged(int playMode) {
        // Only mode 0 allows zooming the picture. The hang-up icon shows only in mode 2, and modes
        // 3 and 5 leave the talk tip as it was.
        switch (playMode) {
        case 0:
            talkTipText.setVisibility(View.GONE);
            hangUpIcon.setVisibility(View.GONE);
            playView.setScaleEnabled(true);
            break;

        case 1:
            talkTipText.setVisibility(View.GONE);
            hangUpIcon.setVisibility(View.GONE);
            playView.setScaleEnabled(false);
            break;

        case 2:
            talkTipText.setVisibility(View.GONE);
            hangUpIcon.setVisibility(View.VISIBLE);
            playView.setScaleEnabled(false);
            break;

        case 3:
            hangUpIcon.setVisibility(View.GONE);
            playView.setScaleEnabled(false);
            break;

        case 4:
            talkTipText.setVisibility(View.GONE);
            hangUpIcon.setVisibility(View.GONE);
            playView.setScaleEnabled(false);
            break;

        case 5:
            hangUpIcon.setVisibility(View.GONE);
            playView.setScaleEnabled(false);
            break;
        }
    }

    @Override
    public void onRecordEvent(int command, boolean success, String message) {
        switch (command) {
            case 13:
                // Command 13 refreshes only on success and command 14 always refreshes. Command 17
                // on failure resets the timer text, hides it, and clears the timer and its base.
                if (success) {
                    updateRecordingState();
                }
                break;

            case 14:
                updateRecordingState();
                break;

            case 17:
                if (!success) {
                    recordTimeText.setText(R.string.txt_player_init_recording_time);
                    recordTimeText.setVisibility(View.GONE);
                    recordTimer = null;
                    recordTimeBase = -1;
                }
                break;
        }
    }

    @Override
    public void onPlayEvent(int command, int result) {

    }

    /**
     * Reads the record state from the sub-player when devicePlayer is an SbellPlayer; nothing
     * happens if the resulting player is null.
     */
    private void updateRecordingState() {
        VideoPlayer devicePlayer = this.devicePlayer;
        if (devicePlayer instanceof SbellPlayer) {
            devicePlayer = ((SbellPlayer) devicePlayer).getSubPlayer();
        }
        if (devicePlayer != null) {
            // Record state 3 shows the timer text. The timer is created and the base taken from
            // screenMode only once per recording, so repeated calls keep counting from the same
            // start; if screenMode is still -1, the base stays at the sentinel and timer updates
            // are skipped. Any other state clears both.
            if (devicePlayer.getRecordState() == 3) {
                if (recordTimer == null) {
                    recordTimer = new TimeOfDay();
                }
                if (recordTimeBase == -1) {
                    recordTimeBase = screenMode;
                }
                recordTimeText.setVisibility(View.VISIBLE);
            } else {
                recordTimeText.setText(R.string.txt_player_init_recording_time);
                recordTimeText.setVisibility(View.GONE);
                recordTimer = null;
                recordTimeBase = -1;
            }
        }
    }

    @Override
    public void onPlayerMessage(int message, Message msg) {
        switch (message) {
            // Message 33554432 stops a recording that is in state 3.
            case 33554432:
                Logger.logDebug();
                if (devicePlayer.getRecordState() == 3) {
                    devicePlayer.stopRecord();
                }
                break;

            case 512:
                // Message 512 falls through to 1024 unless an outside click listener is bound to
                // selectedFrame.
                if (selectedClickBound) {
                    break;
                }
                // fall through
            case 1024:
                smallSnapView.setVisibility(VISIBLE);
                // msg.obj must be a MediaItem; it becomes the item opened by tapping the
                // thumbnail. Any queued MSG_SMALL_SNAP_IN is replaced, so the fly-in plays once,
                // for the newest picture.
                snapItem = (MediaItem) msg.obj;
                ImageLoader.setViewImage(UrlUtils.getImageUrl(snapItem.mPicture), smallSnapView);
                uiHandler.removeMessages(MSG_SMALL_SNAP_IN);
                uiHandler.sendEmptyMessage(MSG_SMALL_SNAP_IN);
                break;
        }
    }

    /**
     * The conditions are checked when the timer fires, not when it is armed: the arrows hide only
     * if the view model is still active, the stream is live and the screen is portrait.
     */
    final CountdownTimer.TimerCallback hideTimerTask = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int count) {
            if (deviceViewModel.isActive()
                    && deviceViewModel.isLive()
                    && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setItemsVisibility(8192, View.GONE);
            }
        }
    };

    public interface SingleScreenListener {
    }

    public interface DoubleTapListener {
        /**
         * 双击
         */
        void onDoubleTap();
    }

    /**
     * Cancels both pending auto-hides, the handler message and the one-shot listener, so that a
     * manual toggle is not undone at once. It also asks the presenter to hide the items under
     * 4096.
     */
    private void toggleControls() {
        uiHandler.removeMessages(MSG_HIDE_CONTROL);
        deviceViewModel.removeListener(hideTimerTask);

        playPresenter.hideItems(4096);

        // In landscape the arrows flip regardless of live state, and the fullscreen and
        // multi-screen icons stay hidden; in portrait the arrows flip only on a live stream.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.logDebug();
            boolean isShowing = leftDirectionView.getVisibility() == VISIBLE || topDirectionView.getVisibility() == VISIBLE;
            setItemsVisibility(8192, isShowing ? View.GONE : View.VISIBLE);
            exitFullscreenIcon.setVisibility(View.GONE);
            multiScreenIcon.setVisibility(View.GONE);

            return;
        }

        if (deviceViewModel.isLive()) {
            boolean isLeftDirectionShowing = leftDirectionView.getVisibility() == View.VISIBLE;
            boolean isTopDirectionShowing = topDirectionView.getVisibility() == View.VISIBLE;

            if (isLeftDirectionShowing || isTopDirectionShowing) {
                setItemsVisibility(8192, View.GONE);
            } else {
                setItemsVisibility(8192, View.VISIBLE);
            }
        }
    }

    /**
     * Turns presses on the arrow views into either panning of a zoomed picture or camera PTZ
     * commands.
     */
    private class PtzTouchListener implements OnTouchListener {

        private CountdownTimer countdownTimer = new CountdownTimer();

        @Override
        public boolean onTouch(final View v, MotionEvent me) {
            try {
                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final DeviceItem curDevice = deviceViewModel.getCurrentDevice();
                        // When the picture can still pan in that direction, the press pans the
                        // picture instead of moving the camera.
                        if (playView.checkNeedMove(getDirectionForViewId(v.getId()))) {
                            playView.sendAutoScrollMsg(getDirectionForViewId(v.getId()));
                        } else {
                            if (!curDevice.isOwned() && !curDevice.hasPermission("rotation")) {
                                AppUtils.showShortToastRes(R.string.permission_not_granted);
                            } else {
                                DeviceItem device = deviceViewModel.getCurrentDevice();
                                // Doorbells send one move command after 6 ms. Other devices send
                                // it from a CountdownTimer callback scheduled with 6 and 300,
                                // which release then cancels.
                                if (device != null && (device.type() == 7
                                        || device.type() == 14)) {
                                    scheduleDirectionAction(directionOfViewId(v.getId()), 6);
                                } else {
                                    countdownTimer.schedule(new CountdownTimer.TimerCallback() {
                                        @Override
                                        public void onTimer(int count) {
                                            scheduleDirectionAction(directionOfViewId(v.getId()), 6);
                                        }
                                    }, 6, 300);
                                }
                            }
                        }

                        v.setPressed(true);
                        break;
                    }

                    // Each move event re-queues either the pan or the move command for the pressed
                    // arrow.
                    case MotionEvent.ACTION_MOVE: {
                        if (playView.checkNeedMove(getDirectionForViewId(v.getId()))) {
                            playView.sendAutoScrollMsg(getDirectionForViewId(v.getId()));
                            return true;
                        }
                        scheduleDirectionAction(directionOfViewId(v.getId()), 6);
                        return true;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Release or cancel stops panning, queues the stop command after 12 ms
                        // (which drops any queued moves) and cancels the timer.
                        playView.cancelAutoScroll();
                        scheduleDirectionAction(0, 12);
                        countdownTimer.cancel();
                        v.setPressed(false);
                        break;
                    }
                }

            } catch (Exception e) {
            }

            // Returns true for every event, including when an exception was swallowed, so the view
            // keeps receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * Maps arrow ids to AbsPlayView directions for panning a zoomed picture; any other id gives
     * Direction.NULL.
     */
    private AbsPlayView.Direction getDirectionForViewId(int viewId) {
        AbsPlayView.Direction direction = AbsPlayView.Direction.NULL;
        if (viewId == R.id.iv_direction_left) {
            direction = AbsPlayView.Direction.LEFT;
        } else if (viewId == R.id.iv_direction_top) {
            direction = AbsPlayView.Direction.UP;
        } else if (viewId == R.id.iv_direction_right) {
            direction = AbsPlayView.Direction.RIGHT;
        } else if (viewId == R.id.iv_direction_bottom) {
            direction = AbsPlayView.Direction.DOWN;
        }
        return direction;
    }

}
