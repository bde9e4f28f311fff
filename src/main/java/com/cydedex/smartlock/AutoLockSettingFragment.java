/*
 * Shows five auto-lock durations as a single-choice list, checks the one matching the device's
 * current lock_duration, and sends the chosen number of seconds to the hub when Save is tapped.
 * onCreate reads the device from the "device_item" argument. initViews fills items through
 * initData and then binds the adapter. Row taps and the Save click share selectedIndex. A
 * successful save writes the new duration into deviceItem, posts event 415 carrying it, and closes
 * the page; a failed one only dismisses the loading dialog.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.DialogUtils;

/**
 * 自动锁门设置
 */
public class AutoLockSettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read from arguments in onCreate. initData may rewrite its lock_duration, and a successful
     * save stores lockTime in it before it is posted with event 415.
     */
    private DeviceItem deviceItem;
    private ListView listView;
    private TextView titleView;
    /**
     * lockSeconds and lockLabels are parallel arrays of seconds and their labels. For example, index
     * 3 is 60 and "1 minute", so both must keep the same length and order.
     */
    private int[] lockSeconds = { 10, 20, 30, 60, 180 };
    private String[] lockLabels = { "10 seconds", "20 seconds", "30 seconds", "1 minute", "3 minutes"};
    /**
     * items holds one LockDurationItem per entry of lockSeconds. The adapter shares this same list, so
     * changes to items show up after notifyDataSetChanged.
     */
    private List items = new ArrayList<>();
    private TextView saveView;
    private LockDurationAdapter adapter;
    /**
     * Index into lockSeconds and items. It is set by initData to the device's current duration,
     * moved by row taps, and read by the Save click.
     */
    private int selectedIndex = 0;
    /**
     * Created only while null and only when setHubDevices returns true. The reply callback
     * dismisses it if it is showing.
     */
    Dialog loadingDialog = null;

    /**
     * 保存锁门时长
     */
    private void saveLockDuration(final int lockTime) {
        // lockTime is in seconds and is one of the values in lockSeconds.
        JSONArray hubArray = new JSONArray();
        // For "1 minute" the body becomes a one-element array like [{"physical_id": <id>,
        // "lock_duration": 60}].
        JSONObject hubObject = new JSONObject();
        try {
            hubObject.put("physical_id", deviceItem.physical_id);
            hubObject.put("lock_duration", lockTime);
            hubArray.put(hubObject);
        } catch (JSONException e) {
            // On a JSONException the request is still sent with whatever fields were put before
            // the failure.
            e.printStackTrace();
        }

        // The request is started first, and the dialog is created only if the call reports it was
        // started; the callback checks for null because it may run while no dialog exists.
        if(DeviceApi.setHubDevices(deviceItem, hubArray.toString(), new HttpRequestManager.OnHttpResultListener() {
			@Override
			public void onHttpResult(int operateId, JSONObject jsonObject) {
				if(loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
                // On failure deviceItem keeps its old duration and the page stays open, so the
                // user can save again.
                if (ErrorCodes.isSuccess(operateId)) {
                    deviceItem.lock_duration = lockTime;
                    EventMessage message = new EventMessage();
                    // SmartLockSettingFragment handles event 415 by replacing its own deviceItem
                    // with the object in obj.
                    message.what = 415;
                    message.obj = deviceItem;
                    NavigationHelper.openPlayer(message);
                    finishPage();
                }
			}
		}) && loadingDialog == null) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        }
    }

    private void initData() {
        items.clear();
        // A lock_duration of 0 counts as unset and is written back as 20. A value not found in
        // lockSeconds leaves every row unchecked and selectedIndex at 0, so saving would send 10.
        if (deviceItem.lock_duration == 0)
            deviceItem.lock_duration = 20;
        // Rows follow lockSeconds order, so a row's position equals its index in lockSeconds;
        // lockLabels must be at least as long.
        for (int i = 0; i < lockSeconds.length; i++) {
            LockDurationItem duration = new LockDurationItem();
            duration.setData(lockLabels[i]);
            if (deviceItem.lock_duration == lockSeconds[i]) {
                duration.setbCheck(true);
                selectedIndex = i;
            } else {
                duration.setbCheck(false);
            }
            items.add(duration);
        }
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        // initViews also writes the same text straight into the toolbar title view.
        setTitle("Auto Locking");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_save:
                // With a device at 30 seconds and no taps, selectedIndex is 2 and 30 is sent
                // again.
                saveLockDuration(lockSeconds[selectedIndex]);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews runs, because initData reads deviceItem.lock_duration.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void initViews() {
        // Fills items before the adapter is created, so the first layout already shows all five
        // rows with the current one checked.
        initData();
        listView = (ListView) findView(R.id.lv_lock);
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Auto Locking");
        saveView = (TextView) findView(R.id.text_save);
        saveView.setOnClickListener(this);
        adapter = new LockDurationAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps exactly one row checked: every row is cleared and then the tapped one is
                // set.
                for(int i = 0;i < items.size(); i++){
                    ((LockDurationItem)items.get(i)).setbCheck(false);
                }
                ((LockDurationItem)items.get(position)).setbCheck(true);
                selectedIndex = position;
                // The adapter reads the same list, so it only needs to redraw.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // The container is passed only for layout params; attachToRoot is false because the
        // fragment attaches the view itself.
        return inflater.inflate(R.layout.fragment_smarklock_setting_lockafter, container, false);
    }

    /**
     * 锁门时长的数据类，和界面显示相关联。
     */
    class LockDurationItem implements Serializable {
        public String getData() {
            return data;
        }

        public Boolean getbCheck() {
            return bCheck;
        }

        private String data;
        /**
         * initData sets this on every item, so the unboxing comparison in getView never sees null.
         */
        private Boolean bCheck;

        public void setData(String data) {
            this.data = data;
        }

        public void setbCheck(Boolean bCheck) {
            this.bCheck = bCheck;
        }
    }

    /**
     * 锁闭时长数据适配器，以及View类
     */
    class LockDurationAdapter extends BaseAdapter {
        /**
         * The same list instance as the fragment's items, so the fragment's check changes are seen
         * here.
         */
        private List items;

        public LockDurationAdapter(List items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener relies on position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LockDurationViewHolder holder;
            // A new row is inflated and its holder stored in the tag only when there is no
            // recycled view; recycled rows reuse the holder and skip findViewById.
            if (null == convertView) {
                convertView = View.inflate(getContext(), R.layout.item_smartlocl_after, null);
                holder = new LockDurationViewHolder();
                holder.rowLayout = convertView.findViewById(R.id.rl_prority);
                holder.labelView = convertView.findViewById(R.id.tv_priority);
                holder.checkIcon = convertView.findViewById(R.id.img_priority);
                convertView.setTag(holder);
            } else {
                holder = (LockDurationViewHolder) convertView.getTag();
            }
            holder.labelView.setText(((LockDurationItem) items.get(position)).getData());
            // Unchecked rows use GONE, so a recycled row that was checked loses its icon.
            if (((LockDurationItem) (items.get(position))).getbCheck() == true) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class LockDurationViewHolder {
            private RelativeLayout rowLayout;
            private TextView labelView;
            private ImageView checkIcon;
        }
    }
}
