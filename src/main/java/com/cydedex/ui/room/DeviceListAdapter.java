/*
 * Turns a list of devices into rows for the room screen. setItems filters and sorts the devices,
 * and getDeviceViewType picks one of five layouts from the channel count. createItemView inflates
 * that layout, and bindItem fills it with the name, share source, snapshot images and online
 * state. Single-channel rows show one cover image, while multi-channel rows show a grid sized from
 * the channel count, with each image tagged with the device and its channel index. All image taps
 * go through one shared click listener that reads those tags and forwards the device and channel
 * to the registered OnItemClickListener.
 */
package com.cydedex.ui.room;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.GridImgView;

import java.util.Collections;
import java.util.List;

import account.ContactDao;
import account.ImageCache;

import app.ui.preview.BaseListAdapter;
import app.ui.preview.ViewFinder;

import app.util2.CommonUtils;

public class DeviceListAdapter extends BaseListAdapter
{
    /**
     * View tag key under which each clickable image stores its DeviceItem; it is paired with
     * TAG_INDEX and read back by clickListener.
     */
    private static final int TAG_ITEM = R.id.view_tag_item;                          //设备对象
    /**
     * View tag key for the channel index of an image: 0 for a single cover image, or the cell
     * position for grid rows.
     */
    private static final int TAG_INDEX = R.id.view_tag_index;                        //角标
    
    //视图类型只有5个
    private static final int TYPE_SINGLE = 0;                                                    ///< 单通道视图
    private static final int TYPE_GRID_2X2 = 1;                                                  ///< 四宫格视图
    private static final int TYPE_GRID_3X3 = 2;                                                  ///< 九宫格视图
    private static final int TYPE_GRID_4X4 = 3;                                                  ///< 16宫格视图
    private static final int TYPE_GRID_6X6 = 4;                                                  ///< 36宫格视图

    /**
     * Bit in extraFlags that makes bindCameraItem reattach the click listener and reset the
     * default cover even when the bound item is unchanged.
     */
    private static final int FLAG_REQUEST_TAKE_PICTURE = 0x1;
    /**列表点击监听*/
    public static interface OnItemClickListener 
    {
        /**
         * channel is the Integer stored under TAG_INDEX on the tapped image.
         */
        void onItemClick(View view, DeviceItem item, int channel);
    }

    private LayoutInflater inflater = null;
    private ContactDao contactManager;
    
    private ImageCache statusLoader = null;
    private OnItemClickListener itemClickListener = null;

    private int extraFlags = 0;
    /**
     * When true, setItems also drops type 31 devices attached to a hub of type 30;
     * RoomLiveFragment passes its allDevices flag here.
     */
    private boolean filterUnsupported = true;

    /**
     * Its length is what getViewTypeCount reports, so the TYPE_ constants must stay 0 to 4 and all
     * be listed here.
     */
    private static final int[] viewTypes = {TYPE_SINGLE, TYPE_GRID_2X2, TYPE_GRID_3X3, TYPE_GRID_4X4, TYPE_GRID_6X6};

    public DeviceListAdapter(Context context, boolean filterUnsupported)  
    {
        // Passes null to the base class as the initial data; the list is filled later through
        // setItems.
        super(context, null);

        inflater = LayoutInflater.from(context);
        statusLoader = ImageCache.getInstance();
        this.filterUnsupported = filterUnsupported;
        
        ensureList();
    }

    @Override
    public View createView(int type, Object data, ViewGroup parent) 
    {
        return createItemView(type, (DeviceItem) data, parent);
    }
    
    /**
     * Rebuilds super.items from the given list. It skips nulls and group members, and it skips
     * shared-in devices that are still sharing, were canceled or lack the "rb" permission. It also
     * skips hub devices of hub type 1 whose extension 9 is not valid and, with filterUnsupported,
     * type 31 devices on a type 30 hub. A null or empty input leaves the list empty. The kept
     * items are sorted by their natural order, so DeviceItem must be Comparable.
     */
    @Override
    public void setItems(List items) 
    {
        DeviceItem item;
        super.items.clear();
        if (!CommonUtils.isListEmpty(items)) {
            for (Object object : items) {
                item = (DeviceItem) object;
                if (item == null || item.isGroupMember()) continue;
                
                //不属于自己，且是分享的设备，并且是正在分享的或者被取消了分享   过滤
                if(!item.isOwned() && (item.isSharing() || item.isCanceled() || !item.hasPermission("rb"))) continue;
                // 有hub时，过滤扩展位9无效且hub类型为1的设备
                if (!CommonUtils.isNullOrEmpty(item.hub_id) && !(item.isExtendValid(9, false))
                    && item.hub_type == 1) continue;
                // 开启过滤时，过滤有hub、类型为31且hub类型为30的设备
                if (filterUnsupported && !CommonUtils.isNullOrEmpty(item.hub_id)&& item.type() == 31 
                        && item.hub_type == 30) continue;

                super.items.add(item);
            }

            Collections.sort(super.items);  // 对列表项进行排序处理
        }
    }
    
    /**创造视图 多控件视图*/
    public View createItemView(int type, DeviceItem item, ViewGroup parent) 
    {
        Logger.logDebugMessage("viewType = " + type);
        // TYPE_SINGLE gets the camera layout. Each grid type inflates the same channel layout and
        // differs only in the rows and columns set on its GridImgView. An unknown type falls
        // through to the final return of null.
        switch (type) {
        case TYPE_SINGLE:
            return inflater.inflate(R.layout.item_room_devlist_camera, parent, false);

        case TYPE_GRID_2X2: {
            View view = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);

            GridImgView grid = view.findViewById(R.id.gridview_snap);
            grid.setGridCount(2, 2);

            return view;
        }

        case TYPE_GRID_3X3: {
            View view = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
            
            GridImgView grid = view.findViewById(R.id.gridview_snap);
            grid.setGridCount(3, 3);
            
            return view;
        }

        case TYPE_GRID_4X4: {
            View view = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
            
            GridImgView grid = view.findViewById(R.id.gridview_snap);
            grid.setGridCount(4, 4);

            return view;
        }

        case TYPE_GRID_6X6: {
            View view = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);

            GridImgView grid = view.findViewById(R.id.gridview_snap);
            grid.setGridCount(6, 6);

            return view;
        }

        default:
            break;
        }

        return null;
    }

    @Override
    public int getViewTypeFor(Object data) 
    {
        return getDeviceViewType((DeviceItem) data);
    }

    public void setItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    @Override
    public int getViewTypeCount() 
    {
        return viewTypes.length;
    }

    /**
     * A single listener is shared by all images and relies on the TAG_INDEX and TAG_ITEM values
     * set during binding. It does nothing when no item listener is registered.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View view)
        {
            if (itemClickListener != null) {
                Integer index = (Integer) view.getTag(TAG_INDEX);
                DeviceItem item = (DeviceItem) view.getTag(TAG_ITEM);

                itemClickListener.onItemClick(view, item, index);
            }
        }
    };

    @Override
    public void bindView(ViewFinder finder, Object data, Object oldData) 
    {
        bindItem(finder, (DeviceItem) data, (DeviceItem) oldData);
    }

    /**
     * Always sets the device name. For a shared device it first shows the source as from_email,
     * falling back to owner_id. It then asks ContactDao for the owner and, if a contact comes
     * back, replaces the text with the contact's display name. The label is made visible without
     * waiting for that answer. Non-shared devices get the label cleared and hidden, so a reused
     * row does not keep a previous owner.
     */
    protected void bindShareInfo(final ViewFinder finder, DeviceItem item) 
    {
        finder.setTextAt(R.id.tv_device_name, item.getDeviceName());
        if (item.isShared()) {
            String from;
            if (!TextUtils.isEmpty(item.from_email)) {
                from = context.getString(R.string.txt_home_dev_item_share_from, item.from_email);
            } else {
                from = context.getString(R.string.txt_home_dev_item_share_from, item.owner_id);
            }
            
            finder.setTextAt(R.id.tv_from_user, from);
            
            ContactDao manager = getContactManager();
            manager.queryContact(item.owner_id, new ContactDao.ContactCallback() {
                                
                @Override
                public void onContact(ContactInfo info) 
                {
                    if(info != null) {
                        finder.setTextAt(R.id.tv_from_user, context.getString(R.string.txt_home_dev_item_share_from, info.showName()));
                    }
                }
            });
            
            finder.setVisibilityAt(R.id.tv_from_user, View.VISIBLE);
        } else {
            finder.setTextAt(R.id.tv_from_user, "");
            finder.setVisibilityAt(R.id.tv_from_user, View.GONE);
        }
    }

    /**填充单像机视图*/
    private void bindSingleItem(ViewFinder finder, DeviceItem item, boolean changed, int extraFlags) 
    {
        bindShareInfo(finder, item);

        bindCameraItem(finder, item, changed, extraFlags);
    }

    private void bindCameraItem(ViewFinder finder, DeviceItem item, boolean changed, int extraFlags) 
    {
        // The cover image is tagged as channel 0 with this item, so clickListener can resolve
        // which device and channel were tapped.
        SimpleDraweeView imageView = (SimpleDraweeView) finder.findView(R.id.iv_dev_image);

        imageView.setTag(TAG_INDEX, 0);
        imageView.setTag(TAG_ITEM, item);

        // The listener and the default cover are set only when the bound item differs from the
        // previous one or FLAG_REQUEST_TAKE_PICTURE is set. An unchanged row keeps its current
        // image and listener.
        if (changed || (extraFlags & FLAG_REQUEST_TAKE_PICTURE) != 0) {
            imageView.setOnClickListener(clickListener);
            imageView.setActualImageResource(R.drawable.default_device_cover);
        }
        // The snapshot is requested on every bind, keyed by item.channel_id.
        statusLoader.setViewImage(imageView, item, item.channel_id);
        
        TextView tvStatus = (TextView)finder.findView(R.id.tv_dev_status);
        ImageView ivPlayStatus=(ImageView)finder.findView(R.id.iv_dev_status);
        
        // Offline takes priority over turned off. Only an online, powered-on device hides both the
        // status text and the status icon.
        if (!item.isOnline()) {
            tvStatus.setVisibility(View.VISIBLE);
            ivPlayStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(R.string.device_is_offline);
            ivPlayStatus.setImageResource(R.drawable.play_status_offline);
        } else if(!item.isDeviceon()){
            tvStatus.setVisibility(View.VISIBLE);
            ivPlayStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(R.string.device_is_turnoff);
            ivPlayStatus.setImageResource(R.drawable.play_status_turnoff);
        }else { 
            ivPlayStatus.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
        }
    }
    
    /**填充组视图-多路视图*/
    private void bindGroupItem(ViewFinder finder, DeviceItem item, boolean changed) {

        bindShareInfo(finder, item);
        
        // Grid cells are reset only when the item changed. Every cell is tagged, but only the
        // first min(channelCount, cells) get a click listener and an image. For example, a
        // 6-channel device uses the 3x3 grid, so cells 0 to 5 are live and cells 6 to 8 have their
        // listener removed.
        GridImgView grid = (GridImgView) finder.findView(R.id.gridview_snap);
        if (changed) {
            grid.resetImages();
        }
        
        
        int count = grid.getAllCounts();
        int dataCount = Math.min(item.channelCount(), count);
        for (int i = 0; i < count; i++) {
            SimpleDraweeView imageView = grid.getViewByIndex(i);
            TextView statusTextView = grid.getStatusTextViewByIndex(i);
            
            imageView.setTag(TAG_ITEM, item);
            imageView.setTag(TAG_INDEX, i);

            if (i < dataCount) {
                imageView.setOnClickListener(clickListener);
                statusLoader.setViewImage(imageView, item, i);
            } else {
                imageView.setOnClickListener(null);
            }
            // For a group device, each live cell shows the state of its own sub-device from
            // getDevice(i), and a null sub-device leaves that cell's status view as it was.
            // Otherwise every live cell repeats the parent device's state. Cells past dataCount
            // keep whatever status view state they already had.
            if (i < dataCount && item.isGroup()) {
                //如果是超级组设备，每个channel状态不同
                DeviceItem subItem = item.getDevice(i);
                if (subItem != null) {
                    if (!subItem.isOnline()) {
                        statusTextView.setVisibility(View.VISIBLE);
                        statusTextView.setText(R.string.device_is_offline);
                    } else if(!subItem.isDeviceon()) {
                        statusTextView.setVisibility(View.VISIBLE);
                        statusTextView.setText(R.string.device_is_turnoff);
                    } else {
                        statusTextView.setVisibility(View.GONE);
                    }
                }
            } else if (i < dataCount) {
                if (!item.isOnline()) {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setText(R.string.device_is_offline);
                } else if(!item.isDeviceon()){
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setText(R.string.device_is_turnoff);
                }else {
                    statusTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void bindItem(ViewFinder finder, DeviceItem item, DeviceItem oldItem) 
    {
        // changed is true when the new item is not equal to the one previously bound to this row,
        // as decided by CommonUtils.equalsSafe.
        boolean modifyData = !CommonUtils.equalsSafe(item, oldItem);
        // The value from finder.getLayoutId() is matched against the TYPE_ constants; any other
        // value binds nothing.
        int type = finder.getLayoutId();
        
        switch (type) {
        case TYPE_SINGLE:
            bindSingleItem(finder, item, modifyData, extraFlags);
            break;

        case TYPE_GRID_2X2:
        case TYPE_GRID_3X3:
        case TYPE_GRID_4X4:
        case TYPE_GRID_6X6:
            bindGroupItem(finder, item, modifyData);
            break;
        }

        // extraFlags applies to one bind only and is reset after each bind.
        extraFlags = 0;
    }

    /**
     * Maps the channel count to the smallest grid that fits: 2 to 4 gives 2x2, 5 to 9 gives 3x3,
     * 10 to 16 gives 4x4, and above 16 gives 6x6. A null item, or zero or one channel, gives
     * TYPE_SINGLE. For example, 12 channels fails 16 < 12 and passes 9 < 12, giving TYPE_GRID_4X4.
     * Above 36 channels the grid still has 36 cells, so bindGroupItem fills only the first 36.
     */
    public int getDeviceViewType(DeviceItem item)
    {
        if (item != null) {
            final int chcount = item.channelCount();

            if (16 < chcount) {
                return TYPE_GRID_6X6;
            } else if (9 < chcount) {
                return TYPE_GRID_4X4;
            } else if (4 < chcount) {
                return TYPE_GRID_3X3;
            } else if (1 < chcount) {
                return TYPE_GRID_2X2;
            }
        }

        return TYPE_SINGLE;
    }

    private ContactDao getContactManager() {
        // Fetched on the first shared device that is bound, then cached in contactManager.
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();                    
        }
        return contactManager;
    }

}
