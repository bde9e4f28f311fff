/*
 * Shows live video for one device across its channels: a pager with one play page per channel, and
 * a toolbar title that opens a two-column channel grid. Moving through the pager or tapping a grid
 * cell updates the shared currentChannel, and for groups also currentDevice, then rebuilds the
 * title from that state. The title is worked out differently for groups, NVRs with sub-devices,
 * type 30 devices and plain devices. Setup runs in initViewsAndEvents in a fixed order: device
 * listener, starting channel from the intent, title, pager, then grid. Events and the
 * device-change listener keep deviceItem and its members current while the screen is open.
 */
package com.cydedex.ui.media.multichannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingPagerFragment;

import java.util.ArrayList;
import java.util.List;

import account.DeviceManager;
import app.playback2.BaseDeviceActivity;
import app.navigation.EventMessage;
import app.group.GroupInfoFragment;
import app.multicamera.LiveSingleFragment;
import app.playback.CameraPlayFragment;
import app.ui.preview.MultiCameraAdapter;
import app.devset.SharedDeviceSettingFragment;
import app.util2.AppUtils;
import app.util2.CommonUtils;

/**
 * 预览页面
 */
public class SingleCameraPlayActivity extends BaseDeviceActivity {
    private LazyViewPager viewPager;
    private PlayPagerAdapter pagerAdapter;
    private VisibilityListenerFrameLayout gridContainer;
    private RecyclerView channelList;
    private MultiCameraAdapter channelAdapter;
    private TextView titleText;
    private DeviceManager deviceManager;
    /**
     * Number of pager pages; it stays 0 until initViewPager reads deviceItem.channelCount(), and
     * the adapter's getCount returns it.
     */
    private int channelCount = 0;
    /**
     * Group member shown on the current page, or null when deviceItem is not a group or the index
     * has no member.
     */
    private DeviceItem currentDevice;
    /**
     * Zero-based index of the selected channel, shared by the pager, the grid, the title and the
     * result returned on back.
     */
    private int currentChannel = 0;

    /**
     * Swaps in the fresh DeviceItem when the changed id matches the current group member. The
     * title is not redrawn here.
     */
    private DeviceManager.DeviceChangeListener deviceListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(String physicalId, int type, DeviceItem item) {
            // The id match ignores case, and the id must be non-empty and a current member must
            // exist before the swap happens.
            if (deviceItem.isGroup() && !TextUtils.isEmpty(physicalId) && currentDevice != null && physicalId.equalsIgnoreCase(currentDevice.physical_id)) {
                currentDevice = item;
            }
        }
    };

    /**
     * Builds the channel grid, which starts hidden. A tap jumps the pager to the chosen channel
     * and closes the grid.
     */
    private void initChannelList() {
        setTitle("");
        gridContainer = findViewById(AppResources.id.fl_scroll_grid_view_multi_row);
        gridContainer.setVisibility(View.GONE);
        channelList = findViewById(AppResources.id.scroll_grid_view_multi_row);
        channelAdapter = new MultiCameraAdapter(this, deviceItem);
        channelAdapter.setItemClickListener(new MultiCameraAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Logger.logDebugMessage("onSelected channel=" + position);
                // Tapping the channel already shown skips the page jump and the title refresh, but
                // the grid still closes.
                if (currentChannel != position) {
                    currentChannel = position;
                    viewPager.setCurrentItem(currentChannel, false);
                    refreshTitle();
                }
                gridContainer.setVisibility(View.GONE);
            }
        });
        channelList.setAdapter(channelAdapter);
        // Two cells per row, so for example eight channels fill four rows.
        channelList.setLayoutManager(new GridLayoutManager(this, 2));
        channelList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        gridContainer.setVisibility(View.GONE);
        refreshTitle();
    }

    /**
     * Sets the toolbar text by device kind. For NVRs the text is filled in inside an asynchronous
     * device query, so it can arrive after this method returns.
     */
    private void refreshTitle() {
        // A one-element array, so the anonymous query callback can write the chosen name into a
        // local that must stay effectively final.
        final String[] names = {""};
        if (deviceItem.isGroup()) {
            if (currentDevice != null) {
                names[0] = currentDevice.device_name;
            } else {
                names[0] = deviceItem.device_name;
            }
            setToolbarTitle(names[0], true);
        } else if (deviceItem.isNvr()) {
            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }
            if (deviceManager != null) {
                List<String> idList = null;
                // Collects the physical ids of the NVR's sub-devices. idList stays null when there
                // are none, which leads to the plain channel label below.
                for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                    final AccessItem access = deviceItem.passive_device.get(i);
                    if (idList == null) {
                        idList = new ArrayList<String>();
                    }
                    idList.add(access.physical_id);
                }
                if (deviceManager != null && idList != null) {
                    // The callback matches each sub-device bound to currentChannel to the returned
                    // record with the same physical id. Only the inner loop breaks, so if several
                    // bindings share the channel, the last match wins.
                    deviceManager.queryDevicesByIds(idList, new DeviceManager.DeviceListCallback() {
                        @Override
                        public void onResult(List records) {
                        final List<DeviceItem> devices = records;
                            // Use the name of the sub-device bound to the current channel
                            for (final AccessItem access : deviceItem.passive_device) {
                                // channel_id is compared directly with the zero-based pager index.
                                if (access.channel_id == currentChannel) {
                                    for (int i = 0; devices != null && i < devices.size(); i++) {
                                        DeviceItem device = devices.get(i);
                                        if (device != null && device.physical_id.equals(access.physical_id)) {
                                            names[0] = device.device_name;
                                            break;
                                        }
                                    }
                                }
                            }
                            // If no record matched, names[0] is still empty, and getChannelLabel
                            // receives an empty name.
                            setToolbarTitle(getChannelLabel(names[0], currentChannel), true);
                        }
                    });
                } else {
                    // An NVR with no sub-devices gets the channel label with an empty name.
                    setToolbarTitle(getChannelLabel(names[0], currentChannel), true);
                }
            }
        } else if (deviceItem.type() == 30) {
            // Type 30 devices get only a channel label, and the dropdown flag is set only when
            // they have more than one channel.
            names[0] = getChannelLabel(names[0], currentChannel);
            setToolbarTitle(names[0], deviceItem.channelCount() > 1);
        } else {
            // Any other device shows its own name, with the dropdown flag set to false.
            names[0] = deviceItem.device_name;
            setToolbarTitle(names[0], false);
        }
    }

    /**
     * Builds the custom title view once, the first time titleText is still null, then only
     * replaces the text on later calls.
     */
    private void setToolbarTitle(String title, boolean hasDropDown) {
        if (titleText == null) {
            setTitle("");
            View titleView = mToolbar.findViewById(AppResources.id.common_toolbar_custom_container);
            titleView.setVisibility(View.VISIBLE);
            // Clicking the title opens or closes the channel grid.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChannelGrid();
                }
            });
            titleText = titleView.findViewById(AppResources.id.common_toolbar_title);

            Drawable downArrow = getResources().getDrawable(AppResources.drawable.icon_angle_down);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so the arrow is
            // sized to its minimum width and height.
            downArrow.setBounds(0, 0, downArrow.getMinimumWidth(), downArrow.getMinimumHeight());
            titleText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(AppResources.dimen.x4));
            titleText.setCompoundDrawables(null, null, downArrow, null);

            titleText.setText(title);
            TextView sub = titleView.findViewById(AppResources.id.common_toolbar_sub_title);
            // The subtitle is set only while the view is first built and is never changed
            // afterwards.
            sub.setText(AppResources.string.txt_play_live);
        }
        titleText.setText(title);
    }

    /**
     * Must run after currentChannel is read from the intent, because the last line opens that
     * page.
     */
    private void initViewPager() {
        channelCount = deviceItem.channelCount();
        viewPager = findViewById(AppResources.id.vp_player);
        pagerAdapter = new PlayPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Each page change sets the channel, looks up the group member for it (null for
        // non-groups) and redraws the title.
        viewPager.setOnPageChangeListener(new LazyViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentChannel = position;
                currentDevice = getCurrentDevice();
                refreshTitle();
            }
        });
        viewPager.setCurrentItem(currentChannel);
    }

    /**
     * Reads the starting channel before refreshTitle and initViewPager, so both use it.
     * refreshTitle runs before the grid exists, which is why toggleChannelGrid checks for null.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_single_camera_play);

        deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.addChangeListener(deviceListener);
        }
        Intent intent = getIntent();
        // With no device_channel extra, the channel stays 0.
        if (intent != null && intent.hasExtra("device_channel")) {
            currentChannel = intent.getIntExtra("device_channel", 0);
        }
        if (deviceItem.isGroup()) {
            currentDevice = getCurrentDevice();
        }
        refreshTitle();
        setFullScreen(AppUtils.isLandscape());
        initViewPager();
        initChannelList();
    }

    /**
     * Returns the group member at currentChannel. For example, with three members and channel 3,
     * the size check fails and the result is null.
     */
    public DeviceItem getCurrentDevice() {
        if (deviceItem.isGroup()) {
            if (deviceItem.devices != null && deviceItem.devices.size() > currentChannel) {
                return deviceItem.devices.get(currentChannel);
            }
        }
        return null;
    }

    /**
     * Back first closes an open grid. Otherwise it returns result code 3 with the current channel
     * index, then finishes.
     */
    @Override
    public void onBackPressed() {
        if (gridContainer.getVisibility() == View.VISIBLE) {
            gridContainer.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("extra_result_index", currentChannel);
            setResult(3, intent);
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Landscape passes false to setFullScreen and portrait passes true. Other orientation values
     * change nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setFullScreen(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setFullScreen(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removes the listener before teardown so the manager no longer calls into this activity.
     */
    @Override
    protected void onDestroy() {
        if (deviceManager != null) {
            deviceManager.removeChangeListener(deviceListener);
        }
        super.onDestroy();
    }

    /**
     * Handles event codes 8, 332 and 333. Other codes are ignored.
     */
    @Override
    protected void onEventComming(EventMessage param) {
        switch (param.what) {
            // Code 8 carries a DeviceItem. It replaces deviceItem when the physical id matches, or
            // replaces the matching group member otherwise. Only the first matching member is
            // replaced.
            case 8:
                if (param.obj != null) {
                    DeviceItem item = (DeviceItem) param.obj;
                    if (deviceItem.physical_id.equals(item.physical_id)) {
                        deviceItem = (DeviceItem) param.obj;
                    } else if (deviceItem.isGroup()) {
                        for (int i = 0; i < deviceItem.devices.size(); i++) {
                            if (deviceItem.devices.get(i).physical_id.equals(item.physical_id)) {
                                deviceItem.devices.set(i, item);
                                break;
                            }
                        }
                    } else {
                        CommonUtils.isListEmpty(deviceItem.passive_device);
                    }
                    // Redraws the title and rebuilds the options menu, so both reflect the updated
                    // item.
                    refreshTitle();
                    supportInvalidateOptionsMenu();
                }
                break;
            case 332:
                finish();
                break;
            // Code 333 copies the group name into both name fields and takes the new member list,
            // then reloads the member devices.
            case 333: {
                DeviceItem item = (DeviceItem) param.obj;
                deviceItem.device_name = deviceItem.gname = item.gname;
                deviceItem.members = item.members;

                DeviceManager.getInstance().queryDevicesByIds(item.members, new DeviceManager.DeviceListCallback() {
                    @Override
                    public void onResult(List records) {
                        final List<DeviceItem> devices = records;
                        deviceItem.fillDevices(devices);
                        // The adapter is updated through runOnUiThread, because the query result
                        // may be delivered on another thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                channelAdapter.setDevice(deviceItem);
                                channelAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Home acts like back. The settings item opens StandardActivity2 with a fragment chosen by
     * ownership and device kind.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == AppResources.id.item_menu_setting) {
            Intent intent = new Intent(mContext, StandardActivity2.class);
            if (deviceItem.isOwned()) {
                // Owned groups and owned NVRs receive the whole item. The NVR case also passes the
                // current channel, so settings open on that channel.
                if (deviceItem.isGroup()) {
                    intent.putExtra("extra_fragment", GroupInfoFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_is_from_device_manager_fragment", false);
                } else if (deviceItem.isNvr() && !CommonUtils.isListEmpty(deviceItem.passive_device)) {
                    intent.putExtra("extra_fragment", DeviceSettingPagerFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_selected_channel", currentChannel);
                } else {
                    // Other owned devices are passed only by physical id.
                    intent.putExtra("extra_fragment", com.cydedex.ui.devset.DeviceSettingFragment.class);
                    intent.putExtra("extra_physical_id", deviceItem.physical_id);
                }
            } else {
                // Devices the user does not own always open the shared-device settings screen.
                intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
                intent.putExtra("device_item", deviceItem);
            }
            // The flag is required when starting the activity from mContext, which may not be an
            // activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Flips the grid between VISIBLE and GONE. An INVISIBLE grid counts as hidden and becomes
     * VISIBLE.
     */
    public void toggleChannelGrid() {
        if (gridContainer != null) {
            gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            gridContainer.getVisibility();
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * One page per channel, with the count fixed at channelCount.
     */
    private class PlayPagerAdapter extends LazyBaseViewPagerAdapter {

        public PlayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return channelCount;
        }

        /**
         * A low-power device at index i gets its own playback page built from that item. Any other
         * index, including a null device, gets a live page built from the whole deviceItem and the
         * index.
         */
        @Override
        public Fragment getItem(int i) {
            DeviceItem item = deviceItem.getDevice(i);
            if (item != null && item.isLowpowerDevice()) {
                return CameraPlayFragment.newInstance(item);
            } else {
                return LiveSingleFragment.newInstance(deviceItem, i);
            }
        }
    }
}
