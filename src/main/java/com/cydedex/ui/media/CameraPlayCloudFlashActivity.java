/*
 * Shows a flashback player fragment for the device supplied by the base activity, gating it on the
 * old-platform server connection when the device needs one. New-platform devices, or an engine
 * that is already connected, get the player at once. Otherwise a non-cancelable loading dialog
 * stays up while auto-login runs, and the player appears either when ServerObserver reports a
 * successful connection or when the handler's polling finds the engine instance. The device item
 * is kept current by the DeviceManager listener and the event-bus handler, while selectedChannel
 * and currentDevice track the chosen channel of a grouped device. Each time the player is shown,
 * the oldest file in the flashback folder may be removed.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformLoginManager;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.support.util.Logger;

import java.io.File;

import app.playback.FlashBackFragment;
import app.playback.FlashbackPlayFragment;
import app.playback2.BaseDeviceActivity;
import app.playback2.PlayerFragment;
import app.http.ErrorCodes;
import app.prefs.DecodePrefs;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.StorageUtils;
import account.DeviceManager;
import app.navigation.EventMessage;

public class CameraPlayCloudFlashActivity extends BaseDeviceActivity {
    /**
     * Created only when the activity must wait for the old-platform connection; onDestroy relies
     * on its null check to decide whether to unregister it.
     */
    private ServerObserver serverObserver;
    /**
     * Channel index of a grouped device, read from the "device_channel" extra; defaults to 0 and
     * is passed to the player as "dev_channel".
     */
    protected int selectedChannel = 0;
    private Dialog loadingDialog;
    private PlayerFragment playFragment;
    private DeviceManager deviceManager;
    /**
     * The selected channel's own item within a group device; stays null for non-group devices or
     * an out-of-range channel, which makes deviceListener ignore every change.
     */
    private DeviceItem currentDevice;
    private DeviceManager.DeviceChangeListener deviceListener = new DeviceManager.DeviceChangeListener() {

        @Override
        public void onDeviceChanged(String deviceId, int what, DeviceItem newItem) {

            // Acts only for a group device whose selected channel's physical id matches, ignoring
            // case; the new item replaces that channel in the group and becomes currentDevice.
            // Changes for any other device are dropped.
            if (deviceItem.isGroup() && !TextUtils.isEmpty(deviceId) && currentDevice != null && deviceId.equalsIgnoreCase(currentDevice.physical_id)) {
                deviceItem.setDevice(selectedChannel, newItem);
                currentDevice = newItem;
            }

        }
    };
    /**
     * Message 1 polls once a second until the old-platform engine exists. It then dismisses the
     * loading dialog and shows the player, unless getSupportFragmentManager().isStateSaved() returns true.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (OldPlatformServerEngine.getInstance() == null) {
                    handler.sendEmptyMessageDelayed(1, 1 * 1000);
                    return;
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (!getSupportFragmentManager().isStateSaved())
                        showPlayFragment();
                }
            }
        }
    };

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        // Type codes 6, 3 and 8 get the alternate container layout and gradient toolbar unless
        // their respective wide-screen flag is set; every other device, and the wide-screen ones,
        // use the standard container.
        if ((deviceItem.type() == 6 && !deviceItem.isWideScreen()) || ((deviceItem.type() == 3 || deviceItem.type() == 8) && !deviceItem.isDoorbellWideScreen())) {
            setContentView(AppResources.layout.activity_container_dbell_10);
            mToolbar.setBackgroundResource(AppResources.drawable.gradient);
        } else {
            setContentView(AppResources.layout.activity_container);
        }
        deviceManager = DeviceManager.getInstance();
        // Registered here and removed in onDestroy, so group-channel updates arrive for the
        // activity's whole life.
        if (deviceManager != null)
            deviceManager.addChangeListener(deviceListener);

        Intent intentSelectedChannel = getIntent();
        if (intentSelectedChannel != null && intentSelectedChannel.hasExtra("device_channel")) {
            selectedChannel = intentSelectedChannel.getIntExtra("device_channel", 0);
        }
        // The size check keeps get() in range; a channel index past the end leaves currentDevice
        // null.
        if (deviceItem.isGroup() && deviceItem.devices != null && deviceItem.devices.size() > selectedChannel) {
            currentDevice = deviceItem.devices.get(selectedChannel);
        }

        updateTitle();
        setFullScreen(AppUtils.isLandscape());
        if (deviceItem == null || deviceItem.isNewPlatformDevice()) {
            showPlayFragment();
        } else {
            // Waits when the engine is missing or not yet connected; an already connected engine
            // shows the player straight away.
            if (OldPlatformServerEngine.getInstance() == null || (!OldPlatformServerEngine.getInstance().isConnected())) {
                loadingDialog = DialogUtils.showLoadingDialogCancelable(this, false);
                loadingDialog.setCancelable(false);
                serverObserver = new ServerObserver();
                // The observer can only be attached to an engine that already exists; when it does
                // not, only the handler's polling path can show the player.
                if (OldPlatformServerEngine.getInstance() != null)
                    OldPlatformServerEngine.getInstance().addObserver(serverObserver);
                // autoLogin returning false ends the activity at once. When it returns true, the
                // callback decides: success schedules the first poll one second later, failure
                // only dismisses the dialog and leaves the activity open without a player.
                boolean isLogin = OldPlatformLoginManager.autoLogin(new OldPlatformLoginManager.ResultCallback() {
                    @Override
                    public void onResult(int error) {
                        if (ErrorCodes.isSuccess(error)) {
                            handler.sendEmptyMessageDelayed(1, 1 * 1000);
                        } else if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
                if (!isLogin) {
                    finish();
                    return;
                }
            } else {
                showPlayFragment();
            }
        }
    }

    @Override
    protected void onEventComming(EventMessage event) {
        // EventBus事件的响应
        switch (event.what) {
            // Event 8 carries an edited DeviceItem in obj. A match on the top-level physical id
            // (case-sensitive here, unlike deviceListener) replaces deviceItem; otherwise the
            // first matching channel of a group is replaced, or, for a matching passive device
            // when the host type is 30, only real_name is copied from the edited name. The title
            // and options menu are refreshed even when nothing matched.
            case 8: {
                if (event.obj != null) {
                    DeviceItem tmpItem = (DeviceItem) event.obj;
                    if (deviceItem.physical_id.equals(tmpItem.physical_id)) {
                        // 编辑的设备与当前设备一致
                        deviceItem = (DeviceItem) event.obj;
                    } else if (deviceItem.isGroup()) {// 多通道设备，更改设备集合中的对应通道
                        for (int i = 0; i < deviceItem.devices.size(); i++) {
                            if (deviceItem.devices.get(i).physical_id.equals(tmpItem.physical_id)) {
                                deviceItem.devices.set(i, tmpItem);
                                break;
                            }
                        }
                    } else if (!CommonUtils.isListEmpty(deviceItem.passive_device)) {
                        for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                            if (deviceItem.passive_device.get(i).physical_id.equals(tmpItem.physical_id)) {
                                if (deviceItem.type() == 30) {
                                    deviceItem.real_name = tmpItem.device_name;
                                }
                                break;
                            }
                        }
                    }
                    updateTitle();
                    supportInvalidateOptionsMenu();
                }
                break;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button takes the same path as the back key and reports the event
        // consumed; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // checks the orientation of the screen
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:

                setFullScreen(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:

                setFullScreen(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape the activity finishes directly instead of taking the default back handling.
        if (!AppUtils.isLandscape()) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    public void showPlayFragment() {
        Logger.logDebugMessage(" -- mCurrentSelectedIndex = " + selectedChannel);
        playFragment = (PlayerFragment) getFragment();

        // A stored decode preference of exactly 1 selects FlashBackFragment; any other value,
        // including the default 0, selects FlashbackPlayFragment.
        boolean isUseNewCloudPlay = DecodePrefs.getDecodeInt("key_use_private_cloud_play", 0) == 1;
        Logger.logDebugMessage(" -- isUseNewCloudPlay = " + isUseNewCloudPlay);
        if (isUseNewCloudPlay) {
            playFragment = FlashBackFragment.newInstance(deviceItem);
        } else {
            playFragment = FlashbackPlayFragment.newInstance(deviceItem);
        }
        Intent startIntent = getIntent();
        // Start and end times are copied into the fragment arguments only when the launching
        // intent carries them, so the 0 defaults are never written. These calls need newInstance
        // to have set an arguments bundle.
        if (startIntent != null) {
            if (startIntent.hasExtra("start_time"))
                playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
            if (startIntent.hasExtra("end_time"))
                playFragment.getArguments().putLong("end_time", getIntent().getLongExtra("end_time", 0));
        }
        playFragment.getArguments().putInt("dev_channel", selectedChannel);
        showFragment(playFragment);
        updateTitle();
        // Runs on every display of the player, so each display removes at most one file.
        importOldestFlash();
    }

    // Deletes the oldest file in the flashback folder once it holds at least three entries
    private void importOldestFlash() {
        String folder = StorageUtils.getDirPath("/evdavel/flashback/");
        File folderFile = new File(folder);
        long finalTime = 0;
        String finalPath = "";
        if (folderFile.exists()) {
            File[] files = folderFile.listFiles();
            // Directory entries count toward the three-entry threshold but are never picked for
            // deletion.
            if (files != null && files.length >= 3) {

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        long mLastModified = files[i].lastModified();
                        String filePath = files[i].getPath();
                        // A finalTime of 0 means nothing has been picked yet; the strict
                        // comparison keeps the first file seen on ties. Example: files modified at
                        // 50, 20 and 30 leave finalPath on the one at 20.
                        if (finalTime == 0) {
                            finalTime = mLastModified;
                            finalPath = filePath;
                        } else if (mLastModified < finalTime) {
                            finalTime = mLastModified;
                            finalPath = filePath;
                        }
                    }
                }

                // finalPath stays empty when the folder held no regular files, so nothing is
                // deleted.
                if (!TextUtils.isEmpty(finalPath))
                    StorageUtils.deleteFile(finalPath);
            }
        }
    }

    private void updateTitle() {

        // The title is the same fixed string for every device and channel, even though this is
        // called again after device edits.
        setTitle(AppResources.string.txt_flash_back);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the manager and the engine from calling into a destroyed activity.
        if (null != deviceManager)
            deviceManager.removeChangeListener(deviceListener);
        // Set only on the path that waited for the connection.
        if (null != serverObserver)
            OldPlatformServerEngine.getInstance().removeObserver(serverObserver);
    }

    /**
     * Reacts to three connection events. Success dismisses the dialog and shows the player;
     * failure dismisses it, shows a toast and finishes; a broken connection shows the toast and
     * finishes without dismissing the dialog. Other events are ignored.
     */
    protected class ServerObserver implements GlobalObserver.OnServerObserver {
        @Override
        public void onEvent(ZEventCode event, String errorMesg) {
            if (event == ZEventCode.Z_CONN_ACC_SRV_OK) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                showPlayFragment();
            } else if (event == ZEventCode.Z_CONN_ACC_SRV_FAILED) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                AppUtils.showShortToastRes(AppResources.string.txt_connect_failed);
                finish();
            } else if (event == ZEventCode.Z_CONN_ACC_SRV_BROKEN) {
                AppUtils.showShortToastRes(AppResources.string.txt_connect_failed);
                finish();
            }
        }
    }
}
