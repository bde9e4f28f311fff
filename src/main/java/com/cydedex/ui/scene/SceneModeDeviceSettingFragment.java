/*
 * Shows, for one scene mode, every device's alarm push setting grouped by room, and lets the user
 * change them. The mode number comes from the fragment arguments and picks the title. initFragment
 * asks DeviceMgr for the devices of all rooms in that mode, and onResult turns the room-to-devices
 * map into RoomAlarmItem groups in mRoomAlarmItems. The inner adapter lays those groups out as one
 * flat list of room headers and device rows. Each device row sends its own push toggle to the
 * server. The recommend button resets the whole mode after confirmation and then fetches the list
 * again.
 */
package com.cydedex.ui.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.RoomAlarmItem;
import com.cydedex.data.RoomItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.RoomMgr;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devset.DeviceSettingItemView;
import com.cydedex.ui.fragment.StandardFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SceneModeDeviceSettingFragment extends StandardFragment implements View.OnClickListener, DeviceMgr.OnGetPushAlarmByRoomListener
{
    private static final String EXTRA_MODE_TYPE = "extra_mode_type";

    private ListView mListView;
    /**
     * Scene mode number. Going by setTitle and getMode, 0 is away, 1 home, 2 sleep and 3 custom;
     * other values get no title and an empty mode name.
     */
    private int mType;
    private DeviceMgr mDeviceMgr;
    /**
     * One group per room, read by every adapter method. It is rebuilt only by onResult.
     */
    private List<RoomAlarmItem> mRoomAlarmItems;

    private RoomPuashAlarmAdapter mAdapter;

    private ImageLoader mImageLoader;

    private LoadingBtn mLoadingBtn;

    public static Fragment getInstance(final int mode)
    {
        SceneModeDeviceSettingFragment fragment = new SceneModeDeviceSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_MODE_TYPE, mode);
        Logger.d("SceneModeDeviceSettingFragment getInstance", "mtype=" + mode);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Falls back to mode 1 when the argument is missing.
        mType = intFromArguments(EXTRA_MODE_TYPE, 1);
    }

    @Override
    protected View onCreateView(final LayoutInflater inflater, final ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_scene_mode_device_setting, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState)
    {
        super.initView(root, savedInstanceState);

        mListView = root.findViewById(R.id.lv_device_list);
        mLoadingBtn = root.findViewById(R.id.btn_use_recommend_setting);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        super.initFragment(savedInstanceState);
        Logger.d(getClass().getSimpleName(), "mtype=" + mType);
        setTitle();
        mImageLoader = new ImageLoader();
        mDeviceMgr = DeviceMgr.getCurrInstance();
        mRoomAlarmItems = new ArrayList<RoomAlarmItem>();
        mAdapter = new RoomPuashAlarmAdapter(getContext());
        mListView.setAdapter(mAdapter);

        mLoadingBtn.setOnClickListener(this);
        // A null room asks for devices in all rooms. The answer arrives in onResult, which is also
        // reused after a reset.
        mDeviceMgr.getDeviceModeByRoom(null, mType, this);
    }

    private void setTitle()
    {
        switch (mType)
        {
        case 0:
            setTitle(R.string.title_scene_mode_away);
            break;
        case 1:
            setTitle(R.string.title_scene_mode_home);
            break;
        case 2:
            setTitle(R.string.title_scene_mode_sleep);
            break;
        case 3:
            setTitle(R.string.title_scene_mode_custom);
            break;

        default:
            break;
        }
    }

    /**
     * Flattens mRoomAlarmItems into a single list where each room contributes one header row
     * followed by its device rows. Positions are mapped back by walking the groups and subtracting
     * each group's starting offset.
     */
    private class RoomPuashAlarmAdapter extends BaseAdapter
    {

        private static final int TYPE_CATEGORY = 0;
        private static final int TYPE_ITEM     = 1;

        private LayoutInflater mInflater;

        public RoomPuashAlarmAdapter(final  Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // Each room counts its devices plus one header row. For example, rooms with 2 and 3
            // devices give (2+1)+(3+1) = 7 rows.
            int result = 0;
            for (RoomAlarmItem item : mRoomAlarmItems)
            {
                result += (item.mPushAlarmItems.size() + 1);
            }
            return result;
        }

        @Override
        public Object getItem(int position)
        {
            Object item = null;
            if (mRoomAlarmItems != null && (position >= 0) && (position <= getCount()))
            {
                int categoryFirstIndex = 0;
                for (RoomAlarmItem category : mRoomAlarmItems)
                {
                    // categoryIndex is the position relative to the current room's first row. For
                    // example, if the first room spans three rows, position 4 becomes index 1 in
                    // the second room.
                    int categoryIndex = position - categoryFirstIndex;
                    if (categoryIndex < category.getCount())
                    {
                        return category.getItem(categoryIndex);
                    }
                    categoryFirstIndex += category.getCount();
                }
            }
            return item;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (mRoomAlarmItems != null && (position >= 0) && (position <= getCount()))
            {
                int categoryFirstIndex = 0;
                for (RoomAlarmItem category : mRoomAlarmItems)
                {
                    int categoryIndex = position - categoryFirstIndex;
                    // A position equal to some room's starting offset is a header. Every other
                    // position is treated as a device row.
                    if (categoryIndex == 0)
                    {
                        return TYPE_CATEGORY;
                    }
                    categoryFirstIndex += category.getCount();
                }
            }
            return TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount()
        {
            // Two view types keep recycled header and device views apart, which getView relies on
            // when it reads a ViewHolder tag from device rows only.
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Only device rows can be clicked or selected; room headers cannot.
            return (getItemViewType(position) == TYPE_ITEM);
        }


        /**
         * Walks the groups the same way as getItem to find the room that owns the position. It
         * returns true only when that room's device list is non-null and non-empty.
         */
        public boolean hasDeviceItems(final int position)
        {
            // to check if under the category item, there has or not device.
            boolean hasItems = false;
            int categoryFirstIndex = 0;
            for (RoomAlarmItem category : mRoomAlarmItems)
            {
                int categoryIndex = position - categoryFirstIndex;
                if (categoryIndex < category.getCount())
                {
                    if (!(category.mPushAlarmItems == null || category.mPushAlarmItems.size() == 0))
                    {
                        hasItems = true;
                    }
                    break;
                }
                categoryFirstIndex += category.getCount();
            }
            return hasItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            switch (getItemViewType(position))
            {
            case TYPE_CATEGORY:
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.item_creat_room_setdevice_category, null);
                }

                final TextView categoryName = convertView.findViewById(R.id.category_name);
                // Relies on the room's item at index 0 being a PushAlarmItem, since its room_id
                // names the room.
                PushAlarmItem obj = (PushAlarmItem) getItem(position);
                final Object roomTag = obj.room_id;
                // The tag marks which room this header was bound for. The callback below compares
                // it by identity, so a late answer is dropped after the view has been reused for
                // another room.
                categoryName.setTag(roomTag);
                RoomMgr.getCurrInstance().getRoomById(obj.room_id, new RoomMgr.OnGetRoomListner()
                {
                    @Override
                    public void onResult(RoomItem item)
                    {
                        if (categoryName.getTag() == roomTag)
                        {
                            categoryName.setText(item.getName() + ":");
                        }
                    }
                });
                View empty = convertView.findViewById(R.id.empty_ll);
                // A room without devices shows its empty hint under the header.
                empty.setVisibility(hasDeviceItems(position) ? View.GONE : View.VISIBLE);
                break;

            case TYPE_ITEM:
                ViewHolder holder;
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.item_scene_mode_device_setting, null);
                    holder = new ViewHolder();
                    holder.mImage = convertView.findViewById(R.id.set_device_img);
                    holder.tvDeviceName = convertView.findViewById(R.id.tv_device_name);
                    holder.mItemView = convertView.findViewById(R.id.item_push);
                    holder.bottomLine = convertView.findViewById(R.id.bottom_line);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                final PushAlarmItem pushAlarmItem = (PushAlarmItem) getItem(position);
                if (pushAlarmItem != null)
                {
                    holder.mItemView.setNameText(R.string.txt_push_alarms);
                    holder.mItemView.setShowTurn(true);
                    holder.mItemView.setIconDrawable(R.drawable.devset_push_alarms);
                    // An alarm_push value of 1 is shown as off; any other value is shown as on.
                    holder.mItemView.setTurnOn(pushAlarmItem.alarm_push != 1);
                    holder.mItemView.setSelected(pushAlarmItem.alarm_push != 1);
                    holder.tvDeviceName.setText(pushAlarmItem.device_name);
                    // Chooses a local icon from mode_type, with the IPC icon for any unlisted
                    // value. Types 3 and 8 share the bell icon, and 6 and 14 share the lamp icon.
                    switch (pushAlarmItem.mode_type)
                    {
                    case 1:
                        holder.mImage.setImageResource(R.drawable.dev_icon_nvr);
                        break;

                    case 2:
                        holder.mImage.setImageResource(R.drawable.dev_icon_dvr);
                        break;

                    case 3:
                    case 8:
                        holder.mImage.setImageResource(R.drawable.dev_icon_bell);
                        break;

                    case 6:
                    case 14:
                        holder.mImage.setImageResource(R.drawable.dev_icon_lamp);
                        break;

                    case 7:
                        holder.mImage.setImageResource(R.drawable.dev_icon_pivot);
                        break;

                    default:
                        holder.mImage.setImageResource(R.drawable.dev_icon_ipc);
                        break;
                    }
                    // After the local icon is set, the image loader is pointed at the model's icon
                    // URL for the same view.
                    mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(pushAlarmItem.device_model), holder.mImage);
                    holder.mItemView.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
                            // isPushAlarm equals the state now shown as on. For example, with
                            // alarm_push 0 the row shows on, true is sent, and success stores 1,
                            // so the row redraws as off.
                            final boolean isPushAlarm = !(pushAlarmItem.alarm_push == 1);

                            DeviceRequest.setDeviceMode(pushAlarmItem.physical_id, pushAlarmItem.mode_type, isPushAlarm, new HttpResult.OnCommonListener()
                            {

                                @Override
                                public void onResult(int result)
                                {
                                    dlg.dismiss();

                                    if (NetUtil.IsSuccess(result))
                                    {
                                        // The item changes only after the server confirms, so a
                                        // failed request leaves the row as it was.
                                        pushAlarmItem.alarm_push = isPushAlarm ? 1 : 0;
                                        mAdapter.notifyDataSetChanged();
                                    } else
                                    {
                                        UIHelper.showToast(getActivity(), R.string.errcode_100100107);
                                    }
                                }
                            });

                        }
                    });

                }
                break;
            }

            return convertView;
        }

        private class ViewHolder
        {
            ImageView mImage;
            TextView tvDeviceName;
            DeviceSettingItemView mItemView;
            View bottomLine;
        }

    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
        case R.id.btn_use_recommend_setting:
            final String mode = getMode();
            // The confirmation text has the localized mode name from getMode inserted into it.
            // Only the positive button goes on to reset the modes.
            DlgHelper.show(getActivity(), String.format(getResources().getString(R.string.dlg_use_recommend_settings_tips), mode), R.string.no, R.string.yes, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        handleResetDeviceMode();
                    }
                }
            });
            break;

        default:
            break;
        }
    }

    private void handleResetDeviceMode()
    {
        // Resets the devices of all rooms for mType. On success it fetches the list again so the
        // rows show the server's new values.
        final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
        DeviceRequest.resetDeviceMode(null, mType, new HttpResult.OnCommonListener()
        {

            @Override
            public void onResult(int result)
            {
                dlg.dismiss();
                if (NetUtil.IsSuccess(result))
                {
                    mDeviceMgr.getDeviceModeByRoom(null, mType, SceneModeDeviceSettingFragment.this);
                    UIHelper.showToast(getActivity(), R.string.errcode_100100074);
                }
                else
                {
                    UIHelper.showToast(getActivity(), R.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    public void onResult(int result, Map<Integer, List<PushAlarmItem>> data)
    {
        // The result code is not checked. A null or empty map keeps the rows already shown, and a
        // non-empty one replaces all groups, with rooms in the map's key order.
        if (data != null && data.size() > 0)
        {
            mRoomAlarmItems.clear();
            Set<Integer> roomIds  = data.keySet();
            for (Integer id : roomIds)
            {
                List<PushAlarmItem> pushAlarmItems = new ArrayList<>();
                // Each room gets its own copy of the device list, so later changes to the map's
                // lists do not reach the adapter.
                pushAlarmItems.addAll(data.get(id));
                RoomAlarmItem roomAlarmItem = new RoomAlarmItem(id, pushAlarmItems);
                mRoomAlarmItems.add(roomAlarmItem);
            }
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Returns the localized name of the current mode, used in the reset confirmation text. It
     * returns an empty string for any number other than 0 to 3.
     */
    public String getMode()
    {
        String mode = "";
        switch (mType)
        {
        case 0:
            mode = getResources().getString(R.string.scene_mode_away);
            break;
        case 1:
            mode = getResources().getString(R.string.scene_mode_home);
            break;
        case 2:
            mode = getResources().getString(R.string.scene_mode_sleep);
            break;
        case 3:
            mode = getResources().getString(R.string.scene_mode_custom);
            break;

        default:
            break;
        }
        return mode;
    }
}
