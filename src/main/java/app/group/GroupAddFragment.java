/*
 * Lets the user pick devices for a new group, name it, and create the group on the server.
 * initViews binds the list and the count label. onInitData then loads devices into items, and
 * SelectDeviceAdapter renders one row per device. Tapping a supported row flips that item's
 * selected flag and, through updateSelectedCount, the shared selectedIds set that drives the
 * label. A name arriving as event 335 is put into the name item. onRightClick sends that name with
 * the joined ids and closes only on success. GroupEditFragment reuses all of this state with
 * groupItem set.
 */
package app.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.TitleBarActivity;
import com.cydedex.support.widget.itemview.TextTextItemView;

import account.DeviceManager;

import app.api.MomentCallbacks;
import app.home.DeviceListLoader;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util.TypeChecks;
import app.util2.DialogUtils;
import app.util2.ToastUtils;
import app.util2.UrlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupAddFragment extends TitleBarActivity implements View.OnClickListener
{
    /**
     * Shared by the load in onInitData and the save in onRightClick; each callback dismisses
     * whatever dialog is stored here at that moment.
     */
    protected Dialog loadingDialog;

    /**
     * Physical ids of the chosen devices, used as Strings. Being a set, choosing the same device
     * twice counts once. It, not the per-row selected flags, decides what is sent to the server
     * and the number shown in the count label.
     */
    protected HashSet selectedIds = new HashSet();

    protected TextView countView;
    protected TextTextItemView nameItem;
    protected ListView listView;
    /**
     * One entry per loaded device in load order; the adapter reads it by position, so row index
     * equals list index.
     */
    protected List<SelectableItem> items = new ArrayList<>();
    protected SelectDeviceAdapter adapter;
    /**
     * Stays null on this screen; GroupEditFragment fills it with the group being edited, and the
     * row click listener uses null versus non-null to tell creating from editing.
     */
    protected DeviceItem groupItem;

    public static GroupAddFragment newInstance()
    {
        return new GroupAddFragment();
    }

    @Override
    protected void onLeftClick()
    {
        close();
    }

    /**
     * An empty name stops here with a toast and no request. Otherwise a loading dialog covers the
     * call; on success event 334 is posted and the screen closes, while on failure it stays open
     * with the current selection so the user can retry.
     */
    @Override
    protected void onRightClick()
    {
        String groupName = nameItem.getValueView().getText().toString();
        if (!TextUtils.isEmpty(groupName))
        {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);

            DeviceManager.getInstance().createGroupOnServer(groupName, joinSelectedIds(), new MomentCallbacks.ObjectListener<DeviceItem>()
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
                        NavigationHelper.openPlayer(new EventMessage(334));
                        close();
                    }
                    else
                    {
                        ToastUtils.showShortToastRes(AppResources.string.tip_operation_failed);
                    }
                }
            });
        }
        else
        {
            ToastUtils.showShortToastRes(AppResources.string.txt_group_name_cannot_be_null);
        }
    }

    /**
     * Copies selectedIds into a new list of Strings, which GroupEditFragment stores as the group's
     * members after a successful update; the order follows HashSet iteration, not the order of
     * selection.
     */
    protected List getSelectedList()
    {
        List list = new ArrayList();
        for (String id : (HashSet<String>) selectedIds)
        {
            list.add(id);
        }
        return list;
    }

    /**
     * Joins the selected ids with '-' between them. For ids a and b the builder holds "a-b-", and
     * dropping the last character gives "a-b". With nothing selected the builder is never read and
     * the result is the empty string.
     */
    protected String joinSelectedIds()
    {
        String ret = "";
        StringBuilder builder = new StringBuilder();
        for (String id : (HashSet<String>) selectedIds)
        {
            builder.append(id);
            builder.append("-");
        }

        // Trimming only happens when something was appended, since substring with length minus one
        // on an empty string would throw.
        if (selectedIds.size() > 0)
        {
            ret = builder.toString();
            ret = ret.substring(0, ret.length() - 1);
        }

        return ret;
    }

    /**
     * Adds or removes devId and then always rewrites the count label from the set size. A null or
     * empty id skips the set change, which is how initViews and the load callback refresh the
     * label alone. Removing an id that is not present changes nothing.
     */
    protected void updateSelectedCount(String devId, boolean toAdd)
    {
        if (!TextUtils.isEmpty(devId))
        {
            if (toAdd)
            {
                selectedIds.add(devId);
            }
            else
            {
                if (selectedIds.contains(devId))
                {
                    selectedIds.remove(devId);
                }
            }
        }
        // countView must already be bound; initViews binds it before its own call here.
        countView.setText(getString(AppResources.string.txt_added_device, selectedIds.size()));
    }

    /**
     * Relies on initViews having created adapter, since the callback calls notifyDataSetChanged on
     * it. Every loaded device starts unselected. A null list leaves items unchanged, but the list
     * and the label are still refreshed.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        setTitle(AppResources.string.txt_add_group);
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);

        DeviceListLoader.getInstance().createData(3, new DeviceListLoader.ResultCallback()
        {
            @Override
            public void onResult(int code, List list, String sharingId)
            {
                if (loadingDialog != null)
                {
                    loadingDialog.dismiss();
                }

                if (list != null)
                {
                    for (DeviceItem item : (List<DeviceItem>) list)
                    {
                        items.add(new SelectableItem(item, false));
                    }
                }

                adapter.notifyDataSetChanged();

                // Refreshes the label only; selectedIds is untouched because no device starts
                // selected on this screen.
                updateSelectedCount(null, false);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // Opens the name editor seeded with the current value; a name arriving as event 335 is
        // applied in onDeviceUpdated.
        if (v.getId() == AppResources.id.item_group_name)
        {
            startFragment(GroupNameFragment.newInstance(nameItem.getValueView().getText().toString()));
        }
    }

    @Override
    protected void initViews()
    {
        nameItem = (TextTextItemView)findView(AppResources.id.item_group_name);
        nameItem.setOnClickListener(this);

        countView = (TextView)findView(AppResources.id.tv_count_added_devs);
        listView = (ListView)findView(AppResources.id.list_view);

        // Shows the count for the still-empty selection before any data loads.
        updateSelectedCount(null, false);

        adapter = new SelectDeviceAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean shouldShowToolbar()
    {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(AppResources.layout.group_fragment_add, null);
    }

    /**
     * Event 335 carries a group name as a String in obj and replaces the name item's value.
     * onRightClick reads the name from that same view, so this is the name that gets saved. Other
     * events go only to the base class.
     */
    @Override
    protected void onDeviceUpdated(EventMessage msg)
    {
        super.onDeviceUpdated(msg);
        switch (msg.what)
        {
            case 335:
                String groupName = (String)msg.obj;
                nameItem.setValueText(groupName);
                break;
        }
    }

    /**
     * Pairs a device with its selection flag. The flag picks the row's icon and text and whether a
     * tap adds or removes, while selectedIds holds the ids actually sent.
     */
    protected class SelectableItem
    {
        DeviceItem device;
        boolean selected;

        public SelectableItem(DeviceItem item, boolean selected)
        {
            device = item;
            this.selected = selected;
        }
    }

    /**
     * Renders items with recycled row views whose child views are cached in a SelectDeviceHolder
     * tag.
     */
    protected class SelectDeviceAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final SelectDeviceHolder holder;
            if (convertView == null)
            {
                convertView = View.inflate(getContext(), AppResources.layout.group_item_device_edit, null);
                holder = new SelectDeviceHolder();
                holder.nameView = convertView.findViewById(AppResources.id.tv_device_name);
                holder.descView = convertView.findViewById(AppResources.id.tv_desc);
                holder.iconView = convertView.findViewById(AppResources.id.iv_device_icon);
                holder.checkBox = convertView.findViewById(AppResources.id.checkbox);
                holder.divider = convertView.findViewById(AppResources.id.divider_line);
                holder.rowLayout = convertView.findViewById(AppResources.id.item_rll);
                convertView.setTag(holder);
            }
            else
            {
                holder = (SelectDeviceHolder)convertView.getTag();
            }

            // Row backgrounds form a rounded card: the first row gets the top shape, the last row
            // the bottom shape, and the others the side shape. With a single row, position 0
            // matches first, so it gets the top shape.
            if (position == 0)
            {
                holder.rowLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_up2);
            }
            else if (position == getCount() - 1)
            {
                holder.rowLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_down2);
            }
            else
            {
                holder.rowLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_lr);
            }

            Object obj = items.get(position);
            final SelectableItem selectable = (SelectableItem)obj;
            final DeviceItem deviceItem = selectable.device;
            holder.nameView.setText(deviceItem.getDeviceName());
            // By operator precedence this reads (type 0 and new platform) or low power or (type 35
            // and custom brand). Only such devices get a visible checkbox; the rest show the
            // unsupported text with the checkbox gone, and that also makes their row taps do
            // nothing.
            if (deviceItem.type() == 0 && deviceItem.isNewPlatformDevice()|| deviceItem.isLowpowerDevice()|| deviceItem.type() == 35&& BrandConfig.isCustomBrand())
            {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Three states: selected here; unselected but in some group, showing that group's
                // name; or unselected and ungrouped.
                if (selectable.selected)
                {
                    holder.descView.setText(AppResources.string.txt_checkbox_added);
                    holder.checkBox.setButtonDrawable(AppResources.drawable.icon_selected);
                }
                else if (deviceItem.isGroupMember())
                {
                    holder.descView.setText(deviceItem.gname);
                    holder.checkBox.setButtonDrawable(AppResources.drawable.icon_checkbox_unchecked_others);
                }
                else
                {
                    holder.descView.setText(AppResources.string.txt_checkbox_unassigned);
                    holder.checkBox.setButtonDrawable(AppResources.drawable.icon_checkbox_unchecked);
                }
            }
            else
            {
                holder.descView.setText(AppResources.string.txt_checkbox_unsupport);
                holder.checkBox.setVisibility(View.GONE);
            }

            // A new listener on every bind replaces the one left from the row's previous item, so
            // a tap on a recycled view acts on the item now shown.
            holder.rowLayout.setOnClickListener(new SelectRowClickListener(this, holder, selectable, deviceItem));

            // 分组类型（type 为 ff ff）没有模型，单独处理图标
            if (deviceItem.type() == 65535)
            {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_group);
            }
            else if (deviceItem.type() == 0x20)
            {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_ceiling_lamp);
            }
            else if (deviceItem.type() == 0x21)
            {
                holder.iconView.setImageResource(AppResources.drawable.dev_icon_curtain_third);
            }
            else if (deviceItem.type() == 29)
            {
                holder.iconView.setImageResource(AppResources.drawable.product_icon_lock);
            }
            else
            {
                // Devices with no model whose type passes TypeChecks.isTargetType use a local icon
                // for that type. All others show dev_icon_ipc at once, then ImageLoader fetches
                // the model icon from the UrlConfig URL passed through UrlUtils.buildUrlWithToken
                // at 100 by 100.
                if (TextUtils.isEmpty(deviceItem.device_model) && TypeChecks.isTargetType(deviceItem.type()))
                {
                    holder.iconView.setImageResource(AccessItem.getAccIcon(deviceItem.type()));
                }
                else
                {
                    holder.iconView.setImageResource(AppResources.drawable.dev_icon_ipc);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(deviceItem.device_model)), holder.iconView, 100, 100);
                }

            }
            // The last row hides its divider so the card ends without a trailing line.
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

        /**
         * Keeps the row's holder, item and device so a tap can update the visible row in place
         * without rebinding the list.
         */
        class SelectRowClickListener implements View.OnClickListener
        {
            final SelectableItem selectable;
            final DeviceItem deviceItem;
            final SelectDeviceHolder holder;
            final SelectDeviceAdapter adapter;

            SelectRowClickListener(SelectDeviceAdapter adapter, SelectDeviceHolder holder, SelectableItem selectable, DeviceItem deviceItem)
            {
                this.adapter = adapter;
                this.holder = holder;
                this.selectable = selectable;
                this.deviceItem = deviceItem;
            }

            // 设备已属于其他分组，确认后再加入
            private void showConfirmDialog()
            {
                // The format string is filled with the name of the group the device already
                // belongs to.
                String confirmMessage = String.format(getString(AppResources.string.txt_group_device_add_tips), deviceItem.gname);
                // Choosing ok runs ConfirmAddListener, which performs the same selection as a
                // direct tap; cancel leaves the row unchanged.
                DialogUtils.showConfirmDialog(activity, confirmMessage, AppResources.string.cancel, AppResources.string.ok, new ConfirmAddListener(this));
            }

            class ConfirmAddListener implements DialogInterface.OnClickListener
            {
                final SelectRowClickListener row;

                ConfirmAddListener(SelectRowClickListener row)
                {
                    this.row = row;
                }

                /**
                 * Only the positive button selects. Its case runs into the shared break, so the
                 * other buttons and any other value do nothing.
                 */
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            row.holder.descView.setText(AppResources.string.txt_checkbox_added);
                            // Uses physical_id, the same key that deselection and
                            // GroupEditFragment's preselection use.
                            updateSelectedCount(row.deviceItem.physical_id, true);
                            row.selectable.selected = true;
                            row.holder.checkBox.setButtonDrawable(AppResources.drawable.icon_selected);
                        case DialogInterface.BUTTON_NEGATIVE:
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onClick(View v)
            {
                // Rows of unsupported devices have their checkbox gone, so taps on them are
                // ignored.
                if (holder.checkBox.getVisibility() == View.VISIBLE)
                {
                    // Deselecting needs no confirmation and always shows the unassigned text.
                    if (selectable.selected)//去除
                    {
                        holder.descView.setText(AppResources.string.txt_checkbox_unassigned);
                        holder.checkBox.setButtonDrawable(AppResources.drawable.icon_checkbox_unchecked);
                        updateSelectedCount(deviceItem.physical_id, false);
                        selectable.selected = false;
                    }
                    else//添加
                    {
                        // While editing, a device already in a different group (its gid differs
                        // from groupItem's) needs confirmation before it is taken. A device
                        // already in the group being edited falls through and is selected
                        // directly.
                        if (deviceItem.isGroupMember() && groupItem != null && !deviceItem.gid.equals(groupItem.gid))
                        {
                            showConfirmDialog();
                            return;
                        }
                        // While creating, with groupItem null, any device already in a group needs
                        // confirmation.
                        if (deviceItem.isGroupMember() && groupItem == null)
                        {
                            showConfirmDialog();
                            return;
                        }

                        // Direct selection for ungrouped devices, or for members of the edited
                        // group, doing the same steps as the confirm path.
                        holder.descView.setText(AppResources.string.txt_checkbox_added);
                        updateSelectedCount(deviceItem.physical_id, true);
                        selectable.selected = true;
                        holder.checkBox.setButtonDrawable(AppResources.drawable.icon_selected);
                    }
                }
            }
        }

        class SelectDeviceHolder
        {
            TextView nameView;
            TextView descView;
            SimpleDraweeView iconView;
            CheckBox checkBox;
            View divider;
            RelativeLayout rowLayout;
        }

    }
}
