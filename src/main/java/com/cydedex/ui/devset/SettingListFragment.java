/*
 * Lists the channels of a device's passive devices as a three-column grid and, depending on a type
 * passed in the arguments, opens the matching per-channel setting screen when a cell is tapped.
 * onCreate reads the DeviceItem and the type, and onInitPage sets the title and starts
 * loadPassiveDevices, which collects the passive devices' physical IDs and hands them to
 * loadChannelItems. That method queries DeviceManager, builds a sorted, padded list of
 * DeviceChannel on a worker thread and posts it to handler, which replaces itemList and refreshes
 * GridAdapter. Both the adapter and onItemClick index into itemList.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.DeviceManager;
import app.http.UrlConfig;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.UrlUtils;

public class SettingListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Holds DeviceChannel entries, including padding placeholders; handler replaces the whole list
     * rather than editing it in place.
     */
    protected List itemList = new ArrayList();
    protected DeviceItem deviceItem;
    protected GridView gridView;
    protected GridAdapter adapter;

    /**
     * Starts at -2 and becomes -1 if the arguments lack the type; neither value matches a case, so
     * the page gets no title and taps do nothing.
     */
    private int fragmentType = -2;

    /**
     * The no-argument Handler binds to the thread that builds the fragment, so handleMessage runs
     * there; message code 10001 must match the one the worker thread sends.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 10001) {
                itemList = (List) msg.obj;
                SettingListFragment.this.refreshGrid();
            }
        }
    };

    /**
     * Does nothing when DeviceManager has no instance or deviceIds is null, for example when the
     * device has no passive devices, so itemList stays as cleared by loadPassiveDevices.
     */
    private void loadChannelItems(final List deviceIds) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null && deviceIds != null) {
            deviceManager.queryDevicesByIdList(deviceIds, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(final List devices) {

                    // The query result is turned into grid items off the calling thread and
                    // reaches the UI only through handler.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            List itemList = new ArrayList();

                            for (int i = 0; devices != null && i < devices.size(); i++) {
                                DeviceItem deviceItem = (DeviceItem) devices.get(i);

                                if (deviceItem != null) {
                                    if (itemList == null) {
                                        itemList = new ArrayList();
                                    }

                                    // Pairs each returned device with the channel_id of the first
                                    // passive_device entry sharing its physical_id; devices with
                                    // no match are dropped.
                                    for (int j = 0; j < SettingListFragment.this.deviceItem.passive_device.size(); j++) {
                                        AccessItem accessItem = SettingListFragment.this.deviceItem.passive_device.get(j);

                                        if (deviceItem.physical_id.equals(accessItem.physical_id)) {
                                            itemList.add(new DeviceChannel(deviceItem, accessItem.channel_id));
                                            break;
                                        }
                                    }
                                }
                            }

                            // Sorts by channelIndex ascending through DeviceChannel.compareTo;
                            // sorting before padding keeps the placeholders at the end.
                            Collections.sort(itemList);

                            // An empty result posts no message, so itemList and the grid are left
                            // as they were.
                            if (!CommonUtils.isListEmpty(itemList)) {
                                // pad the last grid row of three with empty cells
                                int remain = 3 - itemList.size() % 3;
                                // remain is the number of cells needed to complete the last row.
                                // With 4 items it is 3 - 1 = 2, giving 6 cells in all; with 3
                                // items it is 3, which the loop condition treats as a row that is
                                // already full.
                                int j = 0;

                                while (remain != 3 && j < remain) {
                                    DeviceChannel placeholder = new DeviceChannel(null, 0);

                                    placeholder.placeholder = true;
                                    itemList.add(placeholder);
                                    ++j;
                                }

                                Message msg = Message.obtain();
                                msg.what = 10001;
                                msg.obj = itemList;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Clears the current items before the asynchronous load. ids stays null when passive_device is
     * null or empty, and loadChannelItems treats that as nothing to load.
     */
    protected void loadPassiveDevices() {
        itemList.clear();
        List ids = null;

        if (!CommonUtils.isListEmpty(deviceItem.passive_device)) {
            for (int i = 0; i < deviceItem.passive_device.size(); ++i) {
                AccessItem accessItem = deviceItem.passive_device.get(i);

                if (ids == null) {
                    ids = new ArrayList();
                }

                ids.add(accessItem.physical_id);
            }
        }

        loadChannelItems(ids);
    }

    protected void refreshGrid() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onInitPage(Bundle savedInstanceState) {
        // Only types 0 to 4 have a title; the same type later picks the screen opened in
        // onItemClick.
        switch (fragmentType) {
            case 0:
                setPageTitle(AppResources.string.txt_setting_item_night_vision);
                break;
            case 1:
                setPageTitle(AppResources.string.txt_setting_item_zone_detection);
                break;
            case 2:
                setPageTitle(AppResources.string.txt_setting_item_sound_detection);
                break;
            case 3:
                setPageTitle(AppResources.string.dev_setting_volume_upper);
                break;
            case 4:
                setPageTitle(AppResources.string.txt_setting_item_frame_rate);
                break;
        }

        // Loading is skipped when passive_device is null, leaving the grid empty.
        if (deviceItem.passive_device != null) {
            loadPassiveDevices();
        }

        // gridView must already be assigned by initPageAndData when this runs.
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        fragmentType = intFromArguments("extra_fragment_type", -1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes itemList directly, matching how GridAdapter counts and binds cells.
        DeviceChannel deviceChannel = (DeviceChannel) itemList.get(position);

        // Placeholder cells are invisible padding and ignore taps.
        if (deviceChannel != null && !deviceChannel.placeholder) {
            DeviceItem item = deviceChannel.deviceItem;

            // Each case checks one extend capability of the tapped channel's device before opening
            // its screen; an unsupported device gets a toast naming the setting instead.
            switch (fragmentType) {
                case 0:
                    if (item.isExtendValid(2, true)) {
                        // Devices whose type() is 36 and whose capacities include "56" get
                        // NightVisionFragment2; type 31 passes its hub's ID and type rather than
                        // its own.
                        if (item.type() == 36 && item.device_capacities.contains("56")) {
                            startFragment(NightVisionFragment2.newInstance(item.physical_id, item.device_type, item.channel_id));
                        } else {
                            if (item.type() == 31) {
                                startFragment(NightVisionFragment.newInstance(item.hub_id, item.hub_type, item.channel_id));
                            } else {
                                startFragment(NightVisionFragment.newInstance(item.physical_id, item.device_type, item.channel_id));
                            }
                        }
                    } else {
                        AppUtils.showShortToast(String.format(getResources()
                                .getString(AppResources.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(AppResources.string.txt_setting_item_night_vision)));
                    }
                    break;
                case 1:
                    if (item.isExtendValid(1, true)) {
                        ZoneDecPlayActivity.launch(getContext(), item);
                    } else {
                        AppUtils.showShortToast(String.format(getResources()
                                .getString(AppResources.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(AppResources.string.txt_setting_item_zone_detection)));
                    }
                    break;
                case 2:
                    // Sound detection needs both capability checks to pass, each with false as the
                    // second argument, unlike the other cases.
                    if (item.isExtendValid(2, false) && item.isExtendValid(
                        11, false)) {
                        startFragment(SoundDetectionFragment.newInstance(item.physical_id, item.device_type));
                    } else {
                        AppUtils.showShortToast(String.format(getResources()
                                .getString(AppResources.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(AppResources.string.txt_setting_item_sound_detection)));
                    }
                    break;
                case 3:
                    if (item.isExtendValid(7, true)) {
                        startFragment(DeviceVolumeFragment.newInstance(item));
                    } else {
                        AppUtils.showShortToast(String.format(getResources()
                                .getString(AppResources.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(AppResources.string.dev_setting_volume_upper)));
                    }
                    break;
                case 4:
                    if (item.isExtendValid(14, true)) {
                        startFragment(FrameRateSettingFragment.newInstance(item));
                    } else {
                        AppUtils.showShortToast(String.format(getResources()
                                .getString(AppResources.string.tip_this_device_dose_not_support_settings),
                            getResources().getString(AppResources.string.txt_setting_item_frame_rate)));
                    }
                    break;
            }
        }
    }

    @Override
    protected void initPageAndData() {
        // The adapter reads itemList on every call, so it keeps no data of its own and starts
        // empty because itemList does.
        adapter = new GridAdapter();
        gridView = findViewById(AppResources.id.item_conatiner);
        gridView.setAdapter(adapter);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_nvr_pipe_select_device, null);
    }

    class GridAdapter extends BaseAdapter {

        /**
         * Placeholders are made INVISIBLE rather than GONE, so their cell still takes space and
         * the row of three keeps its layout. A real cell shows channelIndex plus one, so
         * channel_id 0 appears as channel 1. It sets a local default icon and then requests the
         * model's icon from a URL that UrlUtils builds with the token.
         */
        private void bindView(ViewHolder holder, DeviceChannel deviceChannel) {
            if (deviceChannel.placeholder) {
                holder.container.setVisibility(View.INVISIBLE);
            } else {
                holder.container.setVisibility(View.VISIBLE);
                holder.deviceNameView.setText(getString(AppResources.string.txt_nvrmgr_item_channel,
                    "" + (deviceChannel.channelIndex + 1)));
                holder.roomNameView.setText(deviceChannel.deviceItem.device_name);
                holder.icon.setActualImageResource(AppResources.drawable.dev_icon_ipc);
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(deviceChannel.deviceItem.device_model)), holder.icon);
            }
        }

        @Override
        public int getCount() {
            return itemList == null ? 0 : itemList.size();
        }

        @Override
        public DeviceChannel getItem(int position) {
            // Returns null for positions at or past the end rather than throwing.
            DeviceChannel deviceChannel = null;

            if (itemList != null && position < itemList.size()) {
                deviceChannel = (DeviceChannel) itemList.get(position);
            }

            return deviceChannel;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            DeviceChannel deviceChannel = getItem(position);

            // Views are recycled: a new cell is inflated and its ViewHolder stored as the tag only
            // when convertView is null; otherwise the stored holder is reused.
            if (convertView == null) {
                convertView = View.inflate(activity, AppResources.layout.item_zone_detect_nvr_device_select, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(AppResources.id.iv_device_icon);
                holder.roomNameView = convertView.findViewById(AppResources.id.tv_room_name);
                holder.deviceNameView = convertView.findViewById(AppResources.id.tv_device_name);
                holder.container = convertView.findViewById(AppResources.id.rl_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            bindView(holder, deviceChannel);
            return convertView;
        }
    }

    private static class ViewHolder {
        public SimpleDraweeView icon = null;
        public TextView roomNameView = null;
        public TextView deviceNameView = null;
        public View container;
    }

    /**
     * One grid cell: either a device together with the channel it occupies on the parent device,
     * or an empty placeholder built with null and 0.
     */
    public class DeviceChannel implements Comparable {
        DeviceItem deviceItem;
        int channelIndex;
        boolean placeholder = false;

        public DeviceChannel(DeviceItem item, int channel) {
            deviceItem = item;
            channelIndex = channel;
        }

        @Override
        public int compareTo(Object another) {
            return compareChannel((DeviceChannel) another);
        }

        /**
         * Orders by channelIndex only, so two entries with the same channel compare equal.
         */
        public int compareChannel(DeviceChannel another) {
            return Integer.valueOf(channelIndex).compareTo(another.channelIndex);
        }
    }
}
