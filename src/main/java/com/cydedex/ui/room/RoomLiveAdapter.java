/*
 * Turns a list of devices into list rows that show snapshots and online state. setList filters the
 * incoming list, while add and insert skip duplicates and let a group fill in its members.
 * getItemViewType picks one of four row kinds from the channel count, newView inflates that layout
 * and sizes its grid, and bindView sends each row to camera or channel binding. Image-load flags
 * set through notifyDataSetChanged(int) are cleared at the end of every bindView call. Image
 * clicks reach OnItemEventListener with the item and channel index read back from view tags.
 */
package com.cydedex.ui.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.database.FriendTable;
import com.cydedex.manager.ImageMgr;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.GridImgView;
import com.cydedex.ui.adapter.ArrayAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.List;

/**
* @ClassName:	RoomLiveAdapter 房间直播列表基类适配器
* @Description: 房间直播列表基类适配器
* 				bindCameraView()绑定摄像头显示View项目
*				bindChannelView()绑定多通道显示View项目
* 				bindCommonData()绑定公共显示数据项目
* 				bindCameraImage()绑定摄像头截图显示项目
*/
public class RoomLiveAdapter extends ArrayAdapter<DeviceItem>
{
	/** 绑定改变时标志, 强行加载截图标记 */
	public static final int CHANGED_FLAG_IMG = 0x01;

	/** 正在关闭 */
	public static final int STATE_CLOSING	= 0xFFFF0FFF;

	/** 正在打开	 */
	public static final int STATE_OPENNING	= 0xFFFF0FFE;

	/** Item类型: 摄像头	 */
	protected static final int TYPE_CAMERA = 0;

	/** Item类型: 4路通道 */
	protected static final int TYPE_CHANNEL4 = 1;

	/** Item类型: 9路通道 */
	protected static final int TYPE_CHANNEL9 = 2;
	
	/** Item类型: 16路通道 */
	protected static final int TYPE_CHANNEL16 = 3;

	/**
	 * The type constants 0 to 3 are also the positions in this array, and its length is reported
	 * as the view type count, so a new row kind needs both a new constant and an entry here.
	 */
	protected static final int[] sItemTypes = new int[]{TYPE_CAMERA, TYPE_CHANNEL4, TYPE_CHANNEL9, TYPE_CHANNEL16};

	/** 位图管理器 	 */
	protected ImageMgr mImageMgr = null;

	/** 异步位图加载器  */
	protected ImageLoader mImageLoader = null;

	/** 事件监听器 */
	protected OnItemEventListener mListener = null;

	/** 绑定改变类型 */
	private int mDataChangedType = 0;

	/** 好友本地DB */
	protected FriendTable mFriendTable;

	/** Layout加载器 */
	final LayoutInflater mInflater;

	/** Item用于绑定Holder的Tag */
	private final static int TAG_ITEM = R.id.view_tag_item;

	/** Index用于绑定Holder的Tag */
	private final static int TAG_INDEX = R.id.view_tag_index;

	/**
	* @Name: RoomLiveAdapter 构造方法
	* @Description: 初始化基类成员
	* @param context 上下文对象
	*/
	public RoomLiveAdapter(Context context)
	{
		super(context, null);

		mInflater = LayoutInflater.from(context);

		mImageLoader = new ImageLoader();

		// Both shared instances are fetched once: bindCommonData reads friend names from
		// mFriendTable, and both bind paths draw snapshots through mImageMgr.
		mImageMgr = ImageMgr.getCurrInstance();
		mFriendTable = FriendTable.getCurrInstance();

		ensureListValid();
	}

	/**
	 * @Name: setList 初始化设备数据列表
	 * @Description: 重写初始化数据列表
	 * @param devLst 需要显示的设备数据列表
	 */
	@Override 
	public void setList(List<DeviceItem> devLst)
	{
		// Clearing first means a null or empty argument leaves the adapter empty; no refresh is
		// triggered here.
		mObjects.clear();
		if (!Utils.isEmpty(devLst))
		{
			for (DeviceItem item : devLst)
			{
				// 过滤group成员及无直播权限的设备
				if ( (item != null) && 
					(Utils.isEmpty(item.hub_id) || item.isExtendValid(9)) )
				{
					// An item passes the hub check first, then must not be a group member; an item
					// the user does not own also needs to be not sharing, not canceled and holding
					// the "rb" permission, while an owned item skips those three tests.
					if ( !item.isGroupMember()  && 
						 (item.isOwned() || !item.isSharing()) && 
						 (item.isOwned() || !item.isCanceled()) && 
						 (item.isOwned() || item.hasPermission("rb")) )
					{
						mObjects.add(item);
					}
				}	
			}
		}
	}

	/**
	 * @Name: add 添加设备数据
	 * @Description: 重写添加设备数据
	 * @param item 需要添加的设备
	 */
	@Override
	public void add(DeviceItem item)
	{
		if ( item == null )
		{
			return;
		}

		// Duplicates are found with DeviceItem.equals by scanning the whole list, and a duplicate
		// is dropped silently, so adding the same device twice leaves one copy.
		for (DeviceItem oldItem : mObjects)
		{
			if ( item.equals(oldItem) )
			{
				return;
			}
		}

		// Unlike setList, group members are accepted here and no ownership or permission test is
		// applied.
		if ((item != null) && 
			(Utils.isEmpty(item.hub_id) || item.isExtendValid(9) || item.isGroupMember()) )
		{
			mObjects.add(item);
			// After a group is appended, it is handed the whole backing list through fillDevices.
			if ( item.isGroup() )
			{
				DeviceGroup group = (DeviceGroup)item;
				group.fillDevices(mObjects);
			}
		}
	}

	/**
	 * @Name: insert 插入设备数据
	 * @Description: 重写插入设备数据
	 * @param index 需要插入的位置
	 * @param item 需要插入的设备
	 */
	@Override
	public void insert(int index, DeviceItem item)
	{
		if ( item == null )
		{
			return;
		}

		for(DeviceItem oldItem : mObjects)
		{
			if ( item.equals(oldItem) )
			{
				return;
			}
		}

		if ((item != null) && 
			(Utils.isEmpty(item.hub_id) || item.isExtendValid(9) || item.isGroupMember())  )
		{
			// List.add throws IndexOutOfBoundsException unless index is between 0 and the current
			// size; items rejected by the duplicate or hub checks return before reaching this
			// call.
			mObjects.add(index, item);
			if ( item.isGroup() )
			{
				DeviceGroup group = (DeviceGroup)item;
				group.fillDevices(mObjects);
			}
		}
	}

	/**
	 * @Name: remove 移出设备
	 * @Description: 移出设备
	 * @param devId 需要移出的设备ID
	 * @return boolean 移出结果(true: 移出成功 false: 移出失败)
	 */
	public boolean remove(String devId)
	{
		boolean result = false;

		// Matches on physical_id and removes only the first match; breaking right after the
		// removal also stops the for-each from going on over a list it has just changed. It
		// returns false when no entry matches.
		for (DeviceItem item : mObjects)
		{
			if (item.physical_id.equals(devId))
			{
				result = mObjects.remove(item); 
				break;
			}
		}
		return result;
	}

	/**
	 * @Name: getItem 获取设备
	 * @Description: 获取设备
	 * @param devId 需要获取的设备ID
	 * @return DeviceItem 查找到的设备实体
	 */
	public DeviceItem getItem(String devId)
	{
		// Returns the first entry whose physical_id equals devId, or null when there is none.
		for (DeviceItem item : mObjects)
		{
			if (item.physical_id.equals(devId))
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * @Name: setOnItemEventListener 绑定事件监听器
	 * @Description: 绑定事件监听器
	 * @param l 需要绑定的事件监听器
	 */
	public void setOnItemEventListener(OnItemEventListener l)
	{
		mListener = l;
	}

	/**
	 * @Name: getViewTypeCount 获取View的类型数
	 * @Description: 获取View的类型数
	 * @return int View的类型数
	 */
	@Override
	public int getViewTypeCount() 
	{
		return sItemTypes.length;
	}

	/**
	 * @Name: getItemViewType 获取View的类型
	 * @Description: 获取View的类型
	 * @return int View的类型
	 */
	@Override
	public int getItemViewType(DeviceItem item)
	{
		// Worked cases: a channelCount of 1 or less gives TYPE_CAMERA, 2 to 4 gives TYPE_CHANNEL4,
		// 5 to 9 gives TYPE_CHANNEL9, and 10 or more gives TYPE_CHANNEL16; for example, 6 channels
		// gives TYPE_CHANNEL9.
		int type = TYPE_CAMERA;
		if (item != null)
		{
			int channel = item.channelCount();
			if (9 < channel)
			{
				type = TYPE_CHANNEL16;
			}
			else if (4 < channel )
			{
				type = TYPE_CHANNEL9;
			}
			else if ( 1 < channel )
			{
				type = TYPE_CHANNEL4;
			}
		}
		return type;
	}

	/**
	* @Name: notifyDataSetChanged 绑定改变
	* @Description: 强行绑定改变
	* @param type 绑定改变类型
	*/
	public void notifyDataSetChanged(int type)
	{
		// OR-ing keeps the flags from several calls until the next bindView clears them.
		mDataChangedType |= type;
		super.notifyDataSetChanged();
	}

	/**
	 * @Name: newView 生成指定View
	 * @Description: 生成指定View
	 * @return View 指定类型的View
	 */
	@Override
	public View newView(int viewType, DeviceItem item, ViewGroup parent)
	{
		View view = null;
		// The three channel kinds share one layout and differ only in grid size (2x2, 3x3 or 4x4);
		// a view type outside the four constants returns null.
		switch ( viewType )
		{
		case TYPE_CAMERA: // Camera video
			view = mInflater.inflate(R.layout.item_room_devlist_camera, parent, false);
			break;
		case TYPE_CHANNEL16: // Multi-channel video
			view = mInflater.inflate(R.layout.item_room_devlist_channel, parent, false);
			GridImgView grid16 = view.findViewById(R.id.gridview_snap);
			grid16.setGridCount(4, 4);
			break;
		case TYPE_CHANNEL9: // Multi-channel video
			view = mInflater.inflate(R.layout.item_room_devlist_channel, parent, false);
			GridImgView grid9 = view.findViewById(R.id.gridview_snap);
			grid9.setGridCount(3, 3);
			break;
		case TYPE_CHANNEL4: // Multi-channel video
			view = mInflater.inflate(R.layout.item_room_devlist_channel, parent, false);
			GridImgView grid4 = view.findViewById(R.id.gridview_snap);
			grid4.setGridCount(2, 2);
			break;
		}
		return view;
	}

	/**
	 * @Name: bindView 绑定View
	 * @Description: 绑定View到Holder中
	 */
	@Override
	public void bindView(ViewHolder holder, DeviceItem item, DeviceItem prevItem)
	{
		// 判断绑定的Item是否已经改变
		boolean itemChanged = !Utils.isEquals(item, prevItem);
		// itemChanged is true when the holder last showed a different item, as judged by
		// Utils.isEquals; only the camera path also gets the pending change flags.
		switch ( holder.viewType() )
		{
		case TYPE_CAMERA:
			bindCameraView(holder, item, itemChanged, mDataChangedType);
			break;
		case TYPE_CHANNEL4:
		case TYPE_CHANNEL9:
		case TYPE_CHANNEL16:
			bindChannelView(holder, item, itemChanged);
			break;
		}
		// The flags are cleared after each bound row, not after a full pass over the list.
		mDataChangedType = 0;
	}

	/**
	 * @Name: bindCommonData 绑定公共部分View
	 * @Description: 绑定公共部分View到Holder中
	 */
	protected void bindCommonData(ViewHolder holder, DeviceItem item) 
	{
		holder.setText(R.id.tv_device_name, item.device_name);
		// A shared item shows a "from" line with the friend's display name from the local table,
		// or from_email when the owner is not found; other items clear the text and hide the line
		// so a reused row does not keep an old sender.
		if ( item.isShared() )
		{
			ContactInfo friend = mFriendTable.getContactInfo(item.owner_id);
			if (null != friend)
			{
				holder.setText(R.id.tv_from_user, mContext.getString(R.string.txt_home_dev_item_share_from, friend.showName()));
			}
			else
			{
				holder.setText(R.id.tv_from_user, mContext.getString(R.string.txt_home_dev_item_share_from, item.from_email));
			}
			holder.setVisibility(R.id.tv_from_user, View.VISIBLE);
		}
		else
		{
			holder.setText(R.id.tv_from_user, "");
			holder.setVisibility(R.id.tv_from_user, View.GONE);
		}
	}

	/** 截图响应事件 */
	final View.OnClickListener onImageClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mListener != null) 
			{
				// These tags are written on every bind, so a reused view reports its current item;
				// the index is 0 for a camera row and the grid cell position for a channel row.
				Integer index = (Integer)v.getTag(TAG_INDEX);
				DeviceItem item = (DeviceItem)v.getTag(TAG_ITEM);
				mListener.onImageClick(v, item, index);
			}
		}
	};

	/**
	 * @Name: bindCameraImage 绑定摄像头截图部分View
	 * @Description: 绑定摄像头截图部分View到Holder中
	 */
	private void bindCameraImage(ViewHolder holder, DeviceItem item, boolean itemChanged, int changedFlag)
	{
		final ImageView img = (ImageView)holder.getView(R.id.iv_dev_image);
		// Tags are reset on every bind, while the click listener and placeholder image below are
		// set only when needed.
		img.setTag(TAG_INDEX, 0);
		img.setTag(TAG_ITEM, item);

		// Item changed
		if ( itemChanged || (0 != (changedFlag & CHANGED_FLAG_IMG)) )
		{
			img.setOnClickListener(onImageClickListener);
			img.setImageResource(R.drawable.default_device);
		}
		
		mImageMgr.setImage(img, item, 0);
		// 根据设备在线与开关状态设置状态显示
		TextView tvStatus = (TextView)holder.getView(R.id.tv_dev_status);
		ImageView ivStatus = (ImageView)holder.getView(R.id.iv_dev_status);
		// Offline status takes precedence over turned-off; both status views are hidden only when
		// the device is online and on.
		if (!item.isOnline())
		{
			tvStatus.setVisibility(View.VISIBLE);
			ivStatus.setVisibility(View.VISIBLE);
			tvStatus.setText(R.string.device_is_offline);
			ivStatus.setImageResource(R.drawable.play_status_offline);
		}
		else
		{
			if (!item.isDeviceon())
			{
				tvStatus.setVisibility(View.VISIBLE);
				ivStatus.setVisibility(View.VISIBLE);
				tvStatus.setText(R.string.device_is_turnoff);
				ivStatus.setImageResource(R.drawable.play_status_turnoff);
			}
			else
			{
				tvStatus.setVisibility(View.GONE);
				ivStatus.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @Name: bindCameraView 绑定摄像头View
	 * @Description: 绑定摄像头View到Holder中
	 */
	private void bindCameraView(ViewHolder holder, DeviceItem item, boolean itemChanged, int changedFlag)
	{
		bindCommonData(holder, item);
		bindCameraImage(holder, item, itemChanged, changedFlag);
	}

	/**
	 * @Name: bindChannelView 绑定多通道View
	 * @Description: 绑定多通道View到Holder中
	 */
	private void bindChannelView(ViewHolder holder, DeviceItem item, boolean itemChanged)
	{
		bindCommonData(holder, item);

		GridImgView gridImg = (GridImgView)holder.getView(R.id.gridview_snap);
		// Grid images are reset only when the row switches to another item, so rebinding the same
		// device keeps its snapshots.
		if ( itemChanged )
		{
			gridImg.resetImages();
		}

		// 有效通道数取实际通道数与图片格数的较小值
		int imgCounts = gridImg.getAllCounts();
		// Example: a 4x4 grid has 16 cells; with 12 channels, cells 0 to 11 get images and click
		// handling, and cells 12 to 15 are cleared, lose their listener and hide their status
		// text.
		int channels = Math.min(item.channelCount(), imgCounts);
		for (int i = 0; i < imgCounts; i++)
		{
			ImageView img = gridImg.getViewByIndex(i);
			TextView tv = gridImg.getStatusTextViewByIndex(i);
			
			img.setTag(TAG_ITEM, item);
			img.setTag(TAG_INDEX, i);

			if ( i < channels )
			{
				img.setOnClickListener(onImageClickListener);
				mImageMgr.setImage(img, item, i);
			}
			else
			{
				img.setOnClickListener(null);
				img.setImageDrawable(null);
				tv.setVisibility(View.GONE);
			}
			
			// 根据设备在线与开关状态设置状态显示
			if (i < channels && item.isGroup())
			{
				DeviceGroup group = (DeviceGroup)item;
				DeviceItem gItem = group.getDevice(i);
				if (gItem != null)
				{
					if (!gItem.isOnline())
					{
						tv.setVisibility(View.VISIBLE);
						tv.setText(R.string.device_is_offline);
					}
					else
					{
						if (!gItem.isDeviceon())
						{
							tv.setVisibility(View.VISIBLE);
							tv.setText(R.string.device_is_turnoff);
						}
						else
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
			else if (i < channels)
			{
				if (!item.isOnline())
				{
					tv.setVisibility(View.VISIBLE);
					tv.setText(R.string.device_is_offline);
				}
				else
				{
					if (!item.isDeviceon())
					{
						tv.setVisibility(View.VISIBLE);
						tv.setText(R.string.device_is_turnoff);
					}
					else
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 *  ImageView事件监听器
	 **/
	public interface OnItemEventListener
	{
		/**
		 * @Name: onImageClick ImageView被单击后事件
		 * @Description: ImageView被单击后事件
		 * @param view 被单击的View
		 * @param item 被单击View对应的DeviceItem
		 * @param index 被单击View对应的Index
		 */
		void onImageClick(View view, DeviceItem item, int index);
	};
}
