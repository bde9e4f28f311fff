/*
 * Shows the settings page for one device, identified by a physical id passed in the fragment
 * arguments. onCreate reads the arguments, onInitData asks DeviceManager for the device
 * asynchronously, and the callback builds a switch grid and an action-item grid from the device's
 * capacity settings, then fills the name, id and icon header. Item taps and switch changes go to
 * DeviceActionDispatcher together with the device held in deviceItem. Device-update events for the
 * same physical id replace deviceItem and rebind the header. The flags pick the layout with or
 * without a title and menu, turn swipe-back on or off, and mark an nvr sub device.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;

import account.DeviceManager;
import devicesettings.HomeFunctionAdapter;
import devicesettings.SwitchAdapter;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.util2.DisplayUtil;
import app.util2.UrlUtils;

/**
 * the settings item page for one device
 */
@SuppressLint("ValidFragment")
public class DeviceSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwitchAdapter.OnSwitchActionListener {


    protected GridView itemsGrid;
    protected HomeFunctionAdapter itemAdapter;
    protected GridView switchGrid;
    protected SwitchAdapter switchAdapter;
    protected DeviceItem deviceItem;
    private String physicalId;
    private TextView deviceNameView;
    private TextView deviceIdView;
    private SimpleDraweeView deviceIcon;
    private DeviceManager deviceManager;
    private View dividerLine;

    private final String logTag = "DeviceSettingFragment";

    private boolean showTitle = true;

    private boolean isNvrSubDevice = false;

    private boolean needSwipeBack = true;

    /**
     * Packs the four values into the argument bundle under the keys onCreate reads back, so they
     * come back when the system recreates the fragment.
     */
    public static DeviceSettingFragment newInstance(String physicalId, boolean showTitle, boolean isNvrSubDevice, boolean needSwipeBack) {
        DeviceSettingFragment instance = new DeviceSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_physical_id", physicalId);
        bundle.putBoolean("is_show_title", showTitle);
        bundle.putBoolean("extra_is_nvr_sub_dev", isNvrSubDevice);
        bundle.putBoolean("extra_need_swipe_back", needSwipeBack);
        instance.setArguments(bundle);
        return instance;
    }


    /**
     * Capacity-setting mask that replaces the loaded device's capacity_setting_item only when
     * positive; the default -1, and also 0, leave the device's own mask in place.
     */
    long hubSetting = -1;

    /**
     * Same arguments as newInstance plus the hub mask under extra_hub_setting; the pager uses it
     * for its base page so bits gathered from the channel devices reach this page.
     */
    public static DeviceSettingFragment newInstanceForHub(String physicalId, boolean showTitle, boolean isNvrSubDevice, boolean needSwipeBack, long hubSetting) {
        DeviceSettingFragment instance = new DeviceSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_physical_id", physicalId);
        bundle.putBoolean("is_show_title", showTitle);
        bundle.putBoolean("extra_is_nvr_sub_dev", isNvrSubDevice);
        bundle.putBoolean("extra_need_swipe_back", needSwipeBack);
        bundle.putBoolean("extra_need_swipe_back", needSwipeBack);
        bundle.putLong("extra_hub_setting", hubSetting);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // The load callback writes to the grids and header views looked up in initViews, so those
        // views must exist by the time it runs.
        loadDeviceSetting();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        physicalId = stringFromArguments("extra_physical_id");
        showTitle = booleanFromArguments("is_show_title", true);
        isNvrSubDevice = booleanFromArguments("extra_is_nvr_sub_dev", false);
        needSwipeBack = booleanFromArguments("extra_need_swipe_back", needSwipeBack);// 默认为true表示可以滑动返回
        // Fragments made through newInstance carry no hub mask, so this falls back to -1 and no
        // override is applied.
        hubSetting = longFromArguments("extra_hub_setting", -1);
        setSwipeBackEnable(needSwipeBack);

        // Only the titled variant takes part in the options menu; without this call
        // onCreateOptionsMenu is not invoked for this fragment.
        if (showTitle) setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showTitle) {
            // Id 5 is the value onOptionsItemSelected and onPrepareOptionsMenu look up.
            menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general))
                    .setIcon(R.drawable.menu_icon_device_setting_general)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Logger.logDebugTagged(logTag, "---pos:" + position + " --id:" + id);
        // The same listener serves both grids, so the source is told apart by comparing view ids.
        if (parent.getId() == switchGrid.getId()) {
            // switch changes arrive through onStateChanged
        } else if (parent.getId() == itemsGrid.getId()) {
            // An nvr sub device skips index 0; every other case is dispatched. For example, with
            // isNvrSubDevice true, index 0 does nothing and index 3 dispatches; with it false,
            // index 0 dispatches too.
            if (itemAdapter.getItemIndex(position) != 0 || !isNvrSubDevice) {
                //for nvr,0 is not an action
                DeviceActionDispatcher.dispatchAction(this, context, itemAdapter.getItemIndex(position), deviceItem);
            }
        }
    }


    @Override
    public void onStateChanged(int position, int state) {

        Logger.logDebugTagged(logTag, "---onSwitchStateChange--pos:" + position + " state:" + state + "  hint: " + getUserVisibleHint() + "  " + deviceItem.isNvr());

        // A switch change on a page that is not user-visible is logged but not dispatched.
        if (getUserVisibleHint()) {
            DeviceActionDispatcher.dispatchSwitchAction(this, context, position, switchAdapter.getItemIndex(position), deviceItem, state);
        }
    }


    /**
     * Flips the switch at the position; before the load callback has built the adapter it does
     * nothing.
     */
    protected void updateSwitchChecked(int position) {
        if (switchAdapter != null)
            switchAdapter.toggleItem(position);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {
            // Dereferences deviceItem, which is set only by the load callback or a matching update
            // event. Hub type 1 is passed both as a boolean and as the raw value.
            int hubType = deviceItem.hub_type;
            startFragment(GeneralSettingFragment.newInstance(deviceItem, hubType == 1, hubType));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(5);
        // Marks the general-settings item visible each time the menu is prepared.
        menuItem.setVisible(true);
    }

    @Override
    protected void initViews() {
        // In the titled layout the toolbar is made transparent and given an empty title.
        if (showTitle) {
            View view = findView(R.id.common_toolbar);
            view.setBackgroundResource(R.color.transparent);
            setTitleText("");
        }
        switchGrid = (GridView) findView(R.id.switch_conatiner);
        itemsGrid = (GridView) findView(R.id.items_conatiner);
        dividerLine = findView(R.id.divider_line);
        // The divider starts hidden, and a device with no switches keeps it hidden.
        dividerLine.setVisibility(View.GONE);

        deviceNameView = (TextView) findView(R.id.tv_device_name);
        deviceIdView = (TextView) findView(R.id.tv_device_id);
        deviceIcon = (SimpleDraweeView) findView(R.id.iv_device_icon);
    }

    @Override
    protected boolean shouldShowToolbar() {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Both layouts must contain the grid, divider and header ids used in initViews;
        // common_toolbar is only looked up when showTitle is true.
        if (showTitle) {
            return inflater.inflate(R.layout.fragment_set_device_set, null);
        }
        return inflater.inflate(R.layout.fragment_set_device_set_no_title, null);
    }

    @Override
    protected void onDeviceUpdated(EventMessage message) {
        // Event 8 carries an updated DeviceItem. It replaces the held device only if a device is
        // already loaded and the physical ids match, and only the header is rebound; the grids are
        // not rebuilt.
        if (message.what == 8) {
            if (message.obj != null) {
                DeviceItem deviceItem;
                if (this.deviceItem != null && this.deviceItem.physical_id.equals(((DeviceItem) message.obj).physical_id)) {
                    deviceItem = (DeviceItem) message.obj;
                    this.deviceItem = deviceItem;
                    bindDeviceInfo(deviceItem);
                }
            }
        }
    }

    /**
     * Fetches the device by physicalId and builds both grids in the callback; a null result closes
     * the page.
     */
    private void loadDeviceSetting() {
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            deviceManager.getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem deviceItem) {
                    if (deviceItem != null) {
                        DeviceSettingFragment.this.deviceItem = deviceItem;
                        // The override goes into the fetched item itself before the counts are
                        // read, so the item count is taken from the merged mask.
                        if (hubSetting > 0) {
                            deviceItem.capacity_setting_item = hubSetting;
                        }
                        int dritemCount = deviceItem.getCapacitySettingCount();
                        int switchCount = deviceItem.getCapacitySettingSwitchCount();

                        Logger.logDebugTagged(logTag, "capacity_setting_item_count:" + dritemCount);
                        Logger.logDebugTagged(logTag, "capacity_setting_switch_count:" + switchCount);
                        Logger.logDebugTagged(logTag, "capacity_setting_switch:" + deviceItem.capacity_setting_switch);
                        Logger.logDebugTagged(logTag, "capacity_setting_switch_status:" + deviceItem.capacity_setting_switch_status);

                        // With no switches both the switch grid and the divider are hidden.
                        if (switchCount == 0) {
                            switchGrid.setVisibility(View.GONE);
                            dividerLine.setVisibility(View.GONE);
                        } else {
                            switchAdapter = new SwitchAdapter(getContext(),
                                    deviceItem.capacity_setting_switch,
                                    switchCount,
                                    deviceItem.capacity_setting_switch_status);
                            switchAdapter.setListener(DeviceSettingFragment.this);
                            switchGrid.setAdapter(switchAdapter);
                            switchGrid.setVisibility(View.VISIBLE);
                            if (shouldResizeGrids()) {
                                try {
                                    ViewGroup.LayoutParams layoutParams = switchGrid.getLayoutParams();
                                    // One 48dp row per switch plus half a row, truncated to int.
                                    // If dpToPx returns 96 for 48dp, three switches give 96 × 3.5
                                    // = 336 px.
                                    layoutParams.height = (int) (DisplayUtil.dpToPx(getContext(), 48) * (switchCount + 0.5f));
                                    switchGrid.setLayoutParams(layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (dritemCount == 0) {
                            itemsGrid.setVisibility(View.GONE);
                        } else {

                            itemAdapter = new HomeFunctionAdapter(getContext(), deviceItem.capacity_setting_item, dritemCount);
                            // The adapter's flags are set before setAdapter so the first draw
                            // already uses them.
                            itemAdapter.showAdvanced = isNvrSubDevice;
                            itemAdapter.selectedPosition = deviceItem.type();
                            itemAdapter.motionDetectionEnabled = deviceItem.isLowpowerDevice();
                            itemsGrid.setAdapter(itemAdapter);
                            itemsGrid.setOnItemClickListener(DeviceSettingFragment.this);
                            itemsGrid.setVisibility(View.VISIBLE);
                            if (shouldResizeGrids()) {
                                try {
                                    ViewGroup.LayoutParams layoutParams = itemsGrid.getLayoutParams();
                                    // One 48dp row per item with no extra half row; at 96 px per
                                    // row, four items give 384 px.
                                    layoutParams.height = DisplayUtil.dpToPx(getContext(), 48) * dritemCount;
                                    itemsGrid.setLayoutParams(layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        bindDeviceInfo(deviceItem);
                    } else {
                        finishPage();
                    }
                }
            });
        }
    }


    /**
     * The grids sit in a scroll view, which would measure them one row high: their heights are set
     * from the row counts.
     */
    protected boolean shouldResizeGrids() {
        return true;
    }

    private void bindDeviceInfo(DeviceItem deviceItem) {
        String realName = deviceItem.device_name;
        // Names longer than 25 characters are cut to 22 plus "...", so a 30-character name shows
        // as 25 characters, while a 25-character name is kept whole.
        if (realName.length() > 25) {
            String tempName = realName.substring(0, 22);
            realName = tempName + "...";
        }
        deviceNameView.setText(realName);

        // The string resource is a format template filled with the physical id.
        deviceIdView.setText(String.format(context.getString(R.string.device_setting_device_id), deviceItem.physical_id));

        String iconUrl = UrlConfig.iconUrl(deviceItem.device_model);

        // The icon URL comes from the device model and passes through UrlUtils.buildUrlWithToken
        // before Fresco loads it into the drawee view.
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(iconUrl), deviceIcon);
    }

}
