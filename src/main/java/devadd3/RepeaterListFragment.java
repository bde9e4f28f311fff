/*
 * Shows the repeaters held in statusInfo.repeaterList and continues the add-device flow with the
 * one the user taps. Each row shows an icon loaded from the device model, the device name and the
 * physical id. A tap cuts repeaterList down to the tapped item alone, so later screens can read it
 * at index 0. Repeaters of type 30 go to DeviceCountFragment after their passive-device count is
 * recorded as oldDeviceChannel. Every other type goes to AddIpcCountFragment.
 */
package devadd3;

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

import java.util.ArrayList;
import java.util.List;

import devadd.AddDeviceBaseFragment;
import adddevice.AddIpcCountFragment;

import app.http.UrlConfig;
import app.util2.UrlUtils;

/**
 * 集合器选择
 */

public class RepeaterListFragment extends AddDeviceBaseFragment implements AdapterView.OnItemClickListener{

    private ListView listView;

    public static RepeaterListFragment newInstance(AddDeviceStatus statusInfo) {
        RepeaterListFragment fragmentInstance = new RepeaterListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragmentInstance.setArguments(bundle);
        return fragmentInstance;
    }

    @Override
    protected void onInitData(Bundle bundle) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into repeaterList, because the adapter lists that same list
        // in order.
        DeviceItem repeaterItem = statusInfo.repeaterList.get(position);
        List<DeviceItem> selected = new ArrayList<>();
        selected.add(repeaterItem);
        // Replacing the list with a one-element copy is what lets DeviceCountFragment,
        // WifiConnectFragment and RepeaterResultFragment all use get(0).
        statusInfo.repeaterList = selected;
        if (repeaterItem.type() == 30) {
            // 0 when passive_device is null. For example, a repeater with 2 passive devices
            // records 2 here.
            statusInfo.oldDeviceChannel = (repeaterItem.passive_device != null ? repeaterItem.passive_device.size() : 0);
            startFragment(DeviceCountFragment.newInstance(statusInfo), true);
        }else {
            startFragment(AddIpcCountFragment.newInstance(statusInfo), true);
        }
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.title_more_adddev);
        listView = (ListView) findView(AppResources.id.lv_repeater_list);

        // The adapter copies nothing; every call reads statusInfo.repeaterList directly.
        listView.setAdapter(new RepeaterAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_repeater_list, null);
    }

    class RepeaterAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // A null list shows as an empty list instead of throwing.
            return statusInfo.repeaterList != null ? statusInfo.repeaterList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return statusInfo.repeaterList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position itself, which matches how onItemClick indexes the list.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RepeaterViewHolder holder;
            // A row is inflated and its subviews looked up only once; recycled rows get their
            // holder back from the view tag.
            if (view == null) {
                view = View.inflate(context, AppResources.layout.item_repeater_list_select, null);
                holder = new RepeaterViewHolder();
                holder.iconView = view.findViewById(AppResources.id.iv_device_icon);
                holder.nameView = view.findViewById(AppResources.id.tv_device_name);
                holder.idView = (TextView) view.findViewById(AppResources.id.tv_device_id);
                view.setTag(holder);
            }else {
                holder = (RepeaterViewHolder) view.getTag();
            }

            DeviceItem device = (DeviceItem) getItem(i);
            // The icon URL is built from device_model and then passed through buildUrlWithToken
            // before loading.
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(device.device_model)),holder.iconView);
            holder.nameView.setText(device.getDeviceName());
            holder.idView.setText(device.physical_id);

            return view;
        }

        /**
         * Caches a row's subviews so getView does not search for them on every bind.
         */
        class RepeaterViewHolder{
            SimpleDraweeView iconView;

            TextView nameView,idView;
        }
    }
}
