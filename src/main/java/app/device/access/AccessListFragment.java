/*
 * Shows the accessories linked to one device in a grid whose cell count is padded to a multiple of
 * three, loaded from the server by device id, and routes taps to an accessory screen, the
 * add-accessory flow or a firmware upgrade. The DeviceItem arrives through the fragment arguments
 * in onCreate; initViews and initData then wire the grid, and loadAccessList fills accessItems,
 * which AccessAdapter reads directly. Events 102 and 101 reload the list or drop one entry by
 * physical id. A finished add flow (request code 2) reloads the list and may offer to create a
 * preset, and updateViews decides whether the create-preset button shows.
 */
package app.device.access;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;

import devadd.AddDeviceBaseFragment;
import devadd.AddWaitStartFragment;

import app.api.DeviceApi;
import app.device.preset.PresetFragment;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.lanravan.trigger.LanraVanTabFragment;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Raw list holding AccessItem objects, shared with AccessAdapter; it is null before the first
     * load and also when the server returns an empty data array, and in both cases the grid still
     * shows the add cell.
     */
    private List accessItems;
    private GridView gridView;
    private AccessAdapter adapter;
    private DeviceItem deviceItem;
    private TextView createPresetView;
    private boolean isVersionAvailable(String version) {
        //version format, e.g. F6.2.0.37
        String[] splitArr = version.split("\\."); // 需要增加转移
        int versionCode = Integer.parseInt(splitArr[splitArr.length-1].trim());
        // substring(1) drops the one-character prefix of the first segment, so "F6" becomes 6.
        int versionCode1 = Integer.parseInt(splitArr[0].trim().substring(1));
        int versionCode2 = Integer.parseInt(splitArr[1].trim());
        int versionCode3 = Integer.parseInt(splitArr[2].trim());
        Logger.logDebugMessage(String.format("version = %s, versionCode = %d, versionCode1 = %d, versionCode2 = %d, versionCode3 = %d", version, versionCode, versionCode1, versionCode2, versionCode3));
        // false only for 6.2.0.x firmware below build 54
        if (versionCode1 != 6 || versionCode2 != 2 || versionCode >= 54 || versionCode3 > 0) {
            return true;
        }
        return false;
    }

    /**
     * Offers to go straight to preset creation after an accessory is added; only the positive
     * button acts, and any other button does nothing here.
     */
    private void showCreatePresetDialog(){
        String title = context.getString(R.string.dlg_title_preset_pivot_new_access);
        String langCode = CydedexApp.getLanguageCode();
        // For languages other than zh the title string is used as a format with the device name;
        // if formatting throws, the unformatted title is kept.
        if(!langCode.equals("zh")){
            try {
                title = String.format(context.getString(R.string.dlg_title_preset_pivot_new_access),
                        deviceItem.getDeviceName());
            }catch (Exception e){

            }
        }

        DialogUtils.showCustomDialog(context, title, R.string.later,
                R.string.txt_set_now, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i){
                            case DialogInterface.BUTTON_POSITIVE:
                                gotoCreatePreset();
                                break;
                        }

                    }
                });
    }

    /**
     * Removes the first AccessItem whose physical_id matches and refreshes the grid; it does
     * nothing when the list is not loaded or no entry matches.
     */
    private void removeAccess(String physical_id) {
        if(accessItems!=null){
            for(Object object:accessItems){
                AccessItem access = (AccessItem) object;
                if(access.physical_id.equals(physical_id)){
                    accessItems.remove(access);
                    adapter.notifyDataSetChanged();
                    // Breaking right after the removal ends the for-each loop before its iterator
                    // advances over the changed list, which would otherwise throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * The item is stored under "device_item", the same key onCreate reads back, so the two must
     * stay in step.
     */
    public static AccessListFragment newInstance(DeviceItem item) {
        AccessListFragment lFragment = new AccessListFragment();
        Bundle lBundle = new Bundle();
        lBundle.putSerializable("device_item", item);
        lFragment.setArguments(lBundle);
        return lFragment;
    }
    private void gotoCreatePreset(){
        PresetFragment fragment = PresetFragment.newInstance(deviceItem);
        startFragment(fragment);
    }

    /**
     * Asks the server to start listening for a new relation on this device. On success it opens
     * the add-device activity at its waiting step, with a status flagged as coming from device
     * settings.
     */
    private void startAddDevice() {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceApi.startAddRelationListen(true, deviceItem.physical_id, deviceItem.type(), new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errorCode, JSONObject result) {
                // A late reply that arrives after the fragment is gone returns before touching the
                // dialog or any view.
                if (!isFragmentActive()) {
                    return;
                }
                dialog.dismiss();
                if (ErrorCodes.isSuccess(errorCode)) {
                    Intent intent = new Intent(context, AddDeviceActivity.class);
                    intent.putExtra("extra_fragment", AddWaitStartFragment.class);
                    AddDeviceBaseFragment.AddDeviceStatus deviceStatus = new AddDeviceBaseFragment.AddDeviceStatus(2);
                    deviceStatus.is_new_platform_dev = deviceItem.isNewPlatformDevice();
                    deviceStatus.devId = deviceItem.physical_id;
                    deviceStatus.devType = deviceItem.type();
                    deviceStatus.isOperationFromDevSet = true;
                    intent.putExtra("status_info", deviceStatus);
                    // Request code 2 is what onActivityResult matches to reload the list and
                    // possibly offer a preset.
                    startActivityForResult(intent, 2);
                } else {
                    DialogUtils.showMessageDialogRes(context, R.string.errcode_100100107, R.string.ok, null);
                }
            }
        });
    }

    /**
     * Fetches the accessory list for this device, parses each element of the data array into an
     * AccessItem, stores the result in accessItems and refreshes the views. On an error code it
     * only shows a toast and leaves the current list in place.
     */
    private void loadAccessList() {
        final Dialog lDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceApi.getPresetTriggersById(deviceItem.physical_id, deviceItem.type(), new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errorCode, JSONObject result) {
                if (!isFragmentActive()) {
                    return;
                }
                lDialog.dismiss();

                if (ErrorCodes.isSuccess(errorCode)) {
                    List items = null;
                    try {
                        JSONArray array = result.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // The list is created lazily, so an empty data array leaves items null
                            // rather than empty.
                            if (items == null) {
                                items = new ArrayList();
                            }

                            items.add(AccessItem.createFromJson(object));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This runs even when parsing throws, so accessItems then holds the items
                        // parsed before the failure, or null if none were parsed.
                        accessItems = items;
                        updateViews();
                    }

                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                }

            }
        });
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_devset_accessories);
        gridView = (GridView) findView(R.id.item_conatiner);
        createPresetView = (TextView)findView(R.id.tv_create_preset);
        createPresetView.setOnClickListener(clickListener);
    }

    /**
     * Uses gridView, which initViews looked up, so that method has to have run first; loading
     * starts as soon as the adapter is attached.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        adapter = new AccessAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        loadAccessList();
    }

    /**
     * The create-preset button shows only when at least one accessory exists and the device passes
     * isExtendValid(25, false); otherwise it is hidden.
     */
    protected void updateViews() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if(CommonUtils.isListEmpty(accessItems)){
            createPresetView.setVisibility(View.GONE);
            return;
        }
        if(deviceItem.isExtendValid(25, false)){
            createPresetView.setVisibility(View.VISIBLE);
        }else{
            createPresetView.setVisibility(View.GONE);
        }
    }
    /**
     * Shared click handler; in initViews only the create-preset view is attached to it.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.tv_create_preset) {
                gotoCreatePreset();
            }
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_grid_view, null);
    }

    @Override
    protected boolean showsTitleBar() {
        return true;
    }

    /**
     * Handles the return from the add-device flow started in startAddDevice. The list is reloaded
     * every time. A returned add_dev_type of 2 on a device passing isExtendValid(25, false) also
     * prompts for a preset. Event 13 is sent to the player after each such result, whatever the
     * returned data holds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 ) {
            loadAccessList();
            if(data!=null && data.hasExtra("add_dev_type")){
                int devType = data.getIntExtra("add_dev_type", -1);
                if(devType == 2){
                    if(deviceItem.isExtendValid(25, false)){
                        showCreatePresetDialog();
                    }
                }
            }
            NavigationHelper.openPlayer(new EventMessage(13));
        }
    }
    @Override
    protected void onEvent(EventMessage message) {
        // 102 reloads the whole list; 101 carries the physical id of the accessory to remove in
        // message.obj, which must be a String.
        switch (message.what) {
            case 102:
                loadAccessList();
                break;
            case 101:
                removeAccess((String)message.obj);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method uses deviceItem, so it must be read here from the arguments that
        // newInstance sets, before any of them runs.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    /**
     * A null item means the cell is either the add cell or padding. The add cell starts the add
     * flow directly for any device type other than 7. Type 7 first checks its firmware version
     * and, if it is too old, offers the upgrade screen (request code 6) instead. Padding cells do
     * nothing. A real item opens the trigger tab screen for device type 17 and the fragment from
     * DeviceIntentFactory for all other types.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AccessItem item = adapter.getItem(position);
        if (item == null) {
            if (adapter.getItemType(position) == 1) {
                if(deviceItem.type() != 7){
                    startAddDevice();
                    return;
                }
                String version = deviceItem.version();
                // isVersionAvailable returns false only for 6.2.0.x below build 54. That firmware must
                // be upgraded before an accessory can be added.
                if(isVersionAvailable(version)){
                    startAddDevice();
                    return;
                }else{// 6.2.0.x below build 54 must be upgraded first
                    DialogUtils.showMessageAlertDialog(context, context.getString(R.string.dlg_force_device_with_accessory_upgrade_content),
                            getString(R.string.cancel), context.getString(R.string.dlg_force_upgrade_now), false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(context, UpdateDeviceActivity.class);
                                            intent.putExtra("extra_device_id", deviceItem.physical_id);
                                            startActivityForResult(intent, 6);
                                            break;
                                    }
                                }
                            });
                }

            }
            return;
        }

        if (item.device_type == 17) {
            startFragment(LanraVanTabFragment.newInstance(deviceItem, item));
        } else {
            startFragment(DeviceIntentFactory.createAccessFragment(deviceItem, item));
        }
    }

    /**
     * Adapter over the outer accessItems field, which it reads on every call rather than keeping
     * its own copy, so notifyDataSetChanged is enough after the field changes.
     */
    private class AccessAdapter extends BaseAdapter {

        /**
         * Classifies a position: 0 for a loaded accessory, 1 for the single add cell right after
         * the last accessory (position 0 when nothing is loaded), and 2 for padding beyond it.
         */
        public int getItemType(int position) {
            if (accessItems != null) {
                if (position < accessItems.size()) {
                    return 0;
                } else {
                    return position == accessItems.size() ? 1 : 2;
                }
            } else if (position == 0) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getCount() {
            if (accessItems != null) {
                // Pads the cell count up to a multiple of three while always leaving room for the
                // add cell. With 4 items the remainder is 2, giving 6 cells. With 3 items it is 0,
                // so a full extra row of 3 is added, again giving 6. An empty or null list gives
                // 3.
                int remainder = (3 - accessItems.size() % 3) % 3;
                return  remainder == 0 ? accessItems.size() + 3 : accessItems.size() + remainder;
            }
            return 3;
        }

        /**
         * Returns null for the add and padding cells, which callers use to tell them apart from
         * accessories.
         */
        @Override
        public AccessItem getItem(int position) {
            if (accessItems != null && position < accessItems.size()) {
                return (AccessItem) accessItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView through the ViewHolder stored as its tag; every branch below sets
         * both visibilities, so a recycled view never keeps the previous cell's state for those
         * two views.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View item;

            if (convertView == null) {
                holder = new ViewHolder();
                item = View.inflate(context, R.layout.item_connect_access, null);
                final View itemContainer = item.findViewById(R.id.item_container);
                holder.itemContainer = itemContainer;
                holder.nameView = item.findViewById(R.id.tv_access_name);
                holder.roomView = item.findViewById(R.id.tv_room_name);
                holder.iconView = item.findViewById(R.id.iv_access_icon);
                holder.batteryLevelView = item.findViewById(R.id.iv_battery_level);
                holder.batteryView = item.findViewById(R.id.iv_item_add);

                item.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                item = convertView;
            }

            // 隐藏/显示添加图片
            if (getItem(position) == null) {
                // Only the add cell shows the iv_item_add image; padding cells hide it, and both
                // kinds hide the accessory content.
                if(getItemType(position) == 1){
                    holder.batteryView.setVisibility(View.VISIBLE);
                }else{
                    holder.batteryView.setVisibility(View.INVISIBLE);
                }
                holder.itemContainer.setVisibility(View.INVISIBLE);
            } else {
                holder.batteryView.setVisibility(View.INVISIBLE);
                holder.itemContainer.setVisibility(View.VISIBLE);
                bindItem(holder, getItem(position));
            }

            return item;
        }

        /**
         * Fills in the name, preset name and icon. The bundled icon for the device type is set
         * first; when a device model is present, it is replaced by a remote icon whose URL is
         * built from the model, with the token added by UrlUtils.buildUrlWithToken.
         */
        private void bindItem(ViewHolder holder, AccessItem accessItem) {
            holder.nameView.setText(accessItem.device_name);
            holder.roomView.setText(accessItem.preset_name);
            holder.iconView.setActualImageResource(AccessItem.getAccIcon(accessItem.device_type));

            if(!TextUtils.isEmpty(accessItem.device_model)){
                String lUrl = UrlConfig.iconUrl(accessItem.device_model);
                lUrl = UrlUtils.buildUrlWithToken(lUrl);
                ImageLoader.setViewImage(lUrl, holder.iconView);
            }

            // An unsupported battery level hides the indicator and skips the mapping; each of the
            // other known levels picks its own drawable.
            if(accessItem.battery_level == BatteryLevel.UNSUPPORT.value()){
                holder.batteryLevelView.setVisibility(View.INVISIBLE);
                return;
            }
            holder.batteryLevelView.setVisibility(View.VISIBLE);
            if(accessItem.battery_level == BatteryLevel.FULL.value()){
                holder.batteryLevelView.setImageResource(R.drawable.icon_battery_level_full);
            }else if(accessItem.battery_level == BatteryLevel.HIGH_80.value()){
                holder.batteryLevelView.setImageResource(R.drawable.icon_battery_level_high_80);
            }else if(accessItem.battery_level == BatteryLevel.HIGH_75.value()){
                holder.batteryLevelView.setImageResource(R.drawable.icon_battery_level_high_75);
            }else if(accessItem.battery_level == BatteryLevel.HIGH_50.value()){
                holder.batteryLevelView.setImageResource(R.drawable.icon_battery_level_high_50);
            }else if(accessItem.battery_level == BatteryLevel.LOW.value()){
                holder.batteryLevelView.setImageResource(R.drawable.icon_battery_level_low);
            }
        }
    }

    /**
     * Caches the views of one grid cell; batteryView holds the iv_item_add image that marks the
     * add cell, and batteryLevelView holds the battery indicator.
     */
    private class ViewHolder {
        public ImageView batteryView = null;
        public View itemContainer = null;
        public TextView nameView = null;
        public TextView roomView = null;
        public SimpleDraweeView iconView = null;
        public ImageView batteryLevelView = null;
    }
}
