/*
 * Shows the user's devices in a drag-sort list, with a device count, buttons to add a device or a
 * group, and an "order" toolbar action that sends the current list to an order-editing activity.
 * The list comes from DeviceListLoader, minus entries whose is_owner is 5. It is kept in
 * deviceList, which the inner adapter reads directly, so each change to that list is followed by
 * notifyDataSetChanged. Tapping a row picks a destination screen by device type, ownership and hub
 * id. Device-update events reload the list, rename one entry, reorder it from the saved sort map,
 * or start a server refresh whose completion posts event 338, which reloads the list.
 */
package app.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingPagerFragment;
import com.cydedex.ui.homedevice.DeviceOrderEditActivity;

import app.device.access.DeviceIntentFactory;
import app.devset.SharedDeviceSettingFragment;
import app.group.GroupAddFragment;
import app.group.GroupInfoFragment;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.lanravan.trigger.LanraVanTabFragment;
import app.util.TypeChecks;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;
import account.DeviceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备排序
 */
public class DeviceSortFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Shared by the adapter, the click handlers and the event handler. It is null until the first
     * load finishes, is replaced by a new list on each load, and is cleared and refilled in place
     * by the reorder event.
     */
    private List deviceList;
    private DeviceSortAdapter adapter;
    private ScrollableDragSortListView sortListView;
    private TextView deviceCountView;
    private View addDeviceButton;
    private View addClusterButton;
    private Dialog loadingDialog;
    /**
     * Last map read from DeviceSortCache for the reorder event. Keys are sort positions and values
     * are physical ids.
     */
    private ArrayMap sortIdMap = null;

    /**
     * Builds a colored SpannableStringBuilder. If {@code color} is 0 (transparent/unset), returns plain text.
     */
    private SpannableStringBuilder buildColoredText(CharSequence text, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (color != 0) {
            // The span covers the whole text, from 0 to its length. Exclusive-exclusive means text
            // inserted at either edge does not take the color.
            builder.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Returns the status color for the "order" menu item based on brand configuration.
     */
    private int getStatusColor() {
        // The default equals the blue brand color, so a build that matches none of the four brand
        // checks still gets this color. The checks run in order and the first true one wins.
        int textColor = 0xFF00A8E2;
        if (BrandConfig.isBlueBrand()) {
            textColor = 0xFF00A8E2;
        } else if (BrandConfig.isRedBrand()) {
            textColor = 0xFFBA0C2F;
        } else if (BrandConfig.isTealBrand()) {
            textColor = 0xFF06C1AE;
        } else if (BrandConfig.isOrangeBrand()) {
            textColor = 0xFFEA5514;
        }
        return textColor;
    }

    /**
     * Opens the fragment for an accessory of the given device.
     */
    private void openDeviceFragment(DeviceItem deviceItem, AccessItem accessItem) {
        // Accessories whose device_type is 0x11 get LanraVanTabFragment. Every other type gets
        // whatever fragment DeviceIntentFactory builds for the device and accessory pair.
        if (accessItem.device_type == 0x11) {
            openFragment(LanraVanTabFragment.newInstance(deviceItem, accessItem));
        } else {
            openFragment(DeviceIntentFactory.createFragment(deviceItem, accessItem));
        }
    }

    /**
     * 打开设备详情页
     */
    private void openDeviceActivity(DeviceItem device) {
        // The fragment class to show goes in the extra_fragment extra, and the other extras carry
        // the device data that screen reads.
        Intent intent = new Intent(activity, StandardActivity2.class);

        if (device.isOwned()) {
            // Owned groups, owned NVRs with at least one passive device, and owned type-30 devices
            // get the paged settings screen with the whole DeviceItem, opened on channel 0. Other
            // owned devices get the single settings screen with just the physical id.
            if (device.isGroup() || (device.isNvr() && !CommonUtils.isListEmpty(device.passive_device)) || device.type() == 30) {
                intent.putExtra("extra_fragment", DeviceSettingPagerFragment.class);
                intent.putExtra("device_item", device);
                // 显示第一个设备
                intent.putExtra("extra_selected_channel", 0);
                intent.putExtra("extra_boolean_ipc", true);
            } else {
                intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                intent.putExtra("extra_physical_id", device.physical_id);
            }
        } else {
            // Devices the user does not own go to the shared-device settings screen.
            intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
            intent.putExtra("device_item", device);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 查询设备
     */
    private void requestDeviceRefresh() {
        // The dialog is kept in the field so that loadDeviceList can reuse it while it is still
        // showing, instead of opening a second one, and dismiss it when local data arrives.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceManager.getInstance().refreshDevices(new DeviceManager.PagedLoadCallback() {
            @Override
            public void onPage(int index, boolean hasMore, List newItems) {

            }

            @Override
            public void onSaved(boolean result, List items) {
                // The result flag and items are not read, so event 338 is posted whether or not
                // the save succeeded.
                NavigationHelper.openPlayer(new EventMessage(338));
            }
        });
    }


    private void loadDeviceList() {
        // Opens a loading dialog only when none is showing, so a dialog started by
        // requestDeviceRefresh is reused.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        }
        DeviceListLoader.getInstance().createLocalData(new DeviceListLoader.ResultCallback() {
            @Override
            public void onResult(int result, List items, String sharingId) {
                // Dismissed before the isAlive check, so the dialog closes even if the fragment is
                // gone by the time the callback runs.
                if (loadingDialog != null) loadingDialog.dismiss();
                if (!isAlive()) return;

                deviceList = new ArrayList();

                for (DeviceItem deviceItem : (List<DeviceItem>)items) {
                    // Entries whose is_owner is 5 are left out, so both the list and the count
                    // show only the rest.
                    if (deviceItem.is_owner != 5)deviceList.add(deviceItem);
                }
                // The count is updated only when at least one device remains; with an empty result
                // the old text stays. For example, 1 device gives "1 " plus txt_Device, and 3
                // devices give "3 " plus txt_Devices.
                if (!CommonUtils.isListEmpty(deviceList)) {
                    int size = deviceList.size();
                    String countText = size < 2 ? size + " " + getString(AppResources.string.txt_Device)
                            : size + " " + getString(AppResources.string.txt_Devices);
                    deviceCountView.setText(countText);
                }
                // Called even when the list is empty, so stale rows are cleared.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // If initViews ran while deviceList was still null, the count stays blank until this
        // load's callback fills it.
        loadDeviceList();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == AppResources.id.item_add_device) {
            AddDeviceActivity.launch(this, activity, 0);
        } else if (viewId == AppResources.id.item_add_cluster) {
            openFragment(GroupAddFragment.newInstance());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the framework does not call this fragment's options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        int menuOrder = Menu.NONE;
        // MSG_ORDER is the id that onPrepareOptionsMenu and onOptionsItemSelected use to find this
        // item.
        MenuItem menuItem = menu.add(Menu.NONE, DeviceSortFragment.MSG_ORDER, menuOrder, getString(AppResources.string.order));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long itemID) {
        // Ignores positions at or beyond the adapter's count. The device is read from deviceList,
        // the same list the adapter draws from.
        if (adapter.getCount() > position) {
            final DeviceItem device = (DeviceItem) deviceList.get(position);
            // 群组
            if (device.type() == 65535) {
                openFragment(GroupInfoFragment.newInstance(device, true));
                return;
            }
            // A device with no hub_id opens its settings screen at once. A device with a hub id
            // first fetches the hub device asynchronously.
            if (TextUtils.isEmpty(device.hub_id)) {
                openDeviceActivity(device);
            } else {
                DeviceManager.getInstance().getDeviceAsync(device.hub_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        // If the hub lookup returns null, the tap does nothing. Types 0 and 31
                        // still open the normal device screen; other types open the accessory that
                        // the hub holds under this device's physical id.
                        if (deviceItem != null) {
                            if (device.type() == 0 || device.type() == 31) {
                                openDeviceActivity(device);
                            } else {
                                AccessItem accessItem = deviceItem.getAccessItem(device.physical_id);
                                openDeviceFragment(deviceItem, accessItem);
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Id of the toolbar order item, shared by the three options-menu callbacks.
     */
    private static final int MSG_ORDER = 0x0C;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MSG_ORDER) {
            Intent intent = new Intent(activity, DeviceOrderEditActivity.class);
            // The cast holds because loadDeviceList always stores an ArrayList, which is
            // Serializable. If no load has finished yet, the extra is null.
            intent.putExtra("extra_device_data_list", (Serializable) deviceList);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem orderMenuItem = menu.findItem(MSG_ORDER);
        // The item is made visible and recolored each time the menu is prepared.
        orderMenuItem.setVisible(true);

        int color = getStatusColor();

        // getStatusColor never returns 0, so the title is always wrapped in a colored span.
        orderMenuItem.setTitle(buildColoredText(orderMenuItem.getTitle(), color));

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.device_manager);
        deviceCountView = (TextView) findView(AppResources.id.tv_device_count);

        // Uses the same singular/plural rule as loadDeviceList: fewer than 2 devices uses
        // txt_Device, otherwise txt_Devices. This only matters when deviceList was loaded before
        // the views were built.
        if (!CommonUtils.isListEmpty(deviceList)) {
            int size = deviceList.size();
            String countText = size < 2 ? size + " " + getString(AppResources.string.txt_Device) : size + " " + getString(AppResources.string.txt_Devices);


            deviceCountView.setText(countText);
        }

        sortListView = (ScrollableDragSortListView) findView(AppResources.id.lv_sort_device_list);
        // The adapter takes no data, because it reads deviceList through the enclosing fragment.
        adapter = new DeviceSortAdapter();
        sortListView.setAdapter(adapter);
        sortListView.setOnItemClickListener(this);

        addDeviceButton = findView(AppResources.id.item_add_device);
        addDeviceButton.setOnClickListener(this);

        addClusterButton = findView(AppResources.id.item_add_cluster);
        addClusterButton.setOnClickListener(this);
    }

    @Override
    protected boolean shouldShowToolbar() {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        return inflater.inflate(AppResources.layout.fragment_device_order, null);
    }

    @Override
    protected void onDeviceUpdated(EventMessage msg) {
        super.onDeviceUpdated(msg);
        // Events 8 and 338 reload the local list, 102 renames one entry, 25 reorders the list from
        // the saved sort map, and 100, 101, 332 and 334 start a server refresh.
        switch (msg.what) {
            case 8:
            case 338:
                loadDeviceList();
                break;
            case 102:
                // The first device whose physical id matches, ignoring case, is renamed, and the
                // search stops there.
                AccessItem updatedAccess = msg.obj != null ? (AccessItem) msg.obj : null;
                if (updatedAccess != null) {
                    for (DeviceItem item : (List<DeviceItem>) deviceList) {
                        if (item.physical_id.equalsIgnoreCase(updatedAccess.physical_id)) {
                            item.device_name = updatedAccess.device_name;
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 25:
                // The map is keyed by sort index.
                sortIdMap = DeviceSortCache.getSortIdMap();

                // Devices whose id is not among the map's values keep their current order and go
                // first. After them come the mapped devices, in order of sort index. Lookups call
                // get(j) for j from 0 to size minus 1, so they find only entries whose keys are
                // those positions. For example, with list [A, B, C] and map {0: C, 1: A}, the
                // unsorted part is [B], the sorted part is [C, A], and the result is [B, C, A].
                // Mapped ids with no matching device are skipped.
                if(!CommonUtils.isMapEmpty(sortIdMap)) {
                    List noSortList = new ArrayList<DeviceItem>();
                    List sortList = new ArrayList<DeviceItem>();
                    for (DeviceItem item : (List<DeviceItem>)deviceList) {
                        boolean contains = false;

                        for (int j = 0; j < sortIdMap.size(); j++) {
                            String sortedId = (String) sortIdMap.get(j);
                            if(item.physical_id.equalsIgnoreCase(sortedId)) {
                                contains =true;
                                break;
                            }
                        }
                        if(!contains) {
                            noSortList.add(item);
                        }
                    }

                    for (int j= 0; j < sortIdMap.size(); j++) {
                        String sortedId = (String) sortIdMap.get(j);

                        for (DeviceItem item : (List<DeviceItem>) deviceList) {
                            if(item.physical_id.equalsIgnoreCase(sortedId)) {

                                sortList.add(item);
                                break;
                            }
                        }
                    }

                    // The same list object is cleared and refilled, so the adapter, which reads
                    // the field, shows the new order after the notify.
                    deviceList.clear();
                    deviceList.addAll(noSortList);
                    deviceList.addAll(sortList);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 100:
            case 101:
            case 332:
            case 334:
                // Shows the loading dialog and asks DeviceManager to refresh from the server.
                requestDeviceRefresh();
                break;

        }
    }

    /**
     * Holds no data of its own. Each call reads deviceList from the fragment, so a reassigned list
     * appears after the next notifyDataSetChanged.
     */
    private class DeviceSortAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return CommonUtils.isListEmpty(deviceList) ? 0 : deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return CommonUtils.isListEmpty(deviceList) ? null : deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position, so ids change when rows move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row's child views are looked up only when the row is first inflated. Recycled rows
            // get them back from the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), AppResources.layout.item_device_sort, null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(AppResources.id.tv_device_name);
                holder.sharedByView = convertView.findViewById(AppResources.id.tv_shared_by);
                holder.iconView = convertView.findViewById(AppResources.id.iv_device_icon);

                holder.dragHandle = convertView.findViewById(AppResources.id.drag_handle);
                holder.dividerView = convertView.findViewById(AppResources.id.divider_line);
                holder.sortRowLayout = convertView.findViewById(AppResources.id.rl_sort);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceItem deviceItem = (DeviceItem) deviceList.get(position);
            holder.nameView.setText(deviceItem.getDeviceName());
            // The shared-by line is shown only when from_email is non-empty, formatted into
            // txt_item_device_mode_from.
            if (!TextUtils.isEmpty(deviceItem.from_email)) {
                holder.sharedByView.setVisibility(View.VISIBLE);
                String text = String.format(getResources().getString(AppResources.string.txt_item_device_mode_from), deviceItem.from_email);
                holder.sharedByView.setText(text);
            } else {
                holder.sharedByView.setVisibility(View.GONE);
            }


            // The group type and three other types get fixed drawables. A device with a model, or
            // whose type fails TypeChecks.isTargetType, first shows the IPC placeholder and then
            // loads a 100 by 100 icon from the model URL with a token added. All others get the
            // accessory icon for their type.
            if (deviceItem.type() == 65535) { // Group
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_group);
            } else if(deviceItem.type() == 32) {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_ceiling_lamp);
            } else if(deviceItem.type() == 33) {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_curtain_third);
            } else if(deviceItem.type() == 29) {
                holder.iconView.setImageResource(AppResources.drawable.product_icon_lock);
            } else if (!TextUtils.isEmpty(deviceItem.device_model) || !TypeChecks.isTargetType(deviceItem.type())) {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_ipc);
                String url = UrlConfig.iconUrl(deviceItem.device_model);
                url = UrlUtils.buildUrlWithToken(url);
                ImageLoader.setViewImage(url, holder.iconView, 100, 100);
            } else {
                holder.iconView.setImageResource(AccessItem.getAccIcon(deviceItem.type()));
            }

            holder.dragHandle.setImageResource(AppResources.drawable.item_direction_icon_right);
            // The last row hides its divider, so no line is drawn below the list.
            if (position == getCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // The last-row check runs first, so a one-row list, where position 0 is also the last
            // row, gets the bottom background rather than the top one.
            if (position == getCount() - 1) {
                holder.sortRowLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_down2);
            } else if (position == 0) {
                holder.sortRowLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_up2);
            } else {
                holder.sortRowLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_lr);
            }
            return convertView;
        }

        /**
         * Holds the six child views of one row, so findViewById runs only when a row is inflated.
         */
        class ViewHolder {
            TextView nameView;
            TextView sharedByView;
            SimpleDraweeView iconView;
            ImageView dragHandle;
            View dividerView;
            RelativeLayout sortRowLayout;
        }
    }
}
