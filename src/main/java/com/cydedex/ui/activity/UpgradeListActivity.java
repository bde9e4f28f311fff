/*
 * Lists the devices whose ids arrive in the launching intent and that have an upgrade, showing
 * each one's name, latest version and icon. Tapping a row opens UpdateDeviceActivity for that
 * device. The activity registers a DeviceMgr observer for its whole lifetime: when a
 * version-change notification arrives, the matching item re-reads its version and is dropped once
 * it can no longer be upgraded. When the list empties, the screen closes.
 */
package com.cydedex.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetDef;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;

import java.util.List;

public class UpgradeListActivity extends BaseSwipeBackActivity {
    /**
     * The intent extra holding a serializable list of device ids; DeviceMgr resolves those ids to
     * the DeviceItem list shown.
     */
    public static final String EXTRA_UPGRADE_LIST = "upgrade_list";
    public static final int REQUEST_DEVICEVERSION = 6;

    private ListView mListView;
    private UpgradeAdapter mListAdapter;
    private DeviceMgr mDeviceMgr;
    private ImageLoader mImageLoader;

    /**
     * Stays null when the intent has no id list, and the adapter then reports zero rows.
     */
    private List<DeviceItem> mDeviceList = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upgrade_list);
        setTitle(R.string.title_home_device_list_upgrade);
        mDeviceMgr = DeviceMgr.getCurrInstance();
        // Registered here and removed in onDestroy, so the observer lives exactly as long as the
        // activity.
        mDeviceMgr.addObserver(mOnDeviceChangedObserver);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_UPGRADE_LIST)) {
            final List<String> devIds = (List<String>) intent.getSerializableExtra(EXTRA_UPGRADE_LIST);
            mDeviceList = DeviceMgr.getInstanceDevices(devIds);
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        mDeviceMgr.removeObserver(mOnDeviceChangedObserver);
        super.onDestroy();
    }

    private void initView() {
        mImageLoader = new ImageLoader(120, 120);
        mListView = findViewById(R.id.device_upgrade_list);
        mListAdapter = new UpgradeAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mOnItemClickObserver);
    }

    /**
     * Sets a bundled drawable chosen by device type, then loads a network icon keyed by model, or
     * by the type number when the model is empty.
     */
    protected void setDeviceIcon(ImageView view, DeviceItem item) {
        switch (item.type()) {
            case 0:
                view.setImageResource(R.drawable.dev_icon_ipc);
                break;
            case 1:
                view.setImageResource(R.drawable.dev_icon_nvr);
                break;
            case 2:
                view.setImageResource(R.drawable.dev_icon_dvr);
                break;
            case 3:
            case 8:
                view.setImageResource(R.drawable.dev_icon_bell);
                break;
            case 6:
            case 14:
                view.setImageResource(R.drawable.dev_icon_lamp);
                break;
            case 7:
                view.setImageResource(R.drawable.dev_icon_pivot);
                break;
            default:
                break;
        }

        if (!Utils.isEmpty(item.device_model)) {
            mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(item.device_model), view);
        } else {
            mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(Integer.toString(item.type())), view);
        }
    }

    AdapterView.OnItemClickListener mOnItemClickObserver = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final DeviceItem item = mListAdapter.getItem(position);

            Intent versionIntent = new Intent(UpgradeListActivity.this, UpdateDeviceActivity.class);
            // The device is identified by physical_id under the "device_id" extra; the request
            // code lets a result come back to this activity.
            versionIntent.putExtra("device_id", item.physical_id);
            startActivityForResult(versionIntent, REQUEST_DEVICEVERSION);
        }
    };

    DeviceMgr.OnDeviceChangedObserver mOnDeviceChangedObserver = new DeviceMgr.OnDeviceChangedObserver() {
        @Override
        public void onChanged(String devId, int token, DeviceItem value) {
            // 版本信息已更新，移除无需升级的设备
            if ((token & 0x200) != 0) {
                if (!Utils.isEmpty(mDeviceList)) {
                    for (DeviceItem item : mDeviceList) {
                        if (!item.physical_id.equals(devId)) continue;
                        // The item in this list is a separate object from the notified value, so
                        // its version is copied over through the string form.
                        item.versionFromString(value.versionToString());

                        if (!item.canUpgrade()) {
                            mDeviceList.remove(item);
                            mListAdapter.notifyDataSetChanged();
                        }

                        // Stopping right after a remove keeps the for-each loop from advancing
                        // over a list it has just changed.
                        break;
                    }

                    // Once the last device has been removed there is nothing left to upgrade, so
                    // the screen closes.
                    if (Utils.isEmpty(mDeviceList)) {
                        finish();
                    }
                }
            }
        }
    };

    class UpgradeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list gives zero rows, so the list shows nothing instead of failing.
            return !Utils.isEmpty(mDeviceList) ? mDeviceList.size() : 0;
        }

        @Override
        public DeviceItem getItem(int position) {
            return !Utils.isEmpty(mDeviceList) ? mDeviceList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (!Utils.isEmpty(mDeviceList)) {
                DeviceItem item = getItem(position);
                view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(UpgradeListActivity.this).inflate(R.layout.item_device_upgrade, parent, false);
                }

                TextView devName = view.findViewById(R.id.tv_device_name);
                TextView devVersion = view.findViewById(R.id.tv_device_version);

                devName.setText(item.device_name);
                // The row shows the version the device can be upgraded to, not its current one.
                devVersion.setText(item.last_version);

                ImageView devImage = view.findViewById(R.id.iv_device_image);
                setDeviceIcon(devImage, item);

                View dividerLine = view.findViewById(R.id.divider_line);
                if (dividerLine != null) {
                    // The divider is hidden on the last row only, so no line appears below the
                    // final device.
                    dividerLine.setVisibility(position == mDeviceList.size() - 1 ? View.GONE : View.VISIBLE);
                }
            }

            return view;
        }
    }
}
