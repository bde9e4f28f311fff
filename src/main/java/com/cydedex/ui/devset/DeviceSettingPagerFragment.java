/*
 * Shows a tabbed pager of settings pages for a device that has sub devices. A multi-channel device
 * (an nvr or type 30) gets its own base page followed by one page per channel, while a group gets
 * one page per member. loadChannelDevices looks up the sub devices through DeviceManager and fills
 * channelItems sorted by channel number, and refreshPager then attaches or refreshes
 * DevicePagerAdapter, whose pages are DeviceSettingFragment instances. In multi-channel mode every
 * tab index is one more than its channelItems index, a rule kept in the adapter, findTabPosition
 * and the menu handler. onResume and device-update events refresh names and tab titles, and the
 * menu opens general settings for the device on the current tab.
 */
package com.cydedex.ui.devset;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;
import com.cydedex.ui.activity.StandardActivity3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import account.DeviceManager;
import app.navigation.EventMessage;
import app.util2.CommonUtils;

/**
 * the page fragment for nvr device list
 */
public class DeviceSettingPagerFragment extends BaseFragment {
    private ViewPager viewPager;

    private PagerSlidingTabStrip tabStrip;


    /**
     * Raw list of ChannelItem. The same list object is cleared and refilled on each load, so the
     * adapter always reads the current content.
     */
    private List channelItems = new ArrayList();

    private DevicePagerAdapter pagerAdapter;

    /**
     * Parent device from the arguments, replaced when an update event for it arrives.
     */
    private DeviceItem device;
    /**
     * Channel number to open first. It is matched against ChannelItem.channel, not against a list
     * index.
     */
    private int selectedChannel;

    /**
     * When true, refreshPager always opens the first tab instead of the selected channel's tab.
     */
    private boolean isIpcDevice = false;

    @Override
    protected void onInitData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The device must be in the arguments under "device_item", since it is dereferenced right
        // after.
        device = (DeviceItem) serializeFromArguments("device_item");
        selectedChannel = intFromArguments("extra_selected_channel", 0);
        isIpcDevice = booleanFromArguments("extra_boolean_ipc", false);
        // A type-30 device stores the selected channel in its own channel_id.
        if (device.type() == 30) {
            device.channel_id = selectedChannel;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general))
                .setIcon(R.drawable.menu_icon_device_setting_general)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {
            Intent intent = new Intent(context, StandardActivity3.class);
            intent.putExtra("extra_fragment", GeneralSettingFragment.class);

            // In multi-channel mode tab 0 is the parent device and tab n maps to channelItems[n -
            // 1].
            int position = viewPager.getCurrentItem();
            if (isMultiChannel()) {
                if (position == 0) {
                    intent.putExtra("device_item", device);
                    intent.putExtra("extra_is_passive_device", false);
                    startActivity(intent);
                } else {
                    ChannelItem channelItem;
                    // An out-of-range or empty channel list returns true without navigating, so
                    // the click still counts as handled.
                    if (channelItems == null || channelItems.size() == 0 || position - 1 >= channelItems.size())
                        return true;
                    channelItem = (ChannelItem) channelItems.get(position - 1);
                    if (channelItem == null)
                        return true;

                    intent.putExtra("device_item", channelItem.device);
                    intent.putExtra("extra_is_passive_device", true);
                    // A channel device opens as passive, with hub device type 1.
                    intent.putExtra("extra_hub_device_type", 1);
                    startActivity(intent);
                }
            } else if (device.isGroup()) {
                if (position >= channelItems.size())
                    return true;
                ChannelItem channelItem = (ChannelItem) channelItems.get(position);
                if (channelItem == null)
                    return true;

                intent.putExtra("device_item", channelItem.device);
                intent.putExtra("extra_group_id", device.physical_id);
                startActivity(intent);
            }
            // A device that is neither multi-channel nor a group consumes the click without
            // starting anything.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(5);
        menuItem.setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Names are re-queried only once channels are loaded. A renamed channel's device_name is
        // updated in place, and the tab strip is refreshed.
        if (channelItems.size() != 0) {
            List<String> list = new ArrayList<>();
            for (ChannelItem channelItem : (List<ChannelItem>) channelItems) {
                list.add(channelItem.device.physical_id);
            }

            DeviceManager.getInstance().queryDevicesByIds(list, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(List deviceItems) {
                    for (int i = 0; i < deviceItems.size(); i++) {
                        for (ChannelItem channelItem : (List<ChannelItem>) channelItems) {
                            // Every result is compared with every channel item by physical id, so
                            // the cost is results × channels.
                            if (channelItem.device.physical_id.contentEquals(((DeviceItem) deviceItems.get(i)).physical_id)) {

                                if (!channelItem.device.getDeviceName().contentEquals(((DeviceItem) deviceItems.get(i)).getDeviceName())) {
                                    channelItem.device.device_name = ((DeviceItem) deviceItems.get(i)).getDeviceName();

                                    // 更新后刷新Title显示
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tabStrip.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });

        }
    }

    @Override
    protected void initViews() {
        // The fetched device only updates device_name on the held device; nothing else is rebuilt.
        DeviceManager.getInstance().getDeviceAsync(device.physical_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDevice(DeviceItem deviceItem) {
                if (deviceItem != null) {
                    device.device_name = deviceItem.device_name;
                }
            }
        });

        // Types 30, 1 and 65535 get the fixed string-resource title; every other type shows the
        // device name.
        if (device.type() == 30 || device.type() == 1 || device.type() == 65535) {

            setTitleRes(R.string.txt_device_set);
            // 更换Title 信息
        } else {
            setTitleText(device.getDeviceName());
        }

        viewPager = (ViewPager) findView(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findView(R.id.tabs);
        // The pager and tab views are looked up before loading because refreshPager uses both.
        loadChannelDevices();
    }


    @Override
    protected boolean shouldShowToolbar() {
        return true;
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_device_setting_nvr, null);
    }

    @Override
    protected void onDeviceUpdated(EventMessage message) {

        // Event 8 carries an updated device. A match on the parent replaces it and reloads every
        // channel. Otherwise the item at list index selectedChannel is checked first, then the
        // list is searched, and the first match is replaced and its tab title refreshed.
        if (message.what == 8) {

            if (message.obj != null) {
                String physicalId = ((DeviceItem) message.obj).physical_id;
                if (device.physical_id.equals(physicalId)) {
                    device = (DeviceItem) message.obj;
                    loadChannelDevices();
                } else if (selectedChannel >= 0 && selectedChannel < channelItems.size()
                        && ((ChannelItem) channelItems.get(selectedChannel)).device.physical_id.equals(physicalId)) {
                    ((ChannelItem) channelItems.get(selectedChannel)).device = (DeviceItem) message.obj;
                    tabStrip.notifyDataSetChanged();
                } else if (!CommonUtils.isListEmpty(channelItems)) {
                    for (int i = 0; i < channelItems.size(); i++) {
                        if (((ChannelItem) channelItems.get(i)).device.physical_id.equals(physicalId)) {
                            ((ChannelItem) channelItems.get(i)).device = (DeviceItem) message.obj;
                            tabStrip.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns selectedChannel into a tab index. Not found gives 0; otherwise multi-channel adds one.
     * With channels 0, 2, 5 and selectedChannel 5, the list index is 2, so the tab is 3 on an nvr
     * and 2 for a group.
     */
    private int findTabPosition() {
        int position;
        int channel = findChannelPosition(selectedChannel);
        if (channel == -1) {
            position = 0;
        } else {
            position = isMultiChannel() ? channel + 1 : channel;
        }
        return position;
    }


    /**
     * Returns the first list index whose channel number equals the argument, or -1 for an empty
     * list or no match.
     */
    protected int findChannelPosition(final int channel) {
        if (!CommonUtils.isListEmpty(channelItems)) {
            for (int i = 0; i < channelItems.size(); i++) {
                if (((ChannelItem) channelItems.get(i)).channel == channel) {
                    return i;
                }
            }
        }
        return -1;
    }


    private boolean isMultiChannel() {
        // Multi-channel mode holds for an nvr or a type-30 device; it decides the base page and
        // the off-by-one tab mapping.
        return (device.isNvr() || device.type() == 30);
    }


    /**
     * The first call creates and attaches the adapter; later calls only notify. Because
     * getItemPosition returns POSITION_NONE, notifying rebuilds every page.
     */
    private void refreshPager() {
        Logger.logDebug();
        int position = findTabPosition();
        if (pagerAdapter == null) {
            pagerAdapter = new DevicePagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // Tabs expand to fill the width only while the pager has at most 4 pages.
            tabStrip.setShouldExpand(pagerAdapter.getCount() > 4 ? false : true);
            tabStrip.setViewPager(viewPager);
        } else {
            // Re-evaluated on refresh because the page count can change between loads.
            tabStrip.setShouldExpand(pagerAdapter.getCount() > 4 ? false : true);
            pagerAdapter.notifyDataSetChanged();
            tabStrip.notifyDataSetChanged();
        }
        // For an ipc device the first tab is always shown, whatever selectedChannel finds.
        if (isIpcDevice) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Collects passive_device ids for a multi-channel device or member ids for a group. With no
     * ids the pager refreshes with the current list, which is a lone base page in multi-channel
     * mode when channelItems is empty.
     */
    protected void loadChannelDevices() {
        List<String> list = new ArrayList<>();
        if (isMultiChannel()) {
            for (int i = 0; device.passive_device != null && i < device.passive_device.size(); i++) {
                list.add(device.passive_device.get(i).physical_id);
            }
        } else if (device.isGroup()) {
            if (!CommonUtils.isListEmpty(device.members)) {
                for (int i = 0; i < device.members.size(); i++) {
                    list.add(device.members.get(i));
                }
            }
        }

        if (list.size() > 0) {
            DeviceManager.getInstance().queryDevicesByIds(list, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(List deviceItems) {
                    Logger.logDebug();
                    // Cleared only once results arrive, so the old entries remain until then.
                    channelItems.clear();
                    if (isMultiChannel()) {
                        for (int i = 0; i < deviceItems.size(); i++) {
                            DeviceItem item = (DeviceItem) deviceItems.get(i);
                            for (int j = 0; j < device.passive_device.size(); j++) {
                                AccessItem accessItem = device.passive_device.get(j);
                                if (item.physical_id.equals(accessItem.physical_id)) {
                                    // A type-30 device takes the channel from the fetched item,
                                    // while other multi-channel devices take it from the
                                    // passive_device entry.
                                    if (device.type() == 30){
                                        channelItems.add(new ChannelItem(item, item.channel_id));
                                    } else {
                                        channelItems.add(new ChannelItem(item, accessItem.channel_id));
                                    }
                                    // At most one channel item is added per result, even if
                                    // several passive entries share its physical id.
                                    break;
                                }

                            }
                        }
                    } else if (device.isGroup()) {

                        // Group channels are numbered 0, 1, 2 in member order, counting only
                        // members found in the results. With members A, B and C where B is not
                        // returned, A gets 0 and C gets 1.
                        int channel = 0;
                        for (int i = 0; i < device.members.size(); i++) {
                            for (int j = 0; j < deviceItems.size(); j++) {

                                if (((DeviceItem) deviceItems.get(j)).physical_id.equals(device.members.get(i))) {
                                    channelItems.add(new ChannelItem((DeviceItem) deviceItems.get(j), channel));
                                    channel++;
                                    break;
                                }

                            }
                        }
                    }

                    // Sorted by ascending channel; Collections.sort is stable, so equal channels
                    // keep their insertion order.
                    Collections.sort(channelItems,new ChannelComparator());
                    refreshPager();
                }
            });
        } else {
            refreshPager();
        }
    }

  /**
   * Raw comparator that casts both arguments to ChannelItem and orders them by ascending channel
   * number.
   */
  public  class ChannelComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareChannels((ChannelItem)o1, (ChannelItem)o2);
        }

      public int compareChannels(ChannelItem a, ChannelItem b) {
          return Integer.valueOf(a.channel).compareTo(b.channel);
      }
    }


    /**
     * Pairs a sub device with the channel number used for sorting, tab lookup and tab titles.
     */
    private class ChannelItem {
        DeviceItem device;
        int channel;

        public ChannelItem(DeviceItem deviceItem, int ch) {
            device = deviceItem;
            channel = ch;
        }
    }

    private class DevicePagerAdapter extends FragmentPagerAdapter {
        public DevicePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * FragmentPagerAdapter tags cached fragments by this id, so hashing the physical id keys
         * each page by its device rather than by its position.
         */
        @Override
        public long getItemId(int position) {
            if (isMultiChannel()) {
                return position == 0 ? device.physical_id.hashCode()
                        : ((ChannelItem) channelItems.get(position - 1)).device.physical_id.hashCode();
            }
            return ((ChannelItem) channelItems.get(position)).device.physical_id.hashCode();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes notifyDataSetChanged recreate all pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (channelItems == null) {
                return 1;
            } else {
                if (isMultiChannel()) {
                    return channelItems.size() + 1;// the hub base must be displayed on first page;
                } else {
                    // A group has one page per found member, so no members means no pages.
                    return channelItems.size();
                }
            }
        }


        @Override
        public Fragment getItem(int position) {

            if (isMultiChannel()) {
                if (position == 0) {

                    // The base page's mask gains bit 0x1000 if any channel device passes
                    // isExtendValid(1, true), and bit 0x8000 for isExtendValid(2, true). The bits
                    // are set on the held device and never cleared here.
                    for (ChannelItem channelItem : (List<ChannelItem>) channelItems) {
                        DeviceItem item = DeviceManager.getInstance().getDevice(channelItem.device.physical_id);
                        if (item != null) {
                            if (item.isExtendValid(1, true))
                                device.capacity_setting_item |= 0x1000L;
                            if (item.isExtendValid(2, true))
                                device.capacity_setting_item |= 0x8000L;
                        }
                    }

                    //hub or nvr for base device
                    return DeviceSettingFragment.newInstanceForHub(device.physical_id, false, false, false, device.capacity_setting_item);
                } else {
                    // Channel pages are built with no title, marked as nvr sub devices and with
                    // swipe-back off.
                    return DeviceSettingFragment.newInstance(((ChannelItem) channelItems.get(position - 1)).device.physical_id, false, true, false);
                }
            } else {
                return DeviceSettingFragment.newInstance(((ChannelItem) channelItems.get(position)).device.physical_id, false, false, false);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles read "CH", a zero pad for channels below 9, then channel + 1 and the name in
            // parentheses. Channel 0 gives "CH01(name)", channel 8 gives "CH09(name)" and channel
            // 9 gives "CH10(name)".
            final String strTitle = "CH";
            if (isMultiChannel()) {
                if (position == 0) {
                    return device.getDeviceName();
                } else {
                    ChannelItem item = (ChannelItem) channelItems.get(position - 1);
                    if (item != null) {

                        return (item.channel < 9 ? (strTitle + "0") : strTitle) +
                                String.valueOf((item.channel + 1)) + "" + "(" + item.device.device_name + ")";

                    } else {
                        return device.getDeviceName();
                    }
                }
            } else {

                // A group uses the same title format, with the tab index mapping straight to
                // channelItems.
                ChannelItem item = (ChannelItem) channelItems.get(position);
                if (item != null) {

                    return (item.channel < 9 ? (strTitle + "0") : strTitle) +
                            String.valueOf((item.channel + 1)) + "" + "(" + item.device.device_name + ")";
                } else {
                    return device.getDeviceName();
                }
            }
        }
    }

}
