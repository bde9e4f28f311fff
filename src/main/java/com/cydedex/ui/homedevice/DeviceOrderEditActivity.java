/*
 * Lets the user reorder a list of devices by dragging rows, then saves the chosen order. The list
 * comes in through an intent extra and is shared by the drop listener and the adapter. A drop
 * moves an item within the list in place and redraws the rows. When the right toolbar button is
 * pressed, the current order is written as JSON to preferences, a navigation event is sent, and
 * the screen closes.
 */
package com.cydedex.ui.homedevice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.support.widget.dragsortlistview.DragSortListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import app.util2.CommonUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

import app.util2.ImageUrls;

public class DeviceOrderEditActivity extends CustomToolbarActivity {

    /**
     * The order of this list is both the display order and the order that gets saved. The drop
     * listener changes it in place.
     */
    private List                    deviceList = null;		// 设备列表
    private ScrollableDragSortListView      listView;
    private DeviceOrderAdapter      adapter;

    private TextView                deviceCountText;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_device_order_edit);

        // Can be null when the extra is missing. The adapter guards against that with isListEmpty.
        deviceList = (List) getIntent().getSerializableExtra("extra_device_data_list");
        setTitle(AppResources.string.device_manager);
        setupViews();

        showToolbar();
    }

    private void setupViews() {
        deviceCountText = findViewById(AppResources.id.tv_device_count);
        if (!CommonUtils.isListEmpty(deviceList)) {
            int deviceCount = deviceList.size();
            // One device reads as "1 " plus txt_Device, and three read as "3 " plus txt_Devices. A
            // null or empty list leaves the count text unset.
            String countText = deviceCount < 2 ? deviceCount + " " + getString(AppResources.string.txt_Device) : deviceCount + " " + getString(AppResources.string.txt_Devices);
            deviceCountText.setText(countText);
        }

        listView = findViewById(AppResources.id.lv_sort_device_list);
        // The drop listener is a field initializer, so it already exists by the time this method
        // runs.
        listView.setDropListener(dropListener);
        adapter = new DeviceOrderAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        // Builds one object per device, holding its current position and its physical_id. For
        // example, [B, A] becomes index 0 for B and index 1 for A.
        JSONArray jarray = new JSONArray();
        for (int i = 0; i < deviceList.size(); i++) {
            JSONObject jo = new JSONObject();
            try {
                DeviceItem device = (DeviceItem) deviceList.get(i);
                jo.put("index", i);
                jo.put("physical_id", device.physical_id);
                jarray.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The saved order is stored under key_device_sort_list as a JSON string.
        DecodePrefs.putDecodeString("key_device_sort_list", jarray.toString());
        Logger.logError(jarray.toString());
        // Sends an EventMessage with code 25 before closing, so that other screens can react to
        // the new order.
        NavigationHelper.openPlayer(new EventMessage(25));
        finish();
    }

    /**
     * 拖拽视图监听器
     */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // The item is taken out before it is inserted, so "to" is an index in the
                    // shortened list. For example, drop(0, 2) on [A, B, C] gives [B, C] and then
                    // [B, C, A].
                    DeviceItem item = (DeviceItem) deviceList.get(from);
                    deviceList.remove(from);
                    adapter.notifyDataSetChanged();
                    deviceList.add(to, item);
                    adapter.notifyDataSetChanged();
                }
            };


    /*******************************************   顺序调整adapter   *****************************************/


    /**
     * 顺序调整Adapter
     */
    private class DeviceOrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (CommonUtils.isListEmpty(deviceList) ? 0 : deviceList.size());
        }

        @Override
        public Object getItem(int position) {
            return (CommonUtils.isListEmpty(deviceList) ? null : deviceList.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so an id follows the row slot and not the device after a
            // reorder.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: the child views are looked up once and cached in the tag, and
            // every field below is set again each time a row is bound.
            if (convertView == null) {
                convertView = View.inflate(DeviceOrderEditActivity.this, AppResources.layout.item_device_sort, null);
                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(AppResources.id.tv_device_name);
                holder.sharedByText = convertView.findViewById(AppResources.id.tv_shared_by);
                holder.iconView = convertView.findViewById(AppResources.id.iv_device_icon);
                holder.dragHandle = convertView.findViewById(AppResources.id.drag_handle);
                holder.dividerLine = convertView.findViewById(AppResources.id.divider_line);
                holder.rootLayout = convertView.findViewById(AppResources.id.rl_sort);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DeviceItem device = (DeviceItem) deviceList.get(position);
            holder.nameText.setText(device.getDeviceName());
            // Recycled rows may come from a shared device, so visibility has to be set in both
            // branches.
            if (!TextUtils.isEmpty(device.from_email)) {
                holder.sharedByText.setVisibility(View.VISIBLE);
                String sharedStr = String.format(getResources().getString(AppResources.string.txt_item_device_mode_from), device.from_email);
                holder.sharedByText.setText(sharedStr);
            }
            else {
                holder.sharedByText.setVisibility(View.GONE);
            }
            // 65535 marks a device group
            if (device.type() == 65535) {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_group);
            } else {
                // Devices that are not groups load an icon by their device_model, sized at 100 by
                // 100.
                ImageLoader.setViewImage(ImageUrls.buildUrl(UrlConfig.iconUrl(device.device_model)),
                        holder.iconView, 100, 100);
            }

            holder.dragHandle.setImageResource(AppResources.drawable.icon_drag_handle);
            // Only the last row hides its divider.
            if(position == getCount() -1) {
                holder.dividerLine.setVisibility(View.GONE);
            }
            else {
                holder.dividerLine.setVisibility(View.VISIBLE);
            }

            // The first row gets the top background and the last row gets the bottom one. A single
            // row counts as first, so it gets the top background and no divider.
            if (position == 0) {
                holder.rootLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_up2);
            }
            else if (position == getCount() -1){
                holder.rootLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_down2);
            }
            else {
                holder.rootLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_lr);
            }
            return convertView;
        }

        /**
         * Holds the views looked up for one row, so that getView skips findViewById on reuse.
         */
        class ViewHolder {
            TextView            nameText;
            TextView            sharedByText;
            SimpleDraweeView    iconView;
            ImageView           dragHandle;
            View                dividerLine;
            RelativeLayout      rootLayout;
        }

    }

    @Override
    protected TransitionMode getOverridePendingTransitionMode() {
        return TransitionMode.FADE;
    }
}
