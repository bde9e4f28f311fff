/*
 * Device-selection step of room creation, and the last step, since getNextFragment returns null.
 * It asks RoomMgr for rooms and their devices and turns each room into a Category: a header row
 * followed by the room's selectable devices. SetDeviceAdapter lays every Category out in one
 * position space for the ListView. Checkbox listeners write the check state back into the shared
 * DeviceCheckItem objects. On Done, gotoNextStep reads those flags, expanding checked groups into
 * their member ids, and the host activity then creates the room. initFragment must run after
 * initView, because it attaches the adapter to mListView.
 */
package com.cydedex.ui.room;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RoomInfo;
import com.cydedex.data.RoomItem;
import com.cydedex.manager.RoomMgr;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 设置设备
 */
public class CreateSelectDeviceFragment extends BaseCreateRoomFragment implements RoomMgr.OnGetRoomsAndDevicesListener{

    /**
     * Loads each device row's network icon into its image view.
     */
    private ImageLoader mImageLoader;
    /**
     * One Category per room, in the order the room map yields them; the adapter reads it for
     * counts and positions, and gotoNextStep scans it for checked items.
     */
    private List<Category> mCategoryItems;
    private ListView mListView;
    private SetDeviceAdapter mAdapter;
    private LoadingBtn mBtnDone;
    /**
     * Shown while the room is being created and dismissed in the create callback.
     */
    private Dialog mLoadingDialog;

    private TextView mTvTips;
    private View mEmptyContainer;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_create_room_setdevice, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        super.initView(root, savedInstanceState);
        mTvTips = root.findViewById(R.id.createroom_set_device_tips);
        mEmptyContainer = root.findViewById(R.id.ll_container_empty);

        mListView = root.findViewById(R.id.set_device_list);
        mBtnDone = root.findViewById(R.id.btn_done);
        // The Done button is the only trigger for collecting the selection and creating the room.
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextStep();
            }
        });
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        mImageLoader = new ImageLoader();

        // The adapter is attached while this list is still empty; rows appear once onResult fills
        // it and calls notifyDataSetChanged.
        mCategoryItems = new ArrayList<>();
        mAdapter = new SetDeviceAdapter(getContext());
        mListView.setAdapter(mAdapter);

        // This fragment is the listener, so the room and device data arrive through onResult
        // below.
        RoomMgr.getCurrInstance().getRoomsAndDevices(this);
    }

    @Override
    public Class getNextFragment() {
        return null;
    }

    @Override
    public void gotoNextStep() {
        // 收集选择了的设备id列表
        ArrayList<String> arrayStr = null;
        // Both lists stay null until something is checked, so a null arrayStr means no selection
        // was made.
        ArrayList<String> groupIdList = null;
        for (Category category :mCategoryItems) {
            List<DeviceCheckItem> checkItems = category.categoryItems;
            for (DeviceCheckItem deviceCheckItem : checkItems) {
                if (deviceCheckItem.isChecked){
                    if (arrayStr == null){
                        arrayStr = new ArrayList<String>();
                    }
                    // A plain device adds its own physical_id. A group adds every member id to
                    // arrayStr and its own physical_id to groupIdList. Example: checked group G
                    // with devIds [a, b], then device c, gives arrayStr [a, b, c] and groupIdList
                    // [G].
                    if (!deviceCheckItem.deviceItem.isGroup()) {
                        arrayStr.add(deviceCheckItem.deviceItem.physical_id);
                    }else {
                        DeviceGroup group = (DeviceGroup) deviceCheckItem.deviceItem;
                        for (int i = 0;i<group.devIds.size();i++){
                            arrayStr.add(group.devIds.get(i));
                        }
                        if (groupIdList == null) groupIdList = new ArrayList<String>();
                        groupIdList.add(deviceCheckItem.deviceItem.physical_id);
                    }
                }
            }
        }
        // The size check also covers checked groups whose devIds are empty: arrayStr is then
        // non-null but empty, so the confirmation dialog is shown instead.
        if (arrayStr != null && arrayStr.size() > 0){
            gotoCreate(arrayStr, groupIdList);
        }else {
            // With nothing selected, the user must confirm; only the positive button goes on to
            // create a room with no devices.
            DlgHelper.show(getContext(), R.string.createroom_sel_device_dialog, R.string.cancel,R.string.ok, true, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        gotoCreate(null, null);
                    }
                }
            });
        }
    }


    /**
     * Stores the selection on the activity before calling createRoom, so the room is created with
     * it. The activity finishes only when the result is a success; otherwise the dialog closes and
     * the user stays on this step.
     */
    private void gotoCreate(ArrayList<String> arrayStr, ArrayList<String> groupIdList) {
        mLoadingDialog = DlgHelper.showLoadingDlg(getContext());
        mCreateRoomActivity.setDevices(arrayStr, groupIdList);
        mCreateRoomActivity.createRoom(new RoomMgr.OnCreateRoomListener() {
            @Override
            public void onResult(int result, RoomItem roomItem) {
                mLoadingDialog.dismiss();
                if (NetUtil.IsSuccess(result)) mCreateRoomActivity.finish();
            }
        });
    }

    // 获取房间和设备数据的回调
    @Override
    public void onResult(Map<Integer,RoomInfo> roomMap) {
        // A null or empty map leaves the current list and rows unchanged.
        if (roomMap != null && roomMap.size() > 0){
            // Clearing first makes a repeated callback replace the rows rather than append to
            // them.
            mCategoryItems.clear();
            Collection<RoomInfo> values = roomMap.values();
            Iterator<RoomInfo> iterator = values.iterator();
            while (iterator.hasNext()) {
                RoomInfo value = iterator.next();
                Category category = new Category(value.roomItem);
                category.setCategoryItems(value.deviceItemList);
                mCategoryItems.add(category);
            }
            // The full-page empty view is used only when there is a single room with no selectable
            // devices after filtering. With several rooms, each empty room shows its own hint in
            // its header row instead.
            if (mCategoryItems.size() == 1){
                List<DeviceCheckItem> list = mCategoryItems.get(0).categoryItems;
                if (list == null || list.size() == 0){
                    mTvTips.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                    mEmptyContainer.setVisibility(View.VISIBLE);
                }
            }

            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Position 0 of a Category is the room header and positions 1..n are its device rows.
     */
    private class Category {
        RoomItem mRoomItem;
        List<DeviceCheckItem> categoryItems;

        public Category(RoomItem roomItem) {
            mRoomItem = roomItem;
        }

        public Object getItem(int position) {
            // Example: position 2 returns categoryItems.get(1), the second device.
            return position == 0 ? mRoomItem : categoryItems.get(position - 1);
        }

        /**
         * Needs setCategoryItems to have run so categoryItems is non-null; onResult always calls
         * it right after construction.
         */
        public int getItemCount() {
            // 多一个Header
            return categoryItems.size() + 1;
        }

        /**
         * Reuses the existing list when there is one, so the adapter never holds a stale second
         * list.
         */
        public void setCategoryItems(List<DeviceItem> deviceItems) {
            if (categoryItems == null) {
                categoryItems = new ArrayList<>();
            } else {
                categoryItems.clear();
            }
            if (deviceItems != null && deviceItems.size() > 0) {
                for (DeviceItem deviceItem : deviceItems) {

                    // 过滤不可选的设备
                    if (Utils.isEmpty(deviceItem.hub_id) || deviceItem.isExtendValid(9)) {
                        // A device is kept when its hub_id is empty or extend check 9 passes, it
                        // is not a group member, and it is owned or not being shared.
                        if (!deviceItem.isGroupMember()) // 不是组设备
                            if (deviceItem.isOwned() || !deviceItem.isSharing()) // 不显示别人分享的
                                categoryItems.add(new DeviceCheckItem(deviceItem, false));
                    }
                }
                // Only the last device row hides its divider.
                if (!categoryItems.isEmpty()) {
                    categoryItems.get(categoryItems.size() - 1).isShowBottomLine = false;
                }
            }
        }
    }

    /**
     * Pairs a device with its check state; every item starts with its divider shown.
     */
    private class DeviceCheckItem {
        DeviceItem deviceItem;
        boolean isChecked;
        boolean isShowBottomLine;

        public DeviceCheckItem(DeviceItem deviceItem,boolean isChecked){
            this.deviceItem = deviceItem;
            this.isChecked = isChecked;
            this.isShowBottomLine = true;
        }

    }

    /**
     * Maps flat ListView positions onto the Category list by subtracting each category's row count
     * in turn.
     */
    private class SetDeviceAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private static final int TYPE_CATEGORY = 0;
        private static final int TYPE_ITEM = 1;

        public SetDeviceAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Example: rooms holding 2 and 0 devices give 3 + 1 = 4 rows.
            int count = 0;
            for (Category category : mCategoryItems) {
                count += category.getItemCount();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Example: with category counts 3 and 1, position 3 fails subPos < 3 in the first
            // category, so subCount becomes 3 and the second category gets subPos 0, which is its
            // room header.
            if (mCategoryItems != null && position >= 0 && position <= getCount()) {
                int subCount = 0;
                for (Category category : mCategoryItems) {
                    int subPos = position - subCount;
                    if (subPos < category.getItemCount()) {
                        return category.getItem(subPos);
                    }
                    subCount += category.getItemCount();
                }
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // A position is a header exactly when it equals some category's starting offset.
            // Example: with counts 3 and 2, positions 0 and 3 are headers and all others are
            // items.
            if (mCategoryItems != null && position >= 0 && position <= getCount()) {
                int subCount = 0;
                for (Category category : mCategoryItems) {
                    int subPos = position - subCount;
                    if (subPos == 0) {
                        return TYPE_CATEGORY;
                    }
                    subCount += category.getItemCount();
                }
            }
            return TYPE_ITEM;
        }


        /**
         * Finds the category that contains the position and reports whether it kept any devices
         * after filtering; getView uses it to toggle the header's empty hint.
         */
        public boolean hasDeviceItems(int position) {
            int subCount = 0;
            for (Category category : mCategoryItems) {
                int subPos = position - subCount;
                if (subPos < category.getItemCount()) {
                    return category.categoryItems != null && category.categoryItems.size() != 0;
                }
                subCount += category.getItemCount();
            }
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two TYPE constants so the ListView recycles header views only into
            // header rows.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked; only device rows are enabled.
            return getItemViewType(position) == TYPE_ITEM;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_CATEGORY:
                    // A header row is inflated only when there is no recycled view; a recycled
                    // convertView already has the header layout because the types are separate.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.item_creat_room_setdevice_category, null);
                    }
                    TextView categoryName = convertView.findViewById(R.id.category_name);
                    categoryName.setText(((RoomItem) getItem(position)).getName() + ":");

                    View empty = convertView.findViewById(R.id.empty_ll);
                    empty.setVisibility(hasDeviceItems(position) ? View.GONE : View.VISIBLE);
                    break;

                case TYPE_ITEM:
                    ViewHolder viewHolder;
                    // New item views get a ViewHolder stored as their tag, so recycled views skip
                    // the findViewById calls.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.item_creat_room_setdevice, null);
                        viewHolder = new ViewHolder();
                        viewHolder.mImage = convertView.findViewById(R.id.set_device_img);
                        viewHolder.mTvName = convertView.findViewById(R.id.set_device_name);
                        viewHolder.mTvId = convertView.findViewById(R.id.set_device_id);
                        viewHolder.mCheckbox = convertView.findViewById(R.id.set_device_checkbox);
                        viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                    final DeviceCheckItem deviceCheckItem = (DeviceCheckItem) getItem(position);
                    if(deviceCheckItem.deviceItem != null){
                            viewHolder.mTvName.setText(deviceCheckItem.deviceItem.device_name);
                            viewHolder.mTvId.setText(getString(R.string.txt_adddev_devid_prefix,deviceCheckItem.deviceItem.physical_id));
                            // 复用的视图上旧的监听不能被触发
                            viewHolder.mCheckbox.setOnCheckedChangeListener(null);
                            viewHolder.mCheckbox.setChecked(deviceCheckItem.isChecked);
                            // The listener looks up the item by position when it fires and stores
                            // the new state there, so the checked flag survives view recycling and
                            // is what gotoNextStep reads.
                            viewHolder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    DeviceCheckItem item = (DeviceCheckItem)getItem(position);
                                    item.isChecked = isChecked;
                                    notifyDataSetChanged();
                                }
                            });
                        // Recycled views need this set explicitly, because only the last item of
                        // each room hides the divider.
                        viewHolder.bottomLine.setVisibility(deviceCheckItem.isShowBottomLine ? View.VISIBLE : View.GONE);

                        // Each listed type value sets a fixed placeholder drawable; any other type
                        // falls back to dev_icon_ipc.
                        switch (deviceCheckItem.deviceItem.type()) {
                            case 1:
                                viewHolder.mImage.setImageResource(R.drawable.dev_icon_nvr);
                                break;
                            case 2:
                                viewHolder.mImage.setImageResource(R.drawable.dev_icon_dvr);
                                break;
                            case 3:
                            case 8:
                                viewHolder.mImage.setImageResource(R.drawable.dev_icon_bell);
                                break;
                            case 6:
                            case 14:
                                viewHolder.mImage.setImageResource(R.drawable.dev_icon_lamp);
                                break;
                            case 7:
                                viewHolder.mImage.setImageResource(R.drawable.dev_icon_pivot);
                                break;
                            default:
                                viewHolder.mImage.setImageResource(R.drawable.dev_icon_ipc);
                                break;
                        }
                        // After the placeholder, the icon for the device model is requested from
                        // the network into the same view.
                        String devIcon = NetDef.Url.GetDeviveIcon(deviceCheckItem.deviceItem.device_model);
                        mImageLoader.setViewNetImage(devIcon, viewHolder.mImage);

                    }
                    break;
            }
            return convertView;
        }

        /**
         * Caches one item row's child views.
         */
        private class ViewHolder {
            ImageView mImage;
            TextView mTvName;
            TextView mTvId;
            CheckBox mCheckbox;
            View bottomLine;
        }
    }
}
