/*
 * Shows a banner when an owned device's cloud record ends within three days, with a subscribe link
 * and a close button. bindPresenter decides whether to show it from the device's flags, the cached
 * cloud record and a per-device user preference. Because that preference is set as the banner is
 * shown, the banner appears at most once per device. Tapping either control hides the banner, and
 * subscribe also opens the cloud dashboard for the current device. The view registers on the
 * default EventBus when it is built, and its other player callbacks do nothing.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.fragment.WebLauncher;

import org.greenrobot.eventbus.ThreadMode;

import app.navigation.EventMessage;

import app.playback2.PlayerFragment;


import app.player.PlayerCallback;

import account.CloudDeviceCache;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import app.prefs.UserPrefs;

import app.util2.DateUtils;

public class CameraPlayFreeCloudExpiringView extends RelativeLayout implements View.OnClickListener, CameraPlayInterface {
    private PlayerFragment playPresenter;
    private DevicePlayer devicePlayer;
    private TextView expiringText;
    private TextView subscribeText;
    private ImageView closeButton;
    private PlayerCallback actionListener;

    public CameraPlayFreeCloudExpiringView(Context aContext) {
        this(aContext, null);
    }

    public CameraPlayFreeCloudExpiringView(Context aContext, AttributeSet aAttr) {
        this(aContext, aAttr, 0);
    }

    public CameraPlayFreeCloudExpiringView(Context aContext, AttributeSet aAttr, int nDefStyle) {
        super(aContext, aAttr, nDefStyle);
        inflate(aContext, AppResources.layout.media_merge_cloud_expiring_soon, this);
        expiringText = findViewById(AppResources.id.tv_free_cloud_expiring_soon);
        subscribeText = findViewById(AppResources.id.tv_free_cloud_expiring_soon_subscribe);
        closeButton = findViewById(AppResources.id.iv_free_cloud_expiring_soon_close);
        // Newlines become <br/> because Html.fromHtml treats a plain newline as ordinary
        // whitespace.
        subscribeText.setText(Html.fromHtml(getResources().getString(AppResources.string.txt_free_cloud_expiring_soon_subscribe).replace("\n", "<br/>")));
        subscribeText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // EventBus.register requires at least one @Subscribe method on the class, which
        // handleEventBus provides even with an empty body.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
    }

    @Override
    public void onPlayStatus(PlayStatus status) {
    }

    @Override
    public void onPlayInfo(int aInfoType, int aValue) {
    }

    @Override
    public void onPlayEvent(int sid, boolean success, String message) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDeviceStatus(int status) {
    }

    @Override
    public void onVisibilityChanged(int visibility) {

    }

    @Override
    public void onError(int errCode, String message) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBus(EventMessage msg) {
    }

    @Override
    public void bindPresenter(PlayerFragment presenter, DevicePlayer devicePlayer, PlayerCallback actionListener) {
        this.playPresenter = presenter;
        this.devicePlayer = devicePlayer;
        this.actionListener = actionListener;
        //应该弹出的条件

        DeviceItem item = presenter.getCurrentDevice();
        // 1。绑定的 2。支持的 3。已开启的
        if (item.isOwned() && item.support_cvr == 1 && item.if_cvr == 1) {
            // A missing cached record, or a status other than 1, shows nothing.
            CloudDeviceItem cloudDevice = CloudDeviceCache.getInstance().findDevice(item.physical_id);
            if (cloudDevice != null && cloudDevice.status == 1) {
                // end_time is in seconds, matching this conversion. An end two days away leaves
                // 172800 s, within the 259200 s limit, so the banner shows; an end already past
                // gives leftTime at or below 0 and nothing shows.
                long current = System.currentTimeMillis() / 1000;
                long leftTime = cloudDevice.end_time - current;
                boolean isFirst = UserPrefs.getUserBoolean("free_cloud_expiring" + item.physical_id, false);
                if (leftTime > 0 && leftTime <= 3 * 24 * 3600 && !isFirst) {
                    // The flag is written before display, so only the first qualifying bind for
                    // each device shows the banner, whatever the user then does. When any check
                    // fails, visibility is not touched and stays as the layout set it.
                    UserPrefs.putUserBoolean("free_cloud_expiring" + item.physical_id, true);
                    setVisibility(View.VISIBLE);
                    String format = getResources().getString(AppResources.string.txt_free_cloud_expiring_soon);
                    // end_time goes back to milliseconds for formatting. The resource string takes
                    // the device name first, then this MM/dd/yyyy date.
                    String expiring = DateUtils.formatLocal("MM/dd/yyyy", cloudDevice.end_time * 1000L);
                    format = String.format(format, item.getDeviceName(), expiring);
                    expiringText.setText(format);
                }
            }
        }
    }

    @Override
    public void setDevicePlayer(DevicePlayer player) {
        this.devicePlayer = player;
    }

    public void setItemsEnable(int mask, boolean enable) {
    }

    public void setItemsImageRes(int mask, int res) {
    }

    public void setItemsSelected(int mask, boolean select) {
    }

    public void setItemsVisibility(int mask, int visibility) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.tv_free_cloud_expiring_soon_subscribe) {
            setVisibility(View.GONE);
            // Uses the device current at click time, which bindPresenter must already have stored.
            WebLauncher.openCloudDashboard(getContext(), playPresenter.getCurrentDevice().physical_id);
        } else if (id == AppResources.id.iv_free_cloud_expiring_soon_close) {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessage(int msgId, Message msg) {
    }

    @Override
    public void onDeviceChanged(DeviceItem oldDevice) {

    }
}
