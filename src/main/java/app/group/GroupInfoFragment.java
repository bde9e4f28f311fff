/*
 * Shows a group's member devices and lets the user edit or delete the group. onInitData reads the
 * group and a source flag from the arguments, then loadMembers resolves groupItem.members into
 * device objects and installs a fresh adapter. Edits come back as event 333: onDeviceUpdated
 * copies the name and members into groupItem and calls refreshGroup. Its save callback posts event
 * 338, which reruns loadMembers. Deleting asks for confirmation first; deleteGroup then reports
 * the source flag in arg1 of its event.
 */
package app.group;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.activity.StandardActivity3;
import com.cydedex.ui.devset.DeviceSettingFragment;

import account.DeviceManager;

import app.api.MomentCallbacks;
import app.devset.SharedDeviceSettingFragment;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util.TypeChecks;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.ToastUtils;
import app.util2.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Resolved member devices. Each successful query in loadMembers replaces the contents, and
     * both the adapter and onItemClick read entries by position as DeviceItem.
     */
    private List members = new ArrayList();
    /**
     * The group being shown; event 333 updates its gname and members in place.
     */
    private DeviceItem groupItem;
    private ListView listView;
    private DeviceInfoAdapter adapter;
    private TextView countView;
    private View editView;
    private View deleteView;
    private Dialog loadingDialog;
    private LinearLayout contentLayout;
    private TextView emptyTipView;
    /**
     * Read from the arguments, defaulting to false, and reported after a delete.
     */
    private boolean fromDeviceManager = false;

    /**
     * Sends groupItem.physical_id to deleteGroupById. On success it posts event 332 and closes.
     */
    private void deleteGroup()
    {
        // The callback dismisses the stored dialog whichever way the call ends.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceManager.getInstance().deleteGroupById(groupItem.physical_id, new MomentCallbacks.ObjectListener<DeviceItem>()
        {
            @Override
            public void onObject(int rtn, DeviceItem item)
            {
                if (loadingDialog != null)
                {
                    loadingDialog.dismiss();
                }

                if (ErrorCodes.isSuccess(rtn))
                {
                    ToastUtils.showShortToastRes(AppResources.string.tip_operation_success);
                    EventMessage msg = new EventMessage(332);
                    // 1 when the screen was opened with the device-manager flag set, 0 otherwise.
                    msg.arg1 = fromDeviceManager ? 1 : 0;
                    NavigationHelper.openPlayer(msg);
                    close();
                }
                else
                {
                    ToastUtils.showShortToastRes(AppResources.string.tip_operation_failed);
                }
            }
        });
    }

    /**
     * Writes the two argument keys that onInitData reads back.
     */
    public static GroupInfoFragment newInstance(DeviceItem item, boolean fromDeviceManager)
    {
        GroupInfoFragment fragment = new GroupInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putBoolean("extra_is_from_device_manager_fragment", fromDeviceManager);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows a loading dialog and refreshes the device list. Page callbacks are ignored, and once
     * saved, event 338 with this group is posted. The dialog is not dismissed here: loadMembers,
     * run for event 338, finds it still showing, reuses it, and dismisses it when the member query
     * returns.
     */
    private void refreshGroup()
    {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceManager.getInstance().refreshDevices(new DeviceManager.PagedLoadCallback()
        {
            @Override
            public void onPage(int page, boolean hasMore, List deviceList)
            {
            }

            @Override
            public void onSaved(boolean result, List deviceList)
            {
                NavigationHelper.openPlayer(new EventMessage(338, groupItem));
            }
        });
    }

    private void loadMembers()
    {
        // The showing check avoids stacking a second dialog on one left open by refreshGroup.
        if (loadingDialog == null || !loadingDialog.isShowing())
        {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        }

        // The count comes from the id list before the query: three member ids show 3 even if fewer
        // devices resolve, and a null list shows 0.
        if (groupItem.members != null)
        {
            countView.setText(getString(AppResources.string.txt_added_device, groupItem.members.size()));
        }
        else
        {
            countView.setText(getString(AppResources.string.txt_added_device, 0));
        }
        DeviceManager.getInstance().queryDevicesByIds(groupItem.members, new DeviceManager.DeviceListCallback()
        {
            @Override
            public void onResult(List devices)
            {
                if (loadingDialog != null)
                {
                    loadingDialog.dismiss();
                }
                // A null result keeps the previous members and adapter, but the empty state is
                // still recomputed from them.
                if (devices != null)
                {
                    GroupInfoFragment.this.members.clear();
                    GroupInfoFragment.this.members.addAll(devices);
                    // A new adapter is set instead of notifying the old one; both read the same
                    // members list.
                    adapter = new DeviceInfoAdapter();
                    listView.setAdapter(adapter);
                }

                updateEmptyState();
            }
        });
    }

    /**
     * Shows the list section when there is at least one member and the empty tip otherwise; a null
     * or empty list counts as empty.
     */
    private void updateEmptyState()
    {
        if (members != null && members.size() > 0)
        {
            contentLayout.setVisibility(View.VISIBLE);
            emptyTipView.setVisibility(View.GONE);
        }
        else
        {
            contentLayout.setVisibility(View.GONE);
            emptyTipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the "device_item" argument. loadMembers writes countView and listView, so those views
     * must already be bound.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        groupItem = (DeviceItem)serializeFromArguments("device_item");
        fromDeviceManager = booleanFromArguments("extra_is_from_device_manager_fragment", fromDeviceManager);
        setTitle(groupItem.gname);
        loadMembers();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == AppResources.id.item_edit_group)
        {
            // Opens GroupEditFragment on this groupItem; its successful save posts event 333,
            // which onDeviceUpdated handles.
            startFragment(GroupEditFragment.newEditInstance(groupItem));
        }
        else if (id == AppResources.id.item_delete_group)
        {
            DialogUtils.showAlertDialogResDefault(activity, AppResources.string.txt_group_dlg_delete, AppResources.string.cancel, AppResources.string.txt_confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        // Only confirming deletes; cancelling or dismissing the dialog does
                        // nothing.
                        case DialogInterface.BUTTON_POSITIVE:
                            deleteGroup();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Opens member settings in StandardActivity3. Owned devices pass only the physical id to
     * DeviceSettingFragment, and other devices pass the whole item to SharedDeviceSettingFragment.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object tag = members.get(position);
        DeviceItem item = (DeviceItem)tag;

        Intent intent = new Intent(activity, StandardActivity3.class);
        if (item.isOwned())
        {
            intent.putExtra("extra_fragment", DeviceSettingFragment.class);
            intent.putExtra("extra_physical_id", item.physical_id);
        }
        else
        {
            intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
            intent.putExtra("device_item", item);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void initViews()
    {
        contentLayout = (LinearLayout)findView(AppResources.id.ll_content);
        emptyTipView = (TextView)findView(AppResources.id.tv_empty_tips);

        countView = (TextView)findView(AppResources.id.tv_count_added_devs);
        listView = (ListView)findView(AppResources.id.list_view);

        editView = findView(AppResources.id.item_edit_group);
        deleteView = findView(AppResources.id.item_delete_group);

        editView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected boolean shouldShowToolbar()
    {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(AppResources.layout.group_fragment_dev_infos, null);
    }

    @Override
    protected void onDeviceUpdated(EventMessage msg)
    {
        super.onDeviceUpdated(msg);
        switch (msg.what)
        {
            // Adopts the edited name and members, then refreshes devices so that event 338
            // rebuilds the list.
            case 333:
                DeviceItem item = (DeviceItem)msg.obj;
                groupItem.gname = item.gname;
                groupItem.members = item.members;

                setTitle(item.gname);

                refreshGroup();
                break;
            // Rebuilds the member list, whether the event was posted by refreshGroup or by another
            // sender.
            case 338:
                loadMembers();
                break;
            default:
                break;
        }
    }

    /**
     * Read-only counterpart of the add screen's adapter: there is no checkbox or row listener, and
     * taps reach onItemClick through the ListView.
     */
    private class DeviceInfoAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // CommonUtils.isListEmpty guards the count, so an empty list gives zero rows.
            return !CommonUtils.isListEmpty(members) ? members.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return !CommonUtils.isListEmpty(members) ? members.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DeviceInfoHolder holder;
            if (convertView == null)
            {
                convertView = View.inflate(getContext(), AppResources.layout.group_item_device_info, null);
                holder = new DeviceInfoHolder();
                holder.nameView = convertView.findViewById(AppResources.id.tv_device_name);
                holder.descView = convertView.findViewById(AppResources.id.tv_desc);
                holder.iconView = convertView.findViewById(AppResources.id.iv_device_icon);
                holder.divider = convertView.findViewById(AppResources.id.divider_line);
                convertView.setTag(holder);
            }
            else
            {
                holder = (DeviceInfoHolder)convertView.getTag();
            }
            Object tag = members.get(position);
            DeviceItem device = (DeviceItem)tag;
            holder.nameView.setText(device.device_name);
            // The description appears only for devices with a non-empty from_email, filled into
            // the txt_item_device_mode_from format; otherwise it is hidden and the name stands
            // alone.
            if (!TextUtils.isEmpty(device.from_email))
            {
                holder.descView.setVisibility(View.VISIBLE);
                String format = String.format(getResources().getString(AppResources.string.txt_item_device_mode_from), device.from_email);
                holder.descView.setText(format);
            }
            else
            {
                holder.descView.setVisibility(View.GONE);
            }
            // 分组类型（type 为 ff ff）没有模型，单独处理图标
            if (device.type() == 65535)
            {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_group);
            }
            else if (device.type() == 0x20)
            {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_ceiling_lamp);
            }
            else if (device.type() == 0x21)
            {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_curtain_third);
            }
            else if (device.type() == 29)
            {
                holder.iconView.setImageResource(AppResources.drawable.product_icon_lock);
            }
            else
            {
                // Same icon rules as the add screen: model-less devices of a target type get a
                // local icon, and the rest show dev_icon_ipc until the model icon loads from its
                // URL.
                if (TextUtils.isEmpty(device.device_model) && TypeChecks.isTargetType(device.type()))
                {
                    holder.iconView.setImageResource(AccessItem.getAccIcon(device.type()));
                }
                else
                {
                    holder.iconView.setImageResource(AppResources.drawable.dev_icon_ipc);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(device.device_model)), holder.iconView, 100, 100);
                }

            }
            // The last row drops its divider so the list ends without a trailing line.
            if (position == getCount() - 1)
            {
                holder.divider.setVisibility(View.GONE);
            }
            else
            {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class DeviceInfoHolder
        {
            TextView nameView;
            TextView descView;
            SimpleDraweeView iconView;
            View divider;
        }
    }
}
