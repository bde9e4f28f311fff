/*
 * Draws a status overlay on top of a camera's video, made of an icon, a message, a progress
 * spinner, an on/off switch and a subscribe button, each shown or hidden to match the current
 * PlayStatus. bindPlayer supplies the player info and callback that setPlayStatus and onClick
 * read, so it has to be called before either of them. setPlayStatus maps each status to one of the
 * StatusKind layouts through applyStatus and stores the status as the view's tag, which onClick
 * forwards when the icon is tapped. Clicks become numeric action codes on PlayerCallback.
 * Orientation changes resize the text and placeholders only while the view is in multi-screen
 * mode.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.playview.YuvImgView;

import app.play.IPlayView;
import app.player.PlayerCallback;
import app.playback2.PlayerFragment;

public class SimpleCameraStatusView extends LinearLayout implements View.OnClickListener, IPlayView {
    // Layout variants for the status overlay
    private static enum StatusKind {
        NORMAL,
        LOADING,
        SWITCH,
        SUBSCRIBE,
        /**
         * Uses the same layout as SUBSCRIBE, and also sets the subscribe button text.
         */
        EXPIRED_SUBSCRIBE
    }

    private Context context;
    private LinearLayout statusContainer;
    private ImageView statusIcon;
    private TextView statusInfoText;
    private TextView subscribeText;
    private View switchContainer;
    private LoadingSwitch itemSwitch;
    private YuvImgView yuvPlaceholder1;
    private YuvImgView yuvPlaceholder2;
    private TextView itemSwitchInfo;
    private ProgressBar statusProgress;
    private PlayerCallback playerCallback;
    /**
     * Set by bindPlayer and read for the live, offline, device-on and ownership checks, so it is
     * null until the view is bound.
     */
    private PlayerFragment playerInfo;
    private boolean isPortrait = false;
    /**
     * Only while this is true do orientation changes shrink the text and reshape the placeholders.
     */
    private boolean isInMultiScreen = false;
    private float defaultTextSize;

    public SimpleCameraStatusView(Context context) {
        this(context, null);
    }

    public SimpleCameraStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleCameraStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Inflates the layout with this view as its parent, so the children found below are
        // descendants of this LinearLayout.
        inflate(context, AppResources.layout.media_view_camera_status_multi, this);
        statusContainer = findViewById(AppResources.id.ll_status_container);
        statusIcon = findViewById(AppResources.id.status_iv);
        statusInfoText = findViewById(AppResources.id.status_tv_info);
        subscribeText = findViewById(AppResources.id.txt_subscribe);
        switchContainer = findViewById(AppResources.id.item_switch_container);
        itemSwitch = findViewById(AppResources.id.item_switch);
        yuvPlaceholder1 = findViewById(AppResources.id.yuv_placeholder_1);
        yuvPlaceholder2 = findViewById(AppResources.id.yuv_placeholder_2);
        itemSwitchInfo = findViewById(AppResources.id.item_switch_info);
        statusProgress = findViewById(AppResources.id.status_progressbar);
        defaultTextSize = statusInfoText.getTextSize();
        statusIcon.setOnClickListener(this);
        itemSwitch.setOnClickListener(this);
        subscribeText.setOnClickListener(this);
    }

    @Override
    public void bindPlayer(PlayerFragment playerInfo, DevicePlayer player, PlayerCallback callback) {
        this.playerInfo = playerInfo;
        this.playerCallback = callback;
    }

    @Override
    public void onClick(View v) {
        // Each tappable child maps to a fixed code that is passed unchanged to PlayerCallback.
        if (v.getId() == AppResources.id.item_switch) {
            playerCallback.onAction(32);
        } else if (v.getId() == AppResources.id.status_iv) {
            // Icon taps are ignored while the device is offline; otherwise the message carries the
            // view's tag, the status stored by setPlayStatus, so the receiver knows which state
            // the tap came from.
            if (!playerInfo.isDeviceOffline()) {
                Message msg = new Message();
                msg.obj = this.getTag();
                playerCallback.onActionMessage(524288, msg);
            }
        } else if (v.getId() == AppResources.id.txt_subscribe) {
            playerCallback.onAction(262144);
        }
    }

    public void setItemsImageRes(int item, int resId) {}

    public void setItemsSelected(int item, boolean selectedp) {}

    public void setItemsVisibility(int item, int status) {}

    public void setItemsEnable(int item, boolean enable) {}

    public void setIsInMultiScreen(boolean isInMultiScreen) {
        this.isInMultiScreen = isInMultiScreen;
    }

    /**
     * Both orientations use text size 10, in scaled pixels, the unit of
     * TextView.setTextSize(float). Portrait fixes the placeholders at 16:9, while landscape uses
     * the screen's width over its height; for example, 2400 × 1080 gives about 2.22.
     */
    public void setSmallTextSize(boolean isPortrait) {
        if (isPortrait) {
            statusInfoText.setTextSize(10);
            subscribeText.setTextSize(10);
            yuvPlaceholder1.setViewRatio(16.0f / 9.0f);
            yuvPlaceholder2.setViewRatio(16.0f / 9.0f);
        } else {
            statusInfoText.setTextSize(10);
            subscribeText.setTextSize(10);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float ratio = dm.widthPixels * 1.0f / dm.heightPixels;
            yuvPlaceholder1.setViewRatio(ratio);
            yuvPlaceholder2.setViewRatio(ratio);
        }
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        // Any orientation other than portrait, including undefined, counts as landscape here.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        if (isInMultiScreen) {
            setSmallTextSize(isPortrait);
        }
    }

    /**
     * Always makes the overlay visible first, which undoes the GONE set for STATUS_DO_PLAYING. A
     * resource id of 0 or less, such as the -1 that callers pass, leaves the current icon image in
     * place and hides the message text.
     */
    private void applyStatus(StatusKind kind, int iconRes, int textRes) {
        this.setVisibility(View.VISIBLE);
        switch (kind) {
            case LOADING:
                statusProgress.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(GONE);
                if (iconRes > 0) statusIcon.setImageResource(iconRes);
                if (textRes > 0) {
                    statusInfoText.setVisibility(View.VISIBLE);
                    statusInfoText.setText(textRes);
                } else {
                    statusInfoText.setVisibility(View.GONE);
                }
                break;
            case SWITCH:
                statusProgress.setVisibility(GONE);
                statusIcon.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(View.VISIBLE);
                // The switch row shows for every device, but the switch inside it appears only
                // when the device item reports that it is owned.
                itemSwitch.setVisibility(playerInfo.deviceItem.isOwned()?View.VISIBLE:View.GONE);
                subscribeText.setVisibility(GONE);
                if (iconRes > 0) statusIcon.setImageResource(iconRes);
                if (textRes > 0) {
                    statusInfoText.setVisibility(View.VISIBLE);
                    statusInfoText.setText(textRes);
                } else {
                    statusInfoText.setVisibility(View.GONE);
                }
                break;
            case SUBSCRIBE:
            case EXPIRED_SUBSCRIBE:
                statusProgress.setVisibility(GONE);
                // The icon is hidden in this layout, yet a positive iconRes still replaces its
                // image.
                statusIcon.setVisibility(GONE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(View.VISIBLE);
                if (iconRes > 0) statusIcon.setImageResource(iconRes);
                if (textRes > 0) {
                    statusInfoText.setVisibility(View.VISIBLE);
                    statusInfoText.setText(textRes);
                } else {
                    statusInfoText.setVisibility(View.GONE);
                }
                // Only the expired case sets the button text; SUBSCRIBE keeps whatever text the
                // button already has, which after an expired status is go_to_subscribe.
                if (kind == StatusKind.EXPIRED_SUBSCRIBE) {
                    subscribeText.setText(AppResources.string.go_to_subscribe);
                }
                break;
            case NORMAL:
            default:
                statusProgress.setVisibility(GONE);
                statusIcon.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(GONE);
                if (iconRes > 0) statusIcon.setImageResource(iconRes);
                if (textRes > 0) {
                    statusInfoText.setVisibility(View.VISIBLE);
                    statusInfoText.setText(textRes);
                } else {
                    statusInfoText.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void setPlayStatus(PlayStatus status) {
        // The tag is stored before the switch, so even statuses that change nothing on screen
        // update what onClick sends.
        this.setTag(status);
        switch (status) {
            case STATUS_DO_WAKE_UP:
            case STATUS_INITIAL:
            case STATUS_INIT_DATE:
            case STATUS_CHANGE_DATE:
            case STATUS_REFRESH_DEV_INFO:
            case STATUS_START_PLAY:
                applyStatus(StatusKind.LOADING, AppResources.drawable.icon_secure, AppResources.string.txt_video_loading);
                return;
            case STATUS_RESUME_PLAYING:
                // A live stream of a device that is switched off shows the switch layout with no
                // message instead of the loading spinner.
                if (playerInfo.isLive() && !playerInfo.isDeviceOn()) applyStatus(StatusKind.SWITCH, AppResources.drawable.play_status_turnoff, -1);
                else applyStatus(StatusKind.LOADING, AppResources.drawable.icon_secure, AppResources.string.txt_wait_loading);
                return;
            case STATUS_PAUSE_PLAYING:
                // Live streams ignore pause, and the overlay keeps its current state.
                if (!playerInfo.isLive()) applyStatus(StatusKind.NORMAL, AppResources.drawable.icon_play_paused, -1);
                return;
            case STATUS_CHANGE_STREAM:
                applyStatus(StatusKind.LOADING, AppResources.drawable.icon_secure, AppResources.string.txt_wait_loading);
                return;
            case STATUS_CAMERA_OFF:
                if (playerInfo.isLive()) applyStatus(StatusKind.SWITCH, AppResources.drawable.play_status_turnoff, -1);
                return;
            case STATUS_CAMERA_OPENING:
                // Only play type 0 sets the switch to state 2 and shows the switch layout; other
                // types leave the overlay as it was.
                if (playerInfo.getPlayType() == 0) {
                    itemSwitch.setState(2);
                    applyStatus(StatusKind.SWITCH, AppResources.drawable.play_status_turnoff, -1);
                }
                return;
            case STATUS_CAMERA_OPEN_FAILED:
                // An open failure sets switch state 3 and shows the switch layout for any play
                // type.
                itemSwitch.setState(3);
                applyStatus(StatusKind.SWITCH, AppResources.drawable.play_status_turnoff, -1);
                return;
            case STATUS_OFFLINE:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_offline, AppResources.string.txt_play_status_offline);
                return;
            case STATUS_PERMISSION_LIMITED:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.txt_play_status_limited);
                return;
            case STATUS_CONNECTION_BROKEN:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.txt_play_status_connect_broken);
                return;
            case STATUS_CONNECTED_TIME_OUT:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.tip_play_connection_timeout);
                return;
            case STATUS_PLAY_FAILED:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.txt_video_play_failed);
                return;
            case STATUS_WAKE_UP_FAILED:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.txt_play_status_wake_up_failed);
                return;
            case STATUS_DO_PLAYING:
                // Playing hides the whole overlay; the next applyStatus call makes it visible
                // again.
                this.setVisibility(View.GONE);
                return;
            case STATUS_SLEEP:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.txt_play_status_sleep);
                return;
            case STATUS_NO_RECORD:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.tip_sdplay_no_record);
                return;
            case STATUS_GET_RECORD_FAILED:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.txt_get_record_list_failed);
                return;
            case STATUS_NOT_SUB_CLOUD_SERVICE:
                applyStatus(StatusKind.SUBSCRIBE, AppResources.drawable.play_status_failed, AppResources.string.txt_play_status_not_subscribe_cloud_service);
                return;
            case STATUS_SUB_CLOUD_SERVICE_EXPIRED:
                applyStatus(StatusKind.EXPIRED_SUBSCRIBE, AppResources.drawable.play_status_failed, AppResources.string.txt_play_status_subscribe_cloud_service_expired);
                return;
            case STATUS_NO_RECORD_CLOUD:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.cloud_record_not_exist_in_the_day);
                return;
            case STATUS_NO_RECORD_CLOUD_NOW:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.cloud_record_not_exist);
                return;
            case STATUS_NETWORK_UNAVAILABLE:
                applyStatus(StatusKind.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.tip_network_unavailable);
                return;
            // Unlisted statuses leave the overlay unchanged apart from the tag.
            default:
                return;
        }
    }

    @Override
    public void onPlayerAttached(DevicePlayer devicePlayer) {}

    @Override
    public void onPlayerStarted() {}

    @Override
    public void onPlayerPaused(int type) {}

    @Override
    public void onError(int error, String errorName) {}

    @Override
    public void onPlayEvent(int event, boolean isByEvent, String timeSeq) {}

    @Override
    public void onPlayMessage(int what, Message msg) {}

    @Override
    public void onPlayProgress(int elapsed) {}

    @Override
    public void onPlayInfo(int param, int value) {}

    @Override
    public void onDeviceChanged(DeviceItem item) {}
}
