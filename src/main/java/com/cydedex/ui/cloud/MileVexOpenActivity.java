/*
 * Shows playback for the one device passed in the "device_item" extra, starting with
 * MileVexOpenFragment and swapping fragments through switchPlayType. At startup an asynchronous
 * cloud device lookup may replace that first fragment with ReopenCloudFragment. The options menu
 * toggles between local playback (mode 1) and MileVexOpenFragment (mode 2). playMode is the state
 * that onOptionsItemSelected writes and onPrepareOptionsMenu reads after each
 * invalidateOptionsMenu call.
 */
package com.cydedex.ui.cloud;

import milevex.MileVexOpenFragment;
import milevex.ReopenCloudFragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.cydedex.AppResources;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;

import java.util.List;

import app.playback.LocalPlaybackFragment;

import app.api.CloudApi;

public class MileVexOpenActivity extends CameraPlayActivity {
    private Fragment currentFragment;
    private DeviceItem device;
    /**
     * Starts at 2 to match the MileVexOpenFragment shown first in initViewsAndEvents.
     */
    protected int playMode = 2;

    /**
     * Starts an asynchronous lookup and returns whatever CloudApi.getCloudDevices returns. Only
     * the first list entry is checked, and a status of 2 or 7 switches to mode 3. The callback may
     * arrive after the first fragment is already showing, and the switch then replaces it.
     */
    private boolean checkCloudDeviceStatus(DeviceItem deviceItem) {
        return CloudApi.getCloudDevices(deviceItem.physical_id, new CloudApi.DeviceListCallback() {
            @Override
            public void onDeviceList(int code, List<CloudDeviceItem> list, String message) {
                if (list != null && list.size() > 0) {
                    int status = list.get(0).status;
                    if (status == 2 || status == 7) {
                        // The switch is posted with runOnUiThread because fragment transactions
                        // belong on the main thread.
                        MileVexOpenActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MileVexOpenActivity.this.switchPlayType(3);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * this.device must be non-null, since it is dereferenced before the null check. For a
     * non-group device the argument is replaced by this.device. Types 3 and 8 give false, and
     * types 1 and 2 give true. Any other type, for example 5, defers to isExtendValid(17, false).
     */
    private boolean isCloudAvailable(DeviceItem deviceItem) {
        if (!device.isGroup()) {
            deviceItem = device;
            if (deviceItem.type() == 3 || device.type() == 8) {
                return false;
            }
        }
        if (deviceItem != null) {
            int type = deviceItem.type();
            if (type != 1 && type != 2) {
                return deviceItem.isExtendValid(17, false);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        this.device = (DeviceItem) getSerializeFromExtra("device_item");
        checkCloudDeviceStatus(this.device);
        this.currentFragment = MileVexOpenFragment.newInstance(this.device);
        showFragment(this.currentFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_cloud_not_available);
        setTitle(AppResources.string.txt_play_cloud);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == AppResources.id.menu_item_play_local) {
            if (this.playMode != 1) {
                switchPlayType(1);
                this.playMode = 1;
                setTitle(AppResources.string.txt_play_sdcard);
                invalidateOptionsMenu();
            }
            return true;
        }
        if (itemId == AppResources.id.menu_item_play_cloud) {
            if (this.playMode != 2) {
                switchPlayType(2);
                this.playMode = 2;
                setTitle(AppResources.string.txt_play_cloud);
                invalidateOptionsMenu();
            }
            return true;
        }
        // Any other item sets the SD-card title and refreshes the menu before the superclass
        // handles it.
        int i = this.playMode;
        setTitle(AppResources.string.txt_play_sdcard);
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem localItem = menu.findItem(AppResources.id.menu_item_play_local);
        MenuItem cloudItem = menu.findItem(AppResources.id.menu_item_play_cloud);
        MenuItem settingItem = menu.findItem(AppResources.id.item_menu_setting);
        // When cloud is unavailable, both switch items are hidden. Otherwise only the item leading
        // to the other mode shows: the cloud item in mode 1 and the local item in mode 2. The
        // settings item is hidden in every case.
        if (isCloudAvailable(this.device)) {
            int i = this.playMode;
            if (i == 1) {
                localItem.setVisible(false);
                cloudItem.setVisible(true);
            } else if (i == 2) {
                localItem.setVisible(true);
                cloudItem.setVisible(false);
            }
        } else {
            localItem.setVisible(false);
            cloudItem.setVisible(false);
        }
        settingItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a new fragment on each call and shows it: 1 gives local playback, 2 gives
     * MileVexOpenFragment and 3 gives ReopenCloudFragment. Any other value re-shows the current
     * fragment. playMode is left for the caller to update.
     */
    @Override
    public void switchPlayType(int i) {
        if (i == 1) {
            this.currentFragment = LocalPlaybackFragment.newInstance(this.device);
            // Relies on newInstance having attached an arguments Bundle, because getArguments
            // returns null otherwise.
            this.currentFragment.getArguments().putInt("play_type", 1);
        } else if (i == 2) {
            this.currentFragment = MileVexOpenFragment.newInstance(this.device);
        } else if (i == 3) {
            this.currentFragment = ReopenCloudFragment.newInstance(this.device);
        }
        showFragment(this.currentFragment);
    }
}
