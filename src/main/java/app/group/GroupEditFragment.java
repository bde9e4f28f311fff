/*
 * Reuses the add screen to change an existing group passed as the serialized "device_item"
 * argument. onInitData restores groupItem, shows its name, and preselects loaded devices whose
 * physical id is in the group's member list, so selectedIds starts as the current membership.
 * onRightClick sends groupItem.gid, the name and the joined ids. On success it writes the
 * selection back into groupItem.members and posts event 333 carrying that object before closing.
 */
package app.group;

import android.os.Bundle;
import android.text.TextUtils;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;

import account.DeviceManager;

import app.api.MomentCallbacks;
import app.home.DeviceListLoader;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

import java.util.List;

public class GroupEditFragment extends GroupAddFragment
{

    /**
     * Stores the item under "device_item", the key onInitData reads back.
     */
    public static GroupEditFragment newEditInstance(DeviceItem deviceItem)
    {
        GroupEditFragment fragment = new GroupEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onRightClick()
    {
        String groupName = nameItem.getValueView().getText().toString();
        if (!TextUtils.isEmpty(groupName))
        {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);

            // A false return from updateGroup is treated as an immediate failure: the dialog is
            // dismissed and the failure toast is shown right here.
            if (!DeviceManager.getInstance().updateGroup(groupItem.gid, groupName, joinSelectedIds(), new MomentCallbacks.ObjectListener<DeviceItem>()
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
                        // Copies the selection into the group object sent with event 333, so the
                        // receiver gets the new members without querying the server.
                        GroupEditFragment.this.groupItem.members = getSelectedList();
                        NavigationHelper.openPlayer(new EventMessage(333, GroupEditFragment.this.groupItem));
                        close();
                    }
                    else
                    {
                        ToastUtils.showShortToastRes(AppResources.string.tip_operation_failed);
                    }
                }
            }))
            {
                if (loadingDialog != null)
                {
                    loadingDialog.dismiss();
                }
                ToastUtils.showShortToastRes(AppResources.string.tip_operation_failed);
            }
        }
        else
        {
            ToastUtils.showShortToastRes(AppResources.string.txt_group_name_cannot_be_null);
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        // Must run after initViews, since nameItem is written next.
        groupItem = (DeviceItem)serializeFromArguments("device_item");
        setTitle(groupItem.gname);
        nameItem.setValueText(groupItem.gname);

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
                for (SelectableItem selectable : items)
                {
                    DeviceItem deviceItem = selectable.device;
                    // groupItem.members must be non-null once any device loads. Matching devices
                    // start selected and their ids go into selectedIds, so saving without changes
                    // resends the same members.
                    if (groupItem.members.contains(deviceItem.physical_id))
                    {
                        selectable.selected = true;
                        selectedIds.add(deviceItem.physical_id);
                    }
                }
                adapter.notifyDataSetChanged();

                updateSelectedCount(null, false);
            }
        });
    }

    @Override
    protected void onDeviceUpdated(EventMessage msg)
    {
        // The base handler already puts the new name into nameItem; this override also stores it
        // in groupItem and shows it as the title.
        super.onDeviceUpdated(msg);
        switch (msg.what)
        {
            case 335:
                groupItem.gname = (String)msg.obj;
                setTitle(groupItem.gname);
                break;
            default:
                break;
        }
    }
}
