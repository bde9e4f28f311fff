/*
 * A bar of camera playback controls: a stream-quality toggle, full-screen and multi-screen
 * buttons, an angle indicator, and Wi-Fi and battery indicators, all driven by player callbacks.
 * bindPresenter must run first. It stores the presenter, player and action listener that the
 * status, event, click and message handlers read, and it picks which buttons appear for the
 * current device. Play statuses and play events mostly switch the stream button on or off, and
 * refreshStreamItems sets its HD or LD icon from the player's media type. Items are addressed by
 * bit masks (4 stream, 8 full screen, 0x800000 angle indicator, 0x1000000 multi-screen), and
 * clicks send the same codes to the action listener.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.NetPlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AngleIndicator;
import com.cydedex.support.widget.lowpower.BatteryLeavelView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.doorbell.CallingController;

import app.playback2.PlayerFragment;


import app.player.PlayerCallback;

import app.multicamera.LiveSingleFragment;

import app.prefs.PlayerPrefs;
import app.prefs.UserPrefs;

import app.util2.AppUtils;

public class CameraActionBarView extends LinearLayout implements View.OnClickListener, CameraPlayInterface {

    private Context appContext;
    private ImageView streamButton;
    private ImageView multiScreenButton;
    private ImageView fullScreenButton;
    private RelativeLayout containerLayout;
    private AngleIndicator angleIndicator;
    private ImageView wifiLevelIcon;
    private ImageView batteryIcon;
    private BatteryLeavelView batteryView;
    /**
     * presenter, devicePlayer and actionListener stay null until bindPresenter runs;
     * setDevicePlayer can later replace the player.
     */
    private PlayerFragment presenter;
    private PlayerCallback actionListener;
    private DevicePlayer devicePlayer;


    public CameraActionBarView(Context context) {
        this(context, null);
    }

    public CameraActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Logger.logDebug();
        appContext = context;
        inflate(context, AppResources.layout.media_view_camera_bar, this);

        containerLayout = findViewById(AppResources.id.view_camera_bar_container_rl);
        streamButton = findViewById(AppResources.id.item_stream);
        fullScreenButton = findViewById(AppResources.id.item_enter_full_screen);
        multiScreenButton = findViewById(AppResources.id.item_multi_screen);
        angleIndicator = findViewById(AppResources.id.angle_indicator);
        wifiLevelIcon = findViewById(AppResources.id.item_wifi_level);
        batteryIcon = findViewById(AppResources.id.item_battery_leavel);
        batteryView = findViewById(AppResources.id.mBatteryLeavelView);

        // The styled attributes are obtained and recycled without reading any value.
        TypedArray array = context.obtainStyledAttributes(attrs, AppResources.styleable.ViewCameraBar);
        array.recycle();
        streamButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        multiScreenButton.setOnClickListener(this);
    }

    /**
     * For a SbellPlayer, the sub-player's media type decides the icon. Media type 2 shows the HD
     * icon and any other type the LD icon. For device type 36 the choice is also saved per device
     * under "streamtype_" plus the physical id, as 2 for HD and 0 otherwise. The stream button is
     * then enabled only if the device is on. With no player, nothing changes.
     */
    private void refreshStreamItems() {
        NetPlayer streamPlayer = devicePlayer;
        if (streamPlayer instanceof SbellPlayer)
            streamPlayer = ((SbellPlayer) streamPlayer).getSubPlayer();
        if (streamPlayer != null) {
            if (streamPlayer.getMediaType() == 2) {
                setItemsImageRes(4, AppResources.drawable.play_stream_hd);
                if (presenter.getCurrentDevice().device_type == 36)
                    UserPrefs.userPrefs().putUserInt("streamtype_" + presenter.getCurrentDevice().physical_id, 0x02);
            } else {
                setItemsImageRes(4, AppResources.drawable.play_stream_ld);
                if (presenter.getCurrentDevice().device_type == 36)
                    UserPrefs.userPrefs().putUserInt("streamtype_" + presenter.getCurrentDevice().physical_id, 0x00);
            }
            setItemsEnable(4, presenter.getCurrentDevice().isDeviceon());
        }
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        // The bar shows only in portrait while the calling controller reports no call; landscape
        // or an active call hides the whole bar.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && CallingController.getInstance().getCallState() == CallingController.CALL_STATE_NULL) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlayStatus(PlayStatus status) {
        Logger.logDebugMessage("111111111111111111115>" + status);
        // The stream button is enabled only once playing starts. A stop refreshes it, which
        // re-enables it if the device is still on, and every other listed status disables it.
        switch (status) {
            case STATUS_INITIAL:
                setItemsEnable(4, false);
                break;
            case STATUS_START_PLAY:
                setItemsEnable(4, false);
                break;
            case STATUS_PAUSE_PLAYING: {
                setItemsEnable(4, false);
                break;
            }
            case STATUS_DO_PLAYING:
                setItemsEnable(4, true);
                refreshStreamItems();
                break;
            case STATUS_STOP_PLAYING: {
                refreshStreamItems();
                break;
            }
            case STATUS_CHANGE_STREAM:
                setItemsEnable(4, false);
                break;
            case STATUS_CAMERA_OFF:
            case STATUS_SLEEP:
            case STATUS_OFFLINE:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_PLAY_FAILED:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_WAKE_UP_FAILED:
                setItemsEnable(4, false);
                break;
        }
    }

    @Override
    public void onPlayInfo(int aInfoType, int aValue) {
    }

    @Override
    public void onPlayEvent(int sid, boolean ret, String msg) {
        // On event 5, success refreshes the stream icon and failure shows the message as a toast.
        // Event 14 re-enables the stream button only while the presenter is playing, and event 13
        // disables it.
        switch (sid) {
            case 5: {
                if (ret) {
                    refreshStreamItems();
                } else
                    AppUtils.showShortToast(msg);
                break;
            }
            case 14: {
                if (presenter.isPlaying())
                    setItemsEnable(4, true);
                break;
            }
            case 13: {
                setItemsEnable(4, false);
                break;
            }
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDeviceStatus(int status) {

    }

    @Override
    public void onVisibilityChanged(int visible) {
        Logger.logDebugMessage("11111111111111111113>" + visible);
        // Mask 12 is 4 | 8, the stream and full-screen buttons. Code 0 shows the bar with both
        // buttons, code 2 shows the bar without them, codes 1 and 3 to 5 hide the bar, and any
        // other code leaves it as it is.
        switch (visible) {
            case 0:
                setVisibility(View.VISIBLE);
                setItemsVisibility(12, View.VISIBLE);
                break;
            case 1:
                setVisibility(View.GONE);
                break;
            case 2:
                setVisibility(View.VISIBLE);
                setItemsVisibility(12, View.GONE);
                break;
            case 3:
            case 4:
            case 5:
                setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onError(int errCode, String message) {

    }

    @Override
    public void bindPresenter(PlayerFragment presenter, DevicePlayer devicePlayer, PlayerCallback actionListener) {
        this.presenter = presenter;
        this.devicePlayer = devicePlayer;
        this.actionListener = actionListener;

        // Buttons by device type: 30 shows only full screen, 36 and 37 keep the layout's defaults,
        // and every other type shows both stream and full screen.
        final DeviceItem item = presenter.getCurrentDevice();
        if (item.type() == 30) {
            setVisibleItems(8);
        } else if (item.type() != 36 && item.type() != 37) {
            setVisibleItems(4 | 8);
        }

        // Type-6 devices that are not wide screen, and type-3 or type-8 devices that are not
        // doorbell wide screen, get a transparent bar background.
        if ((item.type() == 6 && !item.isWideScreen()) || ((item.type() == 3 || item.type() == 8) && !item.isDoorbellWideScreen())) {
            containerLayout.setBackgroundColor(getResources().getColor(AppResources.color.transparent));
        }

        boolean isMulti = presenter instanceof LiveSingleFragment;

        // Under a LiveSingleFragment the multi-screen button appears. The 0x800000 call has no
        // effect there, because setItemsVisibility skips the indicator for that presenter; the
        // else branch below hides it instead.
        if (isMulti) {
            setItemsVisibility(0x1000000, View.VISIBLE);
            setItemsVisibility(0x800000, View.GONE);
        }

        // Full screen is disabled for live playback on those same non-wide devices unless they
        // support full-screen play.
        if (this.devicePlayer.isLive() && (!item.isSupportFullScreenPlay()) && ((item.type() == 6 && !item.isWideScreen()) || ((item.type() == 3 || item.type() == 8) && !item.isDoorbellWideScreen()))) {
            setItemsEnable(8, false);
        }

        // When is180IpcCam holds outside multi view and the play view is a YuvPlayView, the
        // indicator follows the view's horizontal and vertical angles. initSensor then runs unless
        // the "use_gyroscope" player preference is false; it defaults to true.
        if (item.is180IpcCam() && !isMulti) {
            AbsPlayView playView = this.presenter.getPlayView();
            if (this.angleIndicator != null && playView != null && playView instanceof YuvPlayView) {
                this.angleIndicator.setVisibility(View.VISIBLE);
                YuvPlayView yuvPlayView = (YuvPlayView) playView;
                yuvPlayView.setPlayerObserver(new AbsPlayView.PlayerObserver() {
                    @Override
                    public void onAngleChanged(float angleH, float angleV) {
                        angleIndicator.setAngle(angleH, angleV);
                    }
                });
                if (PlayerPrefs.getPlayerBoolean("use_gyroscope", true))
                    yuvPlayView.initSensor();
            }
        } else {
            this.angleIndicator.setVisibility(View.GONE);
        }

    }

    @Override
    public void setDevicePlayer(DevicePlayer player) {
        this.devicePlayer = player;
    }

    @Override
    public void onClick(View v) {
        // Clicks before bindPresenter only log an error.
        if (actionListener == null) {
            Logger.logError("this.mActionListener == null");
            return;
        }
        int id = v.getId();
        if (id == AppResources.id.item_stream) {
            actionListener.performAction(4);
        } else if (id == AppResources.id.item_enter_full_screen) {
            actionListener.performAction(8);
        } else if (id == AppResources.id.item_multi_screen) {
            actionListener.performAction(0x1000000);
        }
    }

    @Override
    public void onMessage(int msgId, Message msg) {
        // 12345 carries a battery level in msg.what and swaps the battery icon for the level view.
        // 23456 carries a Wi-Fi level: 1 to 4 map to wifi_speed_0 to wifi_speed_3, and any other
        // level makes the icon visible without changing its image. 34567 shows the charging icon
        // in place of the level view. On 9:16 devices, 4096 passes msg.what straight to
        // setVisibility, so it must hold a View visibility constant.
        switch (msgId) {
            case 12345:
                batteryIcon.setVisibility(View.GONE);
                batteryView.setVisibility(View.VISIBLE);
                int batteryLevel = msg.what;
                batteryView.setProgress(batteryLevel);
                break;
            case 23456:
                int level = msg.what;
                wifiLevelIcon.setVisibility(View.VISIBLE);
                if (level == 1) {
                    wifiLevelIcon.setImageResource(AppResources.drawable.wifi_speed_0);
                } else if (level == 2) {
                    wifiLevelIcon.setImageResource(AppResources.drawable.wifi_speed_1);
                } else if (level == 3) {
                    wifiLevelIcon.setImageResource(AppResources.drawable.wifi_speed_2);
                } else if (level == 4) {
                    wifiLevelIcon.setImageResource(AppResources.drawable.wifi_speed_3);
                }
                break;
            case 34567:
                batteryIcon.setVisibility(View.VISIBLE);
                batteryView.setVisibility(View.GONE);
                batteryIcon.setImageResource(AppResources.drawable.icon_battery_level_charge);
                break;
            case 4096:
                if (presenter.is9vs16Device())
                    setVisibility(msg.what);
                break;
        }
    }

    /**
     * Only bits 4 and 8 are read; other bits, such as 0x1000000, are ignored here.
     */
    public void setItemsEnable(int item, boolean enable) {
        if ((item & 4) != 0)
            streamButton.setEnabled(enable);
        if ((item & 8) != 0)
            fullScreenButton.setEnabled(enable);
    }

    /**
     * Any resource other than play_stream_hd gets the "LD" content description. With mask 12, both
     * buttons get the same image.
     */
    public void setItemsImageRes(int item, int img_res) {
        if ((item & 4) != 0) {
            streamButton.setImageResource(img_res);
            streamButton.setContentDescription(img_res == AppResources.drawable.play_stream_hd ? "HD" : "LD");
        }
        if ((item & 8) != 0)
            fullScreenButton.setImageResource(img_res);
    }

    public void setItemsSelected(int item, boolean selected) {
        if ((item & 4) != 0)
            streamButton.setSelected(selected);
        if ((item & 8) != 0)
            fullScreenButton.setSelected(selected);
    }

    /**
     * Unlike setVisibleItems, this changes only the items whose bits are set and leaves the rest
     * alone. The angle indicator is never changed under a LiveSingleFragment presenter.
     */
    public void setItemsVisibility(int item, int visibility) {
        if ((item & 0x800000) != 0) {
            if (this.angleIndicator != null) {
                if (!(presenter instanceof LiveSingleFragment))
                    this.angleIndicator.setVisibility(visibility);
            }
        }
        if ((item & 0x1000000) != 0) {
            if (this.multiScreenButton != null)
                this.multiScreenButton.setVisibility(visibility);
        }
        if ((item & 4) != 0)
            streamButton.setVisibility(visibility);
        if ((item & 8) != 0)
            fullScreenButton.setVisibility(visibility);
    }

    /**
     * Sets both buttons at once: a set bit shows a button and a clear bit hides it, so
     * setVisibleItems(8) hides the stream button and shows full screen.
     */
    public void setVisibleItems(int visibility) {
        streamButton.setVisibility((visibility & 4) != 0 ? View.VISIBLE : View.GONE);
        fullScreenButton.setVisibility((visibility & 8) != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * This overload only toggles the stream button's enabled state and sets no image.
     */
    public void setItemsImageRes(boolean enable) {
        streamButton.setEnabled(enable);
    }
}
