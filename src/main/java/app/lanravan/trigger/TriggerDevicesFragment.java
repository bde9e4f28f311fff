/*
 * Shows the devices that can act as triggers for one access item and lets the user switch each
 * trigger on or off. onCreate reads both items from the arguments, then bindViews finds the views
 * and calls initData, which needs those views and items already set. initData starts two requests.
 * One fills accessItems with passive devices, leaving out some types. The other fills
 * triggerStates, keyed by physical id. Either reply can arrive first, and each one refreshes the
 * adapter, so rows show the switch off until the states arrive.
 */
package app.lanravan.trigger;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

public class TriggerDevicesFragment extends BaseFragment {

    private TextView tipsView;
    private ListView deviceList;
    private View noTriggerContainer;

    /**
     * Holds the filtered rows that the adapter reads; it is cleared and refilled on each list
     * result.
     */
    private List accessItems = null;
    private Dialog loadingDialog = null;


    private DeviceItem deviceItem;
    AccessItem accessItem;
    /**
     * Maps a trigger physical id to its "untrigger" value; a row's switch shows on only when that
     * value is 1.
     */
    HashMap triggerStates;

    private TriggerDeviceAdapter adapter;

    private void initData() {
        // Created before any request starts, so getView can read the map even if the device list
        // arrives before the states.
        triggerStates = new HashMap();
        accessItems = new ArrayList<>();
        adapter = new TriggerDeviceAdapter();
        deviceList.setAdapter(adapter);
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        DeviceApi.getPassiveDeviceList(deviceItem, new MomentCallbacks.ListResultListener() {
            @Override
            public void onResult(int result, List list) {
                // The loading dialog and the views are touched only while isAlive reports true.
                if (isAlive()) {
                    dismissLoading();
                    if (!ErrorCodes.isSuccess(result)) {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                    } else {
                        // Clearing first keeps a repeated result from adding duplicate rows.
                        accessItems.clear();
                        for (AccessItem item : (List<AccessItem>) list) {
                            int type = item.device_type;
                            // Items of type 17 or 18 never appear in the list.
                            if (type != 18 && type != 17) {
                                accessItems.add(item);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // With no rows left, the list and tips are hidden and the empty-state
                        // container is shown instead.
                        if (accessItems == null || accessItems.size() <= 0) {
                            deviceList.setVisibility(View.GONE);
                            tipsView.setVisibility(View.GONE);
                            noTriggerContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // Runs alongside the list request without waiting for it; on success the whole map is
        // replaced, not merged.
        DeviceApi.getAlarmers(accessItem.physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                if (ErrorCodes.isSuccess(code)) {
                    triggerStates = parseTriggerStates(json);
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The argument keys must match the ones onCreate reads back, and both items are stored as
     * Serializable.
     */
    public static TriggerDevicesFragment newInstance(DeviceItem dev, AccessItem acc) {
        TriggerDevicesFragment fragment = new TriggerDevicesFragment();
        Bundle b = new Bundle();
        b.putSerializable("device_item", dev);
        b.putSerializable("access_item", acc);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void setupTitle(Bundle savedInstanceState) {
        setTitle(R.string.sound_light_setting_trigger_dev_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceItem = (DeviceItem) serializeFromArguments("device_item");
        this.accessItem = (AccessItem) serializeFromArguments("access_item");
    }

    @Override
    protected void bindViews() {
        deviceList = (ListView) findView(R.id.lv_trigger_devices_list);
        tipsView = (TextView) findView(R.id.tv_trigger_devices_tips);
        noTriggerContainer = findView(R.id.container_no_trigger_dev);
        // Runs after the views are found, because initData sets the adapter on deviceList and may
        // change view visibility.
        initData();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_sound_light_trigger_devices, null);
    }

    /**
     * Builds a map from trigger physical id to untrigger value. For example, data
     * [{"trigger_physical_id":"A1","untrigger":1},{"trigger_physical_id":"B2"}] gives {"A1"=1},
     * because entries missing either key are skipped. On a JSONException the entries read so far
     * are returned, so a missing "data" array gives an empty map.
     */
    private HashMap parseTriggerStates(JSONObject json) {
        HashMap map = new HashMap();
        try {
            JSONArray array = json.getJSONArray("data");
            for(int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                if (o.has("trigger_physical_id") && o.has("untrigger"))
                    map.put(o.getString("trigger_physical_id"), o.getInt("untrigger"));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public class TriggerDeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accessItems == null ? 0 : accessItems.size();
        }

        @Override
        public Object getItem(int position) {
            return accessItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Device types whose trigger is always on and cannot be switched
        private boolean isAlwaysOn(int type) {
            switch (type) {
                case 11:
                case 12:
                case 13:
                return true;
            }

            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            final ViewHolder holder;
            // Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
            // gets its holder back from that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                v = View.inflate(context, R.layout.item_trigger_devices, null);
                holder.iconView = v.findViewById(R.id.iv_device_icon);
                holder.nameText = v.findViewById(R.id.tv_device_name);
                holder.contentText = v.findViewById(R.id.tv_device_trigger_content);
                holder.switchView = v.findViewById(R.id.item_iv_switch);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            final AccessItem item = (AccessItem) accessItems.get(position);
            // Shows a local icon for the device type first, then asks the image loader to load the
            // model's icon from a token-signed URL.
            holder.iconView.setImageResource(AccessItem.getAccIcon(item.device_type));
            ImageLoader.setViewImage(holder.iconView, UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(item.device_model)));
            holder.nameText.setText(item.device_name);
            holder.contentText.setText("ID:" + item.physical_id);
            // A missing id, or any value other than 1, shows the switch as 0.
            holder.switchView.setSwitchState(triggerStates.containsKey(item.physical_id) && (Integer)triggerStates.get(item.physical_id) == 1 ? 1 : 0);
            // Always-on types are forced to 1 and disabled. The else branch re-enables the switch,
            // because a recycled view may have been disabled by an earlier row.
            if (isAlwaysOn(item.device_type)) {
                holder.switchView.setSwitchState(1);
                holder.switchView.setEnabled(false);
            } else {
                holder.switchView.setEnabled(true);
                // A new listener is set on each bind, so a recycled switch acts on this row's item
                // and holder rather than the previous row's.
                holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                    @Override
                    public void onCheckedChanged(View view, final int checked) {
                        // The switch stays in its loading state until the request reports back.
                        holder.switchView.setLoading(true);
                        DeviceApi.setAccessTrigger(accessItem, item, checked, new MomentCallbacks.ResultListener() {
                            @Override
                            public void onResult(int result) {
                                holder.switchView.setLoading(false);
                                if (ErrorCodes.isSuccess(result)) {
                                    // On success the new value is stored on the item and in the
                                    // map, so later rebinds keep showing it.
                                    item.buzzer_trigger = checked;
                                    triggerStates.put(item.physical_id, checked);
                                } else {
                                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                                    // Rebinds the rows so the switch shows the last saved state.
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
            }

            return v;
        }

        /**
         * Caches the row's child views so getView does not have to look them up again on each
         * rebind.
         */
        class ViewHolder {
            ImageView iconView;
            TextView nameText;
            TextView contentText;
            LoadingSwitch switchView;
        }
    }
}
