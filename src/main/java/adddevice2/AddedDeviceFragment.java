/*
 * Lists the accessories in the passive_device list of the device passed as "device_item", with a
 * count header, or shows an empty-state layout when there are none. initView binds the views and
 * calls initData, which fills the fixed "add" row and runs refreshDeviceList. That method rebuilds
 * accessItems from deviceItem and installs a new adapter each time. The add row opens
 * StandardActivity hosting AddDeviceDescribeFragment with the same device, and an event with what
 * 8 replaces deviceItem and refreshes the list.
 */
package adddevice2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

import app.navigation.EventMessage;
import app.http.UrlConfig;

public class AddedDeviceFragment extends BaseFragment implements View.OnClickListener {
    private TextView countText;
    private RecyclerView devicesList;
    private RelativeLayout addButton;

    private SimpleDraweeView deviceIcon;
    private TextView deviceName;
    private ImageView dragHandle;
    private LinearLayout noDeviceLayout;
    private LinearLayout haveDeviceLayout;

    /**
     * One list instance is reused across refreshes; each new adapter is given this same list.
     */
    private ArrayList accessItems= new ArrayList<>();
    private DeviceItem deviceItem;

    private void refreshDeviceList() {
        // clear() empties the fragment's own list; the device's passive_device is copied into it
        // rather than shared.
        accessItems.clear();
        ArrayList<AccessItem> list = deviceItem.passive_device;
        if (list != null) {
            accessItems.addAll(list);
        }
        // An empty list, whether from no accessories or a null passive_device, shows the no-device
        // layout.
        if (accessItems == null|| accessItems.size() <= 0) {
            noDeviceLayout.setVisibility(View.VISIBLE);
            haveDeviceLayout.setVisibility(View.GONE);
        } else {
            // The count fills the format placeholder of txt_count_connected_devices; for example,
            // 3 accessories gives that text with 3.
            countText.setText(String.format(getResources().getString(AppResources.string.txt_count_connected_devices), accessItems.size()));
            noDeviceLayout.setVisibility(View.GONE);
            haveDeviceLayout.setVisibility(View.VISIBLE);
            // A new adapter is created on every refresh instead of notifying the old one.
            DeviceListAdapter adapter = new DeviceListAdapter(getActivity(), accessItems, AppResources.layout.item_device_sort);
            devicesList.setAdapter(adapter);
        }
    }

    private void initData(){
        setTitle(AppResources.string.txt_setting_item_connected_devices);

        deviceName.setText(AppResources.string.add_product);
        dragHandle.setImageResource(AppResources.drawable.item_direction_icon_right);
        // Builds a "res" URI whose path is the drawable id in decimal, which the drawee view loads
        // as a local resource.
        deviceIcon.setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(AppResources.drawable.icon_irrigation_add_schedule)).build());

        refreshDeviceList();
    }

    @Override
    protected void initLogic(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case AppResources.id.btn_add:
                // The "device_item" extra uses the same key AddDeviceDescribeFragment reads from
                // its arguments.
                Intent intent = new Intent(getActivity(), StandardActivity.class);
                intent.putExtra("extra_fragment", AddDeviceDescribeFragment.class);
                intent.putExtra("device_item", deviceItem);
                getActivity().startActivity(intent);
                break;
        }
    }

    @Override
    protected void initView() {
        countText = (TextView) findView(AppResources.id.tv_count);
        deviceIcon = (SimpleDraweeView) findView(AppResources.id.iv_device_icon);
        deviceName = (TextView) findView(AppResources.id.tv_device_name);

        dragHandle = (ImageView) findView(AppResources.id.drag_handle);
        noDeviceLayout = (LinearLayout) findView(AppResources.id.ll_no_dev);
        haveDeviceLayout = (LinearLayout) findView(AppResources.id.ll_have_dev);

        addButton = (RelativeLayout) findView(AppResources.id.btn_add);
        addButton.setOnClickListener(this);

        devicesList = (RecyclerView) findView(AppResources.id.add_devices_list);
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        devicesList.setItemAnimator(new DefaultItemAnimator());

        initData();
    }

    @Override
    protected boolean showsTitleBar() {
        return true;
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // deviceItem is taken from the arguments here rather than in onCreate.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        return inflater.inflate(AppResources.layout.fragment_added_device,null);
    }

    // Event 8 carries the refreshed device after a new accessory was added
    /** The add flow's events (search finished, timed out...) come on the default EventBus. */
    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);

        switch(event.what) {
            case 8:
                // The cast relies on the sender in AddDeviceConnectFragment putting a DeviceItem
                // in obj for what 8.
                deviceItem = (DeviceItem) event.obj;
                refreshDeviceList();
                break;
            default:
                break;
                }
    }


    private class DeviceListAdapter extends BaseRecyclerView{

        public DeviceListAdapter(Context context, List lists, int itemLayoutId) {
            super(context, lists, itemLayoutId);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, Object item, int pos) {
            // Rows reuse item_device_sort; each shows the accessory name and an icon URL built
            // from device_model, with the drag handle hidden.
            AccessItem accessItem = (AccessItem) item;
            holder.setText(AppResources.id.tv_device_name,   accessItem.device_name);
            holder.setImageUrl(AppResources.id.iv_device_icon, UrlConfig.iconUrl(accessItem.device_model));
            holder.getView(AppResources.id.drag_handle).setVisibility(View.GONE);
        }

        @Override
        public void bindAction(RecyclerViewHolder holder, Object item, int pos) {

        }
    }
}
