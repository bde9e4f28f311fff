/*
 * Shows the devices that still have an upgrade available and keeps that list current as device
 * versions change. On start it registers a change listener with the device manager. If the
 * "upgrade_list" extra is present, it asks the manager to resolve that list into device items and
 * builds the list view from the result; otherwise it builds the view with no data. Tapping a row
 * opens the update screen with request code 6, and an OK return re-queries every listed device.
 * Both the listener and the result handler drop devices whose canUpgrade() is false, set RESULT_OK
 * and finish once nothing is left.
 */
package com.cydedex.ui.devset.devupgrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;

import java.util.ArrayList;
import java.util.List;

import account.DeviceManager;

import app.http.UrlConfig;

import app.util2.CommonUtils;
import app.util2.UrlUtils;

public class UpgradeListActivity extends BaseActivity2 {
    private ListView listView;
    private UpgradeAdapter adapter;
    /**
     * Holds DeviceItem objects and stays null until the query callback fills it; the adapter reads
     * this field directly, so each change must be followed by notifyDataSetChanged.
     */
    private List upgradeList = null;

    private DeviceManager manager;

    //=========== Event listeners ====================
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(UpgradeListActivity.this, UpdateDeviceActivity.class);
            // Request code 6 is the value onActivityResult checks before it re-queries the
            // devices.
            intent.putExtra("device_item", adapter.getItem(position));
            startActivityForResult(intent, 6);
        }
    };

    /**
     * Called for changes to any device, so only the entry whose physical_id matches is updated.
     */
    DeviceManager.DeviceChangeListener deviceUpdateListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(String physicalId, int reason, DeviceItem item) {
            // Changes reported with reason 0 are ignored
            if (reason == 0)
                return;
            if (!CommonUtils.isListEmpty(upgradeList)) {
                for (DeviceItem device : (List<DeviceItem>) upgradeList) {
                    if (!device.physical_id.equals(physicalId)) {
                        continue;
                    }
                    // Copies the reported version into the listed item, so canUpgrade() is judged
                    // against the new firmware.
                    device.versionFromString(item.versionToString());
                    if (!device.canUpgrade()) {
                        // The loop breaks right after this removal, so the for-each never advances
                        // over the changed list.
                        upgradeList.remove(device);
                        // RESULT_OK tells the caller that at least one device left the upgrade
                        // list.
                        setResult(Activity.RESULT_OK);
                    }
                    break;
                }
                adapter.notifyDataSetChanged();
                // When the last upgradable device is gone, the screen closes on its own.
                if (CommonUtils.isListEmpty(upgradeList)) {
                    finish();
                }
            }
        }
    };

    /**
     * Runs only once upgradeList is resolved or known to be absent, so the adapter's first draw
     * already uses the final list.
     */
    private void initView() {
        listView = findViewById(AppResources.id.device_upgrade_list);
        adapter = new UpgradeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    //================= Override Methods ===================
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_upgrade_list);
        this.setTitle(AppResources.string.title_home_device_list_upgrade);

        manager = DeviceManager.getInstance();
        // Registered on every creation and removed in onDestroy; onDestroy uses the manager stored
        // here.
        manager.addChangeListener(deviceUpdateListener);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("upgrade_list")) {
            List devices = (List) intent.getSerializableExtra("upgrade_list");
            if (manager != null) {
                // The query is asynchronous, so the list view has no adapter and no click listener
                // until onResult runs initView.
                manager.queryDevicesByIds(devices, new DeviceManager.DeviceListCallback() {
                    @Override
                    public void onResult(List list) {
                        upgradeList = list;
                        initView();
                    }
                });
            }
        } else {
            initView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from the update screen opened with code 6 with an OK result triggers a
        // refresh.
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {
            if (!CommonUtils.isListEmpty(upgradeList)) {
                List<String> physicalIds = null;
                // Collects the physical ids of every listed device so their current state can be
                // fetched in one query.
                for (int i = 0; i < upgradeList.size(); i++) {
                    if (physicalIds == null) {
                        physicalIds = new ArrayList<String>();
                    }

                    physicalIds.add(((DeviceItem) upgradeList.get(i)).physical_id);
                }

                if (manager == null) {
                    manager = DeviceManager.getInstance();
                }
                if (manager != null) {
                    // Fresh device data decides which entries still need an upgrade.
                    manager.queryDevicesByIds(physicalIds, new DeviceManager.DeviceListCallback() {
                        @Override
                        public void onResult(List deviceList) {
                            ArrayList<DeviceItem> removeList = new ArrayList<DeviceItem>();
                            for (int i = 0; deviceList != null && i < deviceList.size(); i++) {
                                DeviceItem device = (DeviceItem) deviceList.get(i);
                                // A device that can no longer upgrade is queued for removal, and
                                // RESULT_OK is set for the caller.
                                if (!device.canUpgrade()) {
                                    removeList.add(device);
                                    setResult(Activity.RESULT_OK);
                                }
                            }
                            if (!CommonUtils.isListEmpty(removeList)) {
                                for (DeviceItem item : removeList) {
                                    // List.remove(Object) matches by equals, so a fetched item
                                    // removes the listed item equal to it.
                                    upgradeList.remove(item);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            if (CommonUtils.isListEmpty(upgradeList)) {
                                finish();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        manager.removeChangeListener(deviceUpdateListener);
        super.onDestroy();
    }

    /**
     * Sets a local drawable chosen by device type as an immediate image, then asks for a remote
     * icon keyed by model. For example, type 8 with an empty model shows the bell drawable, then
     * loads the icon URL built from "8". Unlisted types fall back to the IPC drawable.
     */
    protected void loadDeviceIcon(SimpleDraweeView opImage, DeviceItem data) {
        switch (data.type()) {
            case 0:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_ipc);
                break;
            case 22:
            case 23:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_ipc);
                break;
            case 1:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_nvr);
                break;
            case 2:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_dvr);
                break;
            case 3:
            case 8:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_bell);
                break;
            case 6:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_lamp);
                break;
            case 7:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_pivot);
                break;
            case 14:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_lamp);
                break;
            default:
                opImage.setActualImageResource(AppResources.drawable.dev_icon_ipc);
                break;
        }
        // The remote icon URL carries a token and uses the model name when present, otherwise the
        // numeric type.
        if (!CommonUtils.isNullOrEmpty(data.device_model)) {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(data.device_model)), opImage);
        } else {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(Integer.toString(data.type()))), opImage);
        }
    }

    //================= Utility Classes ===================
    class UpgradeAdapter extends BaseAdapter {

        @Override
        public DeviceItem getItem(int position) {
            // Returns null when the list is empty or not yet loaded.
            if (!CommonUtils.isListEmpty(upgradeList)) {
                return (DeviceItem) upgradeList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            if (!CommonUtils.isListEmpty(upgradeList)) {
                return upgradeList.size();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getCount reports 0 in this case, so the list does not normally ask for a row here.
            if (CommonUtils.isListEmpty(upgradeList)) {
                return null;
            }
            DeviceItem deviceItem = getItem(position);

            // Recycled rows are reused, so every field below is reset for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(UpgradeListActivity.this).inflate(AppResources.layout.item_device_upgrade, parent, false);
            }
            TextView upgradeName = convertView.findViewById(AppResources.id.tv_device_name);
            TextView upgradeVersion = convertView.findViewById(AppResources.id.tv_device_version);
            upgradeName.setText(deviceItem.device_name);
            upgradeVersion.setText(deviceItem.last_version);
            SimpleDraweeView imageView = convertView.findViewById(AppResources.id.iv_device_image);
            loadDeviceIcon(imageView, deviceItem);

            View dividerLine = convertView.findViewById(AppResources.id.divider_line);
            if (dividerLine != null) {
                // Hides the divider under the last row; with 3 devices, position 2 hides it and
                // positions 0 and 1 show it.
                dividerLine.setVisibility(position == upgradeList.size() - 1 ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }
    }
}
