/*
 * Lists the user's owned doorbell devices, each with a switch that adds or removes it as a trigger
 * for the accessory. initData starts two requests together: getAlarmers loads the current states
 * into triggerStates, keyed by trigger_physical_id with the untrigger value, and getDeviceList
 * loads the devices. Either reply may arrive first; both call notifyDataSetChanged, and getView
 * reads triggerStates on each bind, so rows show the right switch once both are in. A switch
 * change calls DeviceApi.setAccessTriggerDevice and, on success, records the new value in
 * triggerStates so later rebinds keep it.
 */
package app.lanravan.trigger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ScrollableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.MomentCallbacks;
import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

public class DoorChimeFragment extends BaseFragment {
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    /**
     * The same list object is handed to the adapter, so clearing and refilling it here shows up on
     * the next notifyDataSetChanged.
     */
    private List devices;
    /**
     * Replaced wholesale when getAlarmers returns; the adapter is an inner class that reads this
     * field on every bind, so it sees the new map.
     */
    private Map triggerStates;
    private DeviceListAdapter adapter;

    private ScrollableListView deviceListView;
    private View noContentView;
    private Dialog loadingDialog;

    private View rootView;

    public DoorChimeFragment() {
        //没有参数的构造函数
    }

    public static DoorChimeFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        DoorChimeFragment fragment = new DoorChimeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated against container without attaching, as the base class returns the view.
        rootView = inflater.inflate(AppResources.layout.fragment_sound_light_door_chime, container, false);
        return rootView;
    }

    @Override
    protected void initView() {
        deviceListView = rootView.findViewById(AppResources.id.lv_dbell_device_list);
        noContentView = rootView.findViewById(AppResources.id.container_no_content);
        // Runs after the views are found, because the callbacks touch the list view and the empty
        // view.
        initData();
    }

    @Override
    protected void initArguments(Bundle args) {

    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    private void initData() {

        // Starts empty so rows bound before getAlarmers returns show their switch as 0.
        triggerStates = new HashMap();
        devices = new ArrayList();
        adapter = new DeviceListAdapter(getActivity(), devices);
        deviceListView.setAdapter(adapter);
        // Dismissed only in the getDeviceList callback.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());

        //提前获取状态已经开启过的设备列表
        DeviceApi.getAlarmers(accessItem.physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errorcode, JSONObject rspJson) {
                if (ErrorCodes.isSuccess(errorcode)) {
                    triggerStates = parseTriggerStates(rspJson);
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorcode));
                }
            }
        });

        DeviceApi.getDeviceList(0, 50, 3, new DeviceApi.DeviceListListener() {
            @Override
            public void onDeviceList(int errorcode, List deviceItems, int total) {
                // When the fragment is no longer active the reply is dropped without touching
                // views or the dialog.
                if (!isActive()) {
                    return;
                }
                dismissLoadingDialog();
                if (ErrorCodes.isSuccess(errorcode)) {
                    // Cleared before refilling so a repeated reply does not add the same devices
                    // twice.
                    devices.clear();
                    Iterator itr = deviceItems.iterator();
                    while (itr.hasNext()) {
                        DeviceItem item = (DeviceItem) itr.next();
                        //过滤门铃类设备
                        if (item.type() == 3 && (item.type() == 3 || item.type() == 8) && item.isOwned()) {
                            devices.add(item);
                        }
                    }
                    // With no matching devices the list is hidden and the empty view shown.
                    if (devices == null || devices.size() <= 0) {
                        deviceListView.setVisibility(View.GONE);
                        noContentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorcode));
                }
                // Runs on both success and failure, so the list always redraws after this reply.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Expects {"data":[{"trigger_physical_id":"A1","untrigger":1}, ...]}, which yields {"A1"=1}.
     * Entries lacking either key are skipped. A JSONException stops parsing and returns the
     * entries gathered so far, or an empty map if "data" is missing.
     */
    private HashMap parseTriggerStates(JSONObject json) {
        JSONObject response = new JSONObject();
        HashMap statesMap = new HashMap();
        try {
            JSONArray jarr = json.getJSONArray("data");
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject subJson = jarr.getJSONObject(i);
                if (subJson.has("trigger_physical_id") && subJson.has("untrigger")) {
                    statesMap.put(subJson.getString("trigger_physical_id"), subJson.getInt("untrigger"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statesMap;
    }

    /**
     * Reads the outer triggerStates, accessItem and helper calls directly, so it must stay an
     * inner class.
     */
    public class DeviceListAdapter extends BaseAdapter {
        private List devices;
        private Context context;


        public DeviceListAdapter(Context context, List devices) {
            this.context = context;
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row position serves as the item id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows inflate the layout and cache their views in a ViewHolder; recycled rows
            // take the holder from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, AppResources.layout.item_trigger_devices, null);
                holder.iconView = convertView.findViewById(AppResources.id.iv_device_icon);
                holder.nameView = convertView.findViewById(AppResources.id.tv_device_name);
                holder.contentView = convertView.findViewById(AppResources.id.tv_device_trigger_content);
                holder.switchView = convertView.findViewById(AppResources.id.item_iv_switch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Final so the listeners below capture the device at this position; they are set again
            // on each bind, so a recycled row acts on the device it now shows.
            final DeviceItem deviceItem = (DeviceItem) devices.get(position);

            ImageLoader.setViewImage(holder.iconView, UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(deviceItem.device_model)));
            holder.nameView.setText(deviceItem.device_name);
            holder.contentView.setText("ID:" + deviceItem.physical_id);

            //初始化已启用列表
            holder.switchView.setSwitchState((triggerStates.containsKey(deviceItem.physical_id) && (int) triggerStates.get(deviceItem.physical_id) == 1 ? 1 : 0));

            // Toggles 1 to 0 and any other state to 1, sets the switch to state 2 while the
            // request runs, then sets it to the target on success or to 3 on failure.
            View.OnClickListener switchOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int nStateNow = holder.switchView.getState();
                    int nTarget = 1;

                    if (nStateNow == 1) nTarget = 0;

                    holder.switchView.setState(2);
                    // Final copy so the inner callback can read the chosen target.
                    final int target = nTarget;

                    DeviceApi.setAccessTriggerDevice(accessItem, deviceItem, nTarget, new MomentCallbacks.ResultListener() {
                        @Override
                        public void onResult(int result) {
                            holder.switchView.setState(ErrorCodes.isSuccess(result) ? (target == 0 ? 0 : 1) : 3);
                            if (ErrorCodes.isSuccess(result)) {
                                //设置状态成功后记录当前值
                                triggerStates.put(deviceItem.physical_id, target == 0 ? 0 : 1);
                            } else {
                                AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    });
                }
            };

            // Sends the checked value as given, shows loading while the request runs and stores
            // that value in triggerStates on success.
            LoadingSwitch.OnCheckedChangedListener listener = new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, final int checked) {
                    holder.switchView.setLoading(true);
                    DeviceApi.setAccessTriggerDevice(accessItem, deviceItem, checked, new MomentCallbacks.ResultListener() {
                        @Override
                        public void onResult(int result) {
                            holder.switchView.setLoading(false);
                            if (ErrorCodes.isSuccess(result)) {
                                triggerStates.put(deviceItem.physical_id, checked);
                            } else {
                                AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                                // Rebinds the rows so the switch shows the last saved state.
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            };
            holder.switchView.setOnClickListener(switchOnClickListener);
            holder.switchView.setOnCheckedChangedListener(listener);

            return convertView;
        }

        private class ViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView contentView;
            LoadingSwitch switchView;
        }
    }
}
