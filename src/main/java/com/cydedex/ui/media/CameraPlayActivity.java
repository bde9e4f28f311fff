/*
 * Hosts the camera screens for one device and switches among live view, SD-card playback, cloud
 * playback, two cloud-service screens (types 3 and 4) and alarm-clip playback, chosen by an
 * integer play type. initViewsAndEvents reads the intent extras, picks a layout and registers a
 * device-change listener. It then calls switchPlayType directly, or, for an old-platform device
 * whose server engine is not connected, first waits on auto-login, a server observer and a polling
 * Handler. switchPlayType stores playType, builds and shows the fragment and retitles the toolbar;
 * the toolbar subtitle and the options menu both read playType. channelIndex and selectedDevice
 * track the chosen channel and are updated by selectChannel, event-bus messages and the device
 * listener.
 */
package com.cydedex.ui.media;

import app.schedule2.ScheduleManager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformLoginManager;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingPagerFragment;

import app.upload.UploadManager2;

import java.util.ArrayList;
import java.util.List;

import app.playback.LiveCruiseFragment;
import app.playback.LivePlayFragment;
import app.playback.CameraPlayFragment;
import app.playback.PlaybackLocalFragment;

import account.DeviceManager;
import account.CloudDeviceCache;

import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

import app.api.CloudApi;
import app.devset.SharedDeviceSettingFragment;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.playback.CloudPlaybackFragment;
import app.playback.CloudPlaybackFragment2;
import app.playback.LocalPlaybackFragment;
import app.playback2.BaseDeviceActivity;
import app.playback2.CameraPlayLauncher;
import app.playback2.PlayerFragment;
import milevex.MileVexOpenFragment;
import milevex.ReopenCloudFragment;

public class CameraPlayActivity extends BaseDeviceActivity {
    //播放类型，本地、云视频
    protected int playType = 0;
    /**
     * Index of the chosen channel: for groups it indexes deviceItem.devices, while for NVRs and
     * type 30 devices it is compared with AccessItem.channel_id.
     */
    protected int channelIndex = 0;
    /**
     * Player fragment most recently built by switchPlayType; for play types 3 and 4 it is reloaded
     * from the fragment currently shown, so the toolbar selector click can still call
     * onDeviceReady on it.
     */
    private PlayerFragment playerFragment;
    /**
     * Set only for group devices, to the member at channelIndex; while it is null,
     * canShowLocalPlay and canShowCloudPlay return false for a group.
     */
    private DeviceItem selectedDevice;
    private DeviceManager deviceManager;
    /**
     * When true, back in landscape from a non-live fragment switches to live view instead of
     * finishing; it is cleared when the activity starts with any nonzero play type.
     */
    private boolean backToLive = true;
    private int jumpFromMain = 0;
    /**
     * Non-player fragment shown for play types 3 and 4, and for type 2 when the cached cloud
     * status has no service.
     */
    private Fragment contentFragment2;
    /**
     * Read from the intent only when the starting play type is 5, and passed to the alarm-clip
     * fragment.
     */
    private AlarmItem alarmItem;

    /**
     * Both are constant variables (final with a literal initializer), which lets them serve as
     * case labels in onRequestPermissionsResult.
     */
    final int requestCodeVideo = 246;
    final int requestCodeImage = 248;

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * Asks CloudApi for the cloud record of this physical id and looks only at the first entry;
     * status 2 or 7 switches to play type 4, while a null or empty list changes nothing. The
     * switch goes through runOnUiThread because it changes the UI from inside the callback. The
     * boolean is CloudApi's own return value, and the caller in switchPlayType ignores it.
     */
    private boolean checkCloudDeviceStatus(DeviceItem deviceItem) {
        return CloudApi.getCloudDevices(deviceItem.physical_id, new CloudApi.DeviceListCallback() {
            @Override
            public void onDeviceList(int result, List list, String extra) {
                if (list != null && list.size() > 0) {
                    int status = ((CloudDeviceItem) list.get(0)).status;
                    if (status == 2 || status == 7) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switchPlayType(4);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The local-playback menu entry needs function capacity 2 and support_cvr above 0. A group
     * checks its selected member. An NVR returns true as soon as any cached channel device
     * qualifies, without checking ownership; otherwise it falls through to test the NVR itself.
     * Example: a shared camera with capacity 2 and support_cvr 1 but no "pb" permission gives
     * false.
     */
    private boolean canShowLocalPlay() {
        DeviceItem targetDevice = deviceItem;
        if (targetDevice.isGroup()) {
            targetDevice = selectedDevice;
        } else if (targetDevice.isNvr()) {
            // any channel supporting local playback is enough for an NVR
            if (deviceItem.passive_device != null) {
                for (AccessItem passive : deviceItem.passive_device) {
                    DeviceItem tempItem = DeviceManager.getInstance().getDevice(passive.physical_id);
                    if (tempItem != null && tempItem.isFuncCapacityValid(2) && tempItem.support_cvr > 0) {
                        return true;
                    }
                }
            }
        }

        if (targetDevice != null && targetDevice.isFuncCapacityValid(2) && targetDevice.support_cvr > 0) {
            if (targetDevice.isOwned()) {
                return true;
            } else {
                return targetDevice.hasPermission("pb");
            }
        }
        return false;
    }

    /**
     * Types 3 and 8 never offer cloud playback. Types 1 and 2 always do. Any other type needs
     * hub_type 1 or extend flag 17. A group is judged by its selected member.
     */
    private boolean canShowCloudPlay() {
        Logger.logDebug();
        DeviceItem tempDevice;
        if (deviceItem.isGroup()) {
            tempDevice = selectedDevice;
        } else if (deviceItem.type() == 3 || deviceItem.type() == 8) {
            return false;
        } else {
            tempDevice = deviceItem;
        }
        if (tempDevice != null) {
            switch (tempDevice.type()) {
                case 1:
                case 2:
                    return true;
                default:
                    return tempDevice.hub_type == 1 ? true : tempDevice.isExtendValid(17, false);
            }
        }
        return false;
    }

    /**
     * Keeps the group slot at channelIndex in step when DeviceManager reports a change for the
     * selected member's physical id, compared ignoring case; changes to other members and to
     * non-group devices are handled only by onEventComming.
     */
    private DeviceManager.DeviceChangeListener deviceListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(String physicalId, int channel, DeviceItem deviceItem) {
            if (CameraPlayActivity.this.deviceItem.isGroup() && !TextUtils.isEmpty(physicalId) && selectedDevice != null) {
                if (physicalId.equalsIgnoreCase(selectedDevice.physical_id)) {
                    CameraPlayActivity.this.deviceItem.setDevice(channelIndex, deviceItem);
                    selectedDevice = deviceItem;
                }
            }
        }
    };

    private void updateTitle() {
        // The one-element array lets the asynchronous NVR callback write the title that is then
        // passed on.
        final String[] title = {""};

        if (deviceItem.isGroup()) {
            if (selectedDevice != null) {
                title[0] = selectedDevice.device_name;
            } else {
                title[0] = deviceItem.device_name;
            }
            setTitleWithSelector(title[0], true);
        } else if (deviceItem.isNvr()) {
            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }
            if (deviceManager != null) {
                List<String> ids = null;
                for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                    AccessItem accessItem = deviceItem.passive_device.get(i);
                    if (ids == null) {
                        ids = new ArrayList<>();
                    }
                    ids.add(accessItem.physical_id);
                }

                if (deviceManager != null && ids != null) {
                    deviceManager.queryDevicesByIds(ids, new DeviceManager.DeviceListCallback() {
                        @Override
                        public void onResult(List devices) {
                            // Finds the channel entry whose channel_id equals channelIndex, then
                            // the queried device with the same physical id; the break leaves only
                            // the inner loop, so any later entry with the same channel overwrites
                            // the name.
                            for (AccessItem tempItem : deviceItem.passive_device) {
                                if (tempItem.channel_id == channelIndex) {
                                    if (devices != null) {
                                        for (int j = 0; j < devices.size(); j++) {
                                            DeviceItem device = (DeviceItem) devices.get(j);
                                            if (device != null && device.physical_id.equals(tempItem.physical_id)) {
                                                title[0] = device.device_name;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            setTitleWithSelector(getChannelLabel(title[0], channelIndex), true);
                        }
                    });
                } else {
                    setTitleWithSelector(getChannelLabel(title[0], channelIndex), true);
                }
            }

        } else if (deviceItem.type() == 30) {
            // A type 30 device with channel_id -1 is shown by channel label, with a selector only
            // if it has more than one channel; otherwise the matching channel's name is used, and
            // if no entry matches, the title is left unchanged.
            if (deviceItem.channel_id == -1) {
                setTitleWithSelector(getChannelLabel(title[0], channelIndex), deviceItem.channelCount() > 1);
            } else {
                if (deviceItem.passive_device != null) {
                    for (AccessItem accessItem : deviceItem.passive_device) {
                        if (accessItem.channel_id == channelIndex) {
                            setTitleWithSelector(accessItem.device_name, deviceItem.passive_device.size() > 1);
                            break;
                        }
                    }
                } else {
                    setTitleWithSelector(deviceItem.real_name, false);
                }
            }
        } else {
            // 单摄像机
            setTitleWithSelector(deviceItem.getDeviceName(), false);
        }
    }

    /**
     * With a selector, the plain toolbar title is cleared and the custom container shows the title
     * with a down arrow; tapping it calls onDeviceReady on the current player fragment. Without a
     * selector, the toolbar's own title and subtitle are used. In both cases the subtitle follows
     * playType: 0 live, 1 SD card, 2 to 4 cloud, while 5 leaves it as it was.
     */
    private void setTitleWithSelector(String title, boolean hasSelector) {
        if (hasSelector) {
            setTitle("");
            View container = mToolbar.findViewById(R.id.common_toolbar_custom_container);
            container.setVisibility(View.VISIBLE);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playerFragment != null) {
                        playerFragment.onDeviceReady();
                    }
                }
            });
            TextView titleView = container.findViewById(R.id.common_toolbar_title);

            final Drawable drawable = getResources().getDrawable(R.drawable.icon_angle_down);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//指定Drawable的大小
            titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
            // setCompoundDrawables uses the drawable's current bounds, which is why the bounds are
            // set explicitly first.
            titleView.setCompoundDrawables(null, null, drawable, null);
            titleView.setText(title);

            TextView subTitleView = container.findViewById(R.id.common_toolbar_sub_title);
            if (playType == 0) {
                subTitleView.setText(R.string.txt_play_live);
            } else if (playType == 1) {
                subTitleView.setText(R.string.txt_play_sdcard);
            } else if (playType == 2) {
                subTitleView.setText(R.string.txt_play_cloud);
            } else if (playType == 3) {
                subTitleView.setText(R.string.txt_play_cloud);
            } else if (playType == 4) {
                subTitleView.setText(R.string.txt_play_cloud);
            }

        } else {
            setTitle(title);

            if (mToolbar != null) {
                mToolbar.setSubtitleTextColor(getResources().getColor(R.color.base_toolbar_subtitle_color));
                if (playType == 0) {
                    mToolbar.setSubtitle(R.string.txt_play_live);
                } else if (playType == 1) {
                    mToolbar.setSubtitle(R.string.txt_play_sdcard);
                } else if (playType == 2) {
                    mToolbar.setSubtitle(R.string.txt_play_cloud);
                } else if (playType == 3) {
                    mToolbar.setSubtitle(R.string.txt_play_cloud);
                } else if (playType == 4) {
                    mToolbar.setSubtitle(R.string.txt_play_cloud);
                }
            }
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // A play_type of 3 always uses the standard container; otherwise type 6 without a wide
        // screen, and types 3 or 8 without a wide doorbell screen, get the doorbell layout with a
        // gradient toolbar.
        int state = getIntent().getIntExtra("play_type", 0);
        if (state == 3) {
            setContentView(R.layout.activity_container);
        } else if ((deviceItem.type() == 6 && !deviceItem.isWideScreen())
                || ((deviceItem.type() == 3 || deviceItem.type() == 8) && !deviceItem.isDoorbellWideScreen())) {
            setContentView(R.layout.activity_container_dbell_10);
            mToolbar.setBackgroundResource(R.drawable.gradient);
        } else {
            setContentView(R.layout.activity_container);
        }
        // The listener is registered before the selected member is chosen, and it is removed in
        // onDestroy.
        deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.addChangeListener(deviceListener);
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("device_channel")) {
                channelIndex = intent.getIntExtra("device_channel", 0);
            }
            if (intent.hasExtra("extra_back_to_live")) {
                backToLive = intent.getBooleanExtra("extra_back_to_live", backToLive);
            }
            if (intent.hasExtra("extra_jump_from_main")) {
                jumpFromMain = intent.getIntExtra("extra_jump_from_main", 0);
                Logger.logDebugTagged("op_report", "iFromMain:" + jumpFromMain);
            }
        }

        // selectedDevice is set only when channelIndex is in range; for example, a group with 3
        // members and channel 3 leaves it null.
        if (deviceItem.isGroup() && deviceItem.devices != null && deviceItem.devices.size() > channelIndex) {
            selectedDevice = deviceItem.devices.get(channelIndex);
        }

        updateTitle();

        int tempPlayType = getIntent() != null && getIntent().hasExtra("play_type") ? getIntent().getIntExtra("play_type", 0) : 0;

        if (tempPlayType == 5 && getIntent() != null && getIntent().hasExtra("extra_play_alert_item")) {
            alarmItem = (AlarmItem) getIntent().getSerializableExtra("extra_play_alert_item");
        }
        final boolean isLand = ToastUtils.isLandscape();
        setFullScreen(isLand);

        // Old-platform path: a non-cancelable loading dialog is shown and an observer holding the
        // requested type is registered. Auto-login then starts: on success the polling handler
        // begins after one second, and on failure the dialog is dismissed. If autoLogin returns
        // false, the activity finishes. The return skips both the backToLive reset and the switch
        // below.
        if (deviceItem != null && !deviceItem.isNewPlatformDevice() && (OldPlatformServerEngine.getInstance() == null || !OldPlatformServerEngine.getInstance().isConnected())) {
            loadingDialog = DialogUtils.showLoadingDialogCancelable(this, false);
            loadingDialog.setCancelable(false);
            serverObserver = new ServerConnectObserver(tempPlayType);
            if (OldPlatformServerEngine.getInstance() != null) {
                OldPlatformServerEngine.getInstance().addObserver(serverObserver);
            }
            if (!OldPlatformLoginManager.autoLogin(new OldPlatformLoginManager.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ErrorCodes.isSuccess(result)) {
                        serverCheckHandler.sendEmptyMessageDelayed(1, 1000L);
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                }
            })) {
                finish();
            }
            return;
        }

        // Starting in any mode other than live turns off the return-to-live behaviour of back.
        if (tempPlayType != 0) {
            backToLive = false;
        }
        switchPlayType(tempPlayType);
    }

    private ServerConnectObserver serverObserver;
    private Dialog loadingDialog;

    /**
     * Routes server events: a successful connection dismisses the dialog and switches to the
     * stored play type; a failed one dismisses the dialog and shows a toast. A broken connection
     * only shows the toast.
     */
    protected class ServerConnectObserver implements GlobalObserver.OnServerObserver {
        private int playType;

        public ServerConnectObserver(int playType) {
            this.playType = playType;
        }

        @Override
        public void onEvent(ZEventCode code, String ns) {
            if (code == ZEventCode.Z_CONN_ACC_SRV_OK) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                switchPlayType(playType);
            } else if (code == ZEventCode.Z_CONN_ACC_SRV_FAILED) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.showShortToastRes(R.string.txt_connect_failed);
            } else if (code == ZEventCode.Z_CONN_ACC_SRV_BROKEN) {
                ToastUtils.showShortToastRes(R.string.txt_connect_failed);
            }
        }
    }

    // polls until the old platform server engine is available, then starts live play
    private Handler serverCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reposts itself every second while the engine instance is null. Once the engine
            // exists, it switches to live view (type 0) whatever type was requested, and only when
            // fragment state is not yet saved, so no fragment change happens after the state is
            // saved.
            super.handleMessage(msg);

            if (msg.what == 1) {
                if (OldPlatformServerEngine.getInstance() == null) {
                    serverCheckHandler.sendEmptyMessageDelayed(1, 1000L);
                    return;
                }

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (!getSupportFragmentManager().isStateSaved()) {
                    switchPlayType(0);
                }
            }
        }
    };

    /**
     * Requests READ_MEDIA_VIDEO only when it is not yet granted; the request uses
     * requestCodeImage, so its result is handled by that case.
     */
    public void requestVideoPermission() {
        if (ContextCompat.checkSelfPermission((Activity) mContext, Manifest.permission.READ_MEDIA_VIDEO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, requestCodeImage);
        }
    }

    /**
     * Updates the channel and refreshes the title and menu without changing the shown fragment. A
     * group refreshes only when the member actually changes and the index is in range. An NVR
     * always refreshes. A type 30 device refreshes only when its channel_id is -1.
     */
    public void selectChannel(int channel) {
        if (channelIndex != channel) {
            channelIndex = channel;
        }
        if (deviceItem.isGroup()) {
            if (channel >= 0 && channel < deviceItem.channelCount()) {
                DeviceItem tempDevice = deviceItem.getDevice(channel);
                if (tempDevice != null) {
                    if (selectedDevice != tempDevice) {
                        selectedDevice = tempDevice;
                        updateTitle();
                        supportInvalidateOptionsMenu();
                    }
                }

            }
        } else if (deviceItem.isNvr()) {
            updateTitle();
            supportInvalidateOptionsMenu();
        } else if (deviceItem.type() == 30) {
            if (deviceItem.channel_id == -1) {
                updateTitle();
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only landscape gets custom handling. From a playback fragment with backToLive set, types
        // 3 and 4 finish, while the rest switch to live. From a live fragment, or when backToLive
        // is off, the activity finishes. Portrait uses the default back behaviour.
        final boolean isLand = ToastUtils.isLandscape();
        if (isLand) {
            Fragment curFragment = getFragment();
            if (backToLive && curFragment != null && !(curFragment instanceof LivePlayFragment)
                    && !(curFragment instanceof CameraPlayFragment)
                    && !(curFragment instanceof LiveCruiseFragment)
            ) {
                if (playType == 3 || playType == 4) {
                    finish();
                } else {
                    switchPlayType(0);
                }
            } else {
                finish();
            }

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setFullScreen(true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setFullScreen(false);
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the device listener and the server observer added during setup, so neither
        // calls back into this finished activity.
        super.onDestroy();
        if (deviceManager != null) {
            deviceManager.removeChangeListener(deviceListener);
        }
        if (serverObserver != null) {
            OldPlatformServerEngine.getInstance().removeObserver(serverObserver);
        }
    }

    @Override
    protected void onEventComming(EventMessage event) {
        if (event.what == 8 && event.obj != null) {
            DeviceItem item = (DeviceItem) event.obj;
            if (deviceItem.physical_id.equals(item.physical_id)) {
                deviceItem = (DeviceItem) event.obj;
            } else if (deviceItem.isGroup()) {
                for (int j = 0; j < deviceItem.devices.size(); j++) {
                    if (deviceItem.devices.get(j).physical_id.equals(item.physical_id)) {
                        deviceItem.devices.set(j, item);
                        break;
                    }
                }
            } else if (!CommonUtils.isListEmpty(deviceItem.passive_device)) {
                for (int j = 0; j < deviceItem.passive_device.size(); j++) {
                    if (deviceItem.passive_device.get(j).physical_id.equals(item.physical_id)) {
                        if (deviceItem.type() == 30) {
                            deviceItem.real_name = item.device_name;
                        }
                        break;
                    }
                }
            }
            updateTitle();
            supportInvalidateOptionsMenu();
        } else if (event.what == 401) {
            channelIndex = event.arg1;
            updateTitle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (itemId == R.id.menu_item_play_local) {
            if (playType != 1) {
                switchPlayType(1);
            }
            return true;
        }
        if (itemId == R.id.menu_item_play_cloud) {
            if (playType != 2) {
                switchPlayType(2);
            }
            return true;
        }
        if (itemId == R.id.item_menu_setting) {
            // An owned multi-channel device (a group, an NVR with channels, or type 30) opens the
            // pager settings with the whole item and the selected channel. Another owned device
            // passes only its physical id. A shared device opens the shared settings screen.
            Intent intent = new Intent(mContext, StandardActivity2.class);
            if (deviceItem.isOwned()) {
                if (deviceItem.isGroup()
                        || (deviceItem.isNvr() && !CommonUtils.isListEmpty(deviceItem.passive_device))
                        || deviceItem.type() == 30
                ) {
                    intent.putExtra("extra_fragment", DeviceSettingPagerFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_selected_channel", channelIndex);
                } else {
                    intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                    intent.putExtra("extra_physical_id", deviceItem.physical_id);
                }
            } else {
                intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
                intent.putExtra("device_item", deviceItem);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem localItem = menu.findItem(R.id.menu_item_play_local);
        MenuItem cloudItem = menu.findItem(R.id.menu_item_play_cloud);
        MenuItem settingItem = menu.findItem(R.id.item_menu_setting);
        if (playType == 3) {
            settingItem.setVisible(false);
            localItem.setVisible(canShowLocalPlay());
            cloudItem.setVisible(false);
        } else if (playType == 4) {
            settingItem.setVisible(false);
            localItem.setVisible(canShowLocalPlay());
            cloudItem.setVisible(false);
        } else if (playType == 0) {
            settingItem.setVisible(true);
            localItem.setVisible(false);
            cloudItem.setVisible(false);
        } else if (playType == 1) {
            settingItem.setVisible(false);
            localItem.setVisible(false);
            cloudItem.setVisible(canShowCloudPlay());
        } else if (playType == 2) {
            settingItem.setVisible(false);
            localItem.setVisible(canShowLocalPlay());
            cloudItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both cases check the READ_MEDIA_VIDEO rationale. A denial with no rationale to show
        // opens the dialog with permission false, which leads to the app details settings. An
        // empty result array is ignored.
        switch (requestCode) {
            case requestCodeVideo:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission Denied
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO)) {
                        // Permission Denied, and Don't ask again是点击
                        showPermissionDialog(false, requestCodeVideo);
                    }
                }
                break;
            case requestCodeImage:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission Denied
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO)) {
                        // Permission Denied, and Don't ask again是点击
                        showPermissionDialog(false, requestCodeImage);
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage info is refreshed each time the activity returns to the foreground.
        UploadManager2.getInstance().refreshStorageInfo();
    }

    /**
     * The message depends on the request code. The positive button either requests the permission
     * again (permission true) or opens system app-details settings for the package named in the
     * URI. The negative button only logs.
     */
    public void showPermissionDialog(boolean permission, int requestCode) {
        DialogUtils.showAlertDialogDefault(this,
                requestCode == requestCodeVideo ? "Allow Example Cam to store videos on this device?" : "Allow Example Cam to store images on this device?",
                "Don't allow", "Allow",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Logger.logDebugTagged("aaa", "同意   " + permission);
                            if (permission) {
                                requestVideoPermission();
                            } else {
                                Uri packageURI = Uri.parse("package:com.smartz");
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                startActivity(intent);
                            }
                        } else {
                            Logger.logDebugTagged("aaa", "拒绝   " + permission);
                        }
                    }
                });
    }

    /**
     * playType is stored first, so the title and menu built afterwards reflect the new mode even
     * when the fragment arrives later or never.
     */
    public void switchPlayType(int playType) {
        Logger.logDebugMessage("playType = " + playType + " -- mCurrentSelectedIndex = " + channelIndex);
        this.playType = playType;

        if (playType == 3 || playType == 4) {
            playerFragment = (PlayerFragment) getFragment();
        }
        // For type 36, SD-card playback waits for the device: PlaybackLocalFragment is shown only
        // when statusCode is 1, and the early return skips the shared channel and show steps.
        if (deviceItem.type() == 36 && playType == 1) {
            // local playback is opened only once the device reports it is reachable
            ScheduleManager.getInstance().waitForLowPowerMode(deviceItem.physical_id, new ScheduleManager.ConnectCallback() {
                @Override
                public void onConnectResult(int statusCode) {
                    if (statusCode == 1) {
                        showFragment(PlaybackLocalFragment.newInstance(deviceItem));
                        updateTitle();
                    }
                }
            });
            return;
        }
        //本地回放
        if (playType == 1) {
            playerFragment = LocalPlaybackFragment.newInstance(deviceItem);
            playerFragment.getArguments().putInt("play_type", 1);
        } else if (playType == 2) {
            //云-家庭录像
            Logger.logErrorTagged("eeee", "切换到     --------------      3");
            // With the cloud-status check enabled, statuses 0, 2, 6 and 7 show the cloud-service
            // screen, and any other cached status shows cloud playback. Example: an NVR on channel
            // 2 whose channel device is cached with status 6 gets the service screen for that
            // channel device. With no cache entry, playback is built for tempDevice. The return
            // skips the shared tail, so dev_channel is set here only for an NVR with a cached
            // record.
            if (BrandConfig.isCloudStatusCheckEnabled()) {
                DeviceItem tempDevice = deviceItem;
                // For an NVR the cloud record is looked up for the device behind the current
                // channel, or for the NVR itself while that device is not cached.
                if (deviceItem.isNvr()) {
                    for (AccessItem tempItem : deviceItem.passive_device) {
                        if (tempItem.channel_id == channelIndex) {
                            DeviceItem channelDevice = DeviceManager.getInstance().getDevice(tempItem.physical_id);
                            if (channelDevice != null) tempDevice = channelDevice;
                            break;
                        }
                    }
                }
                CloudDeviceItem cloudDeviceItem = CloudDeviceCache.getInstance().findDevice(tempDevice.physical_id);
                if (cloudDeviceItem != null) {
                    Log.e("aaa", "A001  " + cloudDeviceItem.status);
                    int status = cloudDeviceItem.status;
                    if (status == 0 || status == 2 || status == 6 || status == 7) {
                        Logger.logDebugTagged("aaa", "========  无云服务");
                        contentFragment2 = MileVexOpenFragment.newInstance(tempDevice);
                        showFragment(contentFragment2);
                    } else {
                        Logger.logDebugTagged("aaa", "========  有云服务");
                        playerFragment = CloudPlaybackFragment2.newInstance(deviceItem);
                        if (deviceItem.isNvr()) {
                            playerFragment.getArguments().putInt("dev_channel", channelIndex);
                        }
                        playerFragment.getArguments().putInt("play_type", 2);
                        playerFragment.getArguments().putInt("extra_jump_from_main", jumpFromMain);
                        playerFragment.getArguments().putInt("cloud_play_type", this.getIntent().getIntExtra("cloud_play_type", 0));

                        if (getIntent() != null && getIntent().hasExtra("start_time")) {
                            playerFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
                        }
                        showFragment(playerFragment);
                    }
                } else {
                    Log.e("aaa", "--------------  null");
                    playerFragment = CloudPlaybackFragment2.newInstance(tempDevice);
                    playerFragment.getArguments().putInt("play_type", 2);
                    playerFragment.getArguments().putInt("extra_jump_from_main", jumpFromMain);
                    playerFragment.getArguments().putInt("cloud_play_type", this.getIntent().getIntExtra("cloud_play_type", 0));

                    if (getIntent() != null && getIntent().hasExtra("start_time")) {
                        playerFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
                    }
                    showFragment(playerFragment);
                }
                updateTitle();
                return;
            } else {
                playerFragment = CloudPlaybackFragment2.newInstance(deviceItem);
                playerFragment.getArguments().putInt("play_type", 2);
                playerFragment.getArguments().putInt("extra_jump_from_main", jumpFromMain);
                playerFragment.getArguments().putInt("cloud_play_type", this.getIntent().getIntExtra("cloud_play_type", 0));

                if (getIntent() != null && getIntent().hasExtra("start_time")) {
                    playerFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
                }
            }
        } else if (playType == 3) {
            contentFragment2 = MileVexOpenFragment.newInstance(deviceItem);
            Logger.logErrorTagged("eeee", "切换到     --------------      1");
            // Shows the type 3 screen at once, while the asynchronous status check may replace it
            // with type 4.
            checkCloudDeviceStatus(deviceItem);
        } else if (playType == 4) {
            contentFragment2 = ReopenCloudFragment.newInstance(deviceItem);
            Logger.logErrorTagged("eeee", "切换到     --------------      2");
        } else if (playType == 5) {
            // Alarm-clip playback uses the older cloud fragment, marked as play_type 2 and
            // carrying the alarm item read at startup.
            playerFragment = CloudPlaybackFragment.newInstance(deviceItem);
            playerFragment.getArguments().putInt("play_type", 2);
            playerFragment.getArguments().putSerializable("extra_play_alert_item", alarmItem);
            if (getIntent() != null && getIntent().hasExtra("start_time")) {
                playerFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
            }
        } else {
            //直播播放
            if (deviceItem.isNvr()) {
                // New-platform NVRs and groups are handed to CameraPlayLauncher with the current
                // channel, and this activity finishes rather than showing a fragment.
                if (deviceItem.isNewPlatformDevice()) {
                    CameraPlayLauncher.launch(this, deviceItem, channelIndex, 0, 0L);
                    finish();
                    return;
                }
            } else if (deviceItem.isGroup() && deviceItem.isNewPlatformDevice()) {
                CameraPlayLauncher.launch(this, deviceItem, channelIndex, 0, 0L);
                finish();
                return;
            }

            if (deviceItem.type() == 36) {
                playerFragment = CameraPlayFragment.newInstance(deviceItem);
            } else if (deviceItem.type() == 37) {
                playerFragment = LiveCruiseFragment.newInstance(deviceItem);
            } else {
                playerFragment = LivePlayFragment.newInstance(deviceItem);
                playerFragment.getArguments().putInt("play_type", 0);
                playerFragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
            }
        }

        // Every player fragment gets the current channel as dev_channel; types 3 and 4 show their
        // content fragment instead.
        if (playType != 3 && playType != 4) {
            playerFragment.getArguments().putInt("dev_channel", channelIndex);
            showFragment(playerFragment);
        } else {
            showFragment(contentFragment2);
        }

        updateTitle();
    }

    /**
     * Swaps the arrow on the custom title between up and down, setting bounds explicitly for the
     * same reason as in setTitleWithSelector.
     */
    public void setTitleArrowUp(boolean isUp) {
        TextView titleView = mToolbar.findViewById(R.id.common_toolbar_title);

        Drawable drawable;
        if (isUp) {
            drawable = getResources().getDrawable(R.drawable.icon_angle_up);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_angle_down);
        }

        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//指定Drawable的大小
        titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
        titleView.setCompoundDrawables(null, null, drawable, null);
    }
}
