/*
 * Lists the doorbell triggers linked to a device and lets the user switch each one on or off.
 * onCreate reads the device from the "device_item" argument, and initViews installs the adapter
 * and calls initData, which either fills doorChimes from the server or shows the empty view. Each
 * row looks up its trigger device asynchronously for name, id and icon. Its switch sends a trigger
 * update whose callback writes the new state into the shared list and refreshes the adapter.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.List;

import account.DeviceManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

/**
 * 关联门铃
 */

public class DoorChimeFragment extends BaseFragment
{
    private ListView listView;
    private TextView emptyView;
    private Dialog loadingDialog = null;
    DoorChimeAdapter adapter;
    DeviceItem device;
    /**
     * Raw list, set only by a successful, non-empty response. The adapter treats null as zero
     * rows, and the switch callback writes items back into it by position.
     */
    List doorChimes;
    /**
     * Fetched from DeviceManager.getInstance() on the first row bind.
     */
    private DeviceManager deviceRepository;

    private void initData()
    {
        // A failed or empty response hides the list and shows the empty view. Success replaces the
        // list and refreshes the adapter.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceApi.getDoorChimeList(device.physical_id, device.type(), new MomentCallbacks.ListListener()
        {
            @Override
            public void onResult(int code, List list)
            {
                dismissLoading();

                if (ErrorCodes.isSuccess(code) && list != null && list.size() > 0)
                {
                    doorChimes = list;
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void dismissLoading()
    {
        // Nulling the field makes a second call do nothing.
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static DoorChimeFragment newInstance(DeviceItem item)
    {
        DoorChimeFragment result = new DoorChimeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        result.setArguments(bundle);
        return result;
    }

    @Override
    protected void initExtra(Bundle bundle)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initData reads device.physical_id and device.type(), so this field must be set before
        // initData runs.
        device = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void initViews()
    {
        setTitle(AppResources.string.txt_setting_item_door_chime);
        listView = (ListView) findView(AppResources.id.lv_door_bell);
        emptyView = (TextView) findView(AppResources.id.tv_empty);

        adapter = new DoorChimeAdapter();
        listView.setAdapter(adapter);
        // The adapter is attached before the request, so getCount returns 0 until doorChimes is
        // filled.
        initData();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(AppResources.layout.fragment_door_chime_setting, container, false);
    }

    class DoorChimeAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if (doorChimes != null && doorChimes.size() > 0)
            {
                return doorChimes.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            return doorChimes.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ChimeViewHolder holder;
            // A row view is inflated only when none is offered for reuse, and its holder travels
            // with it as the view's tag.
            if (convertView == null)
            {
                convertView = View.inflate(context, AppResources.layout.item_devset_door_chime_trigger, null);
                holder = new ChimeViewHolder();
                holder.nameView = convertView.findViewById(AppResources.id.tv_device_name);
                holder.idView = convertView.findViewById(AppResources.id.tv_device_id);
                holder.iconView = convertView.findViewById(AppResources.id.sdv_icon);
                holder.switchView = convertView.findViewById(AppResources.id.ls_switch);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ChimeViewHolder) convertView.getTag();
            }

            bindView(position, holder);

            return convertView;
        }

        private void bindView(final int position, final ChimeViewHolder holder)
        {
            final DoorChimeInfo info = (DoorChimeInfo) doorChimes.get(position);
            // boundInfo records which item the holder now shows. The async lookup compares against
            // it, so a reply that arrives after the row was reused for another item is ignored.
            holder.boundInfo = info;
            holder.switchView.setSwitchState(info.trigger_on);

            if (null == deviceRepository)
            {
                deviceRepository = DeviceManager.getInstance();
            }

            // Name, id and icon arrive asynchronously. They are cleared first, so when no device is
            // found for the trigger id those fields stay empty.
            holder.nameView.setText("");
            holder.idView.setText("");
            holder.iconView.setImageURI((String) null);
            // Looks up the device by trigger_device_id. A null result leaves the cleared fields
            // empty.
            deviceRepository.getDeviceAsync(info.trigger_device_id, new DeviceManager.DeviceItemCallback()
            {
                @Override
                public void onDevice(DeviceItem deviceItem)
                {
                    if (deviceItem != null && holder.boundInfo == info)
                    {
                        holder.nameView.setText(deviceItem.getDeviceName());
                        holder.idView.setText(String.format(context.getString(AppResources.string.device_setting_device_id), deviceItem.physical_id));

                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(deviceItem.device_model)), holder.iconView);
                    }
                }
            });

            // A new listener is made on every bind and carries this row's holder, item and
            // position.
            holder.switchView.setOnCheckedChangedListener(new SwitchChangeListener(this, holder, info, position));
        }

        class ChimeViewHolder
        {
            TextView nameView;
            TextView idView;
            SimpleDraweeView iconView;
            LoadingSwitch switchView;
            DoorChimeInfo boundInfo;
        }

        class SwitchChangeListener implements LoadingSwitch.OnCheckedChangedListener
        {
            final DoorChimeAdapter adapter;
            final ChimeViewHolder holder;
            final DoorChimeInfo info;
            final int position;

            SwitchChangeListener(DoorChimeAdapter adapter, ChimeViewHolder holder, DoorChimeInfo info, int position)
            {
                this.adapter = adapter;
                this.holder = holder;
                this.info = info;
                this.position = position;
            }

            @Override
            public void onCheckedChanged(View view, int newState)
            {
                holder.switchView.setLoading(true);
                // The requested state comes from the stored trigger_on, not from newState: 1
                // becomes 0, and any other value, such as 0, becomes 1.
                final int state = info.trigger_on == 1 ? 0 : 1;
                // The fragment's device is sent as the owner, together with the row's trigger
                // device id and type.
                DeviceApi.setDeviceTrigger(device.physical_id, device.type(), info.trigger_device_id, info.trigger_device_type, state, new ToggleResultCallback(this, state));
            }

            class ToggleResultCallback implements MomentCallbacks.ResultListener
            {
                final SwitchChangeListener listener;
                final int newState;

                ToggleResultCallback(SwitchChangeListener l, int s)
                {
                    this.listener = l;
                    this.newState = s;
                }

                @Override
                public void onResult(int code)
                {
                    // Loading stops on both outcomes, using the holder captured when the listener
                    // was made. On success the same info object is stored back at its position,
                    // and the list is redrawn so the switch is rebound from trigger_on.
                    listener.holder.switchView.setLoading(false);
                    if (ErrorCodes.isSuccess(code))
                    {
                        info.trigger_on = newState;
                        doorChimes.set(position, info);
                        // Qualified with DoorChimeFragment.this because SwitchChangeListener's own
                        // adapter field would otherwise shadow the fragment's adapter.
                        DoorChimeFragment.this.adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // On failure, trigger_on is left unchanged, the switch's cancel is called,
                        // and a fixed error string is shown.
                        listener.holder.switchView.cancel();
                        AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                    }
                }
            }
        }
    }
}
