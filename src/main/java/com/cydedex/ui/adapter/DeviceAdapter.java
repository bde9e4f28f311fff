/*
 * Backs a device list with one DeviceItem collection (mObjects) and renders each entry with a row
 * layout picked from its sharing state, device type code and channel count. Entries come in
 * through setList, add and insert, which drop nulls and items carrying a hub_id unless
 * isExtendValid(9) holds. The update* methods then change matching entries in place by
 * physical_id. getItemViewType picks one of eleven view types, newView inflates the layout for
 * that type, and bindView sends the holder to a type-specific bind method. Every bind method
 * shares the three listener objects, which read the bound DeviceItem back from view tags and
 * forward events to the one registered OnItemEventListener. notifyDataSetChanged(int) sets change
 * flags, and the next bindView reads them and then clears them.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.PivotItem;
import com.cydedex.database.FriendTable;
import com.cydedex.manager.ImageMgr;
import com.cydedex.net.NetDef;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.ButtonEx;
import com.cydedex.support.widget.GridImgView;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 设备列表的适配器
 */
public class DeviceAdapter extends ArrayAdapter<DeviceItem> {

	/** 更新图片 */
	public static final int CHANGED_FLAG_IMG  = 0x0001;

	/**
	 * Shared helpers fetched once in the constructor: mImageMgr fills snapshot images,
	 * mImageLoader loads network icons, and mFriendTable resolves owner ids to contact names.
	 */
	protected ImageMgr mImageMgr = null;
	protected ImageLoader mImageLoader = null;
	protected FriendTable mFriendTable;

	/** 设备事件消息 */
	public static interface OnItemEventListener {
		/** 点击 设备图片  */
		public void onImageClick(View view, DeviceItem device, int row);
		/** 长按设备列表项 */
		public void onItemLongClick(View view, DeviceItem device);
		/** 点击控件 */
		public void onBtnClick(View view, DeviceItem device);
	}

	/**
	 * View type ids returned by getItemViewType and switched on in newView and bindView. They run
	 * from 0 to 10 with no gaps, so each one is a valid index below getViewTypeCount().
	 */
	protected static final int TYPE_INVITE      = 0;
	protected static final int TYPE_CAMERA      = 1;
	protected static final int TYPE_CHANNEL4    = 2;
	protected static final int TYPE_CHANNEL9    = 3;
	protected static final int TYPE_CHANNEL16   = 4;
	protected static final int TYPE_DBELL       = 5;
	protected static final int TYPE_DLAMP       = 6;
	protected static final int TYPE_PIVOT		= 7;
	protected static final int TYPE_REPEATER    = 8;
	protected static final int TYPE_CANCELED    = 9;
	protected static final int TYPE_SIMPLE_REPEATER = 10;

	/**
	 * Only its length is used, as the view type count. A new TYPE_ constant must be added here
	 * too, or its id would fall outside the reported count.
	 */
	protected static final int[] sItemTypes = {
		TYPE_INVITE,
		TYPE_CAMERA,
		TYPE_CHANNEL4,
		TYPE_CHANNEL9,
		TYPE_CHANNEL16,
		TYPE_DBELL,
		TYPE_DLAMP,
		TYPE_PIVOT,
		TYPE_REPEATER,
		TYPE_CANCELED,
		TYPE_SIMPLE_REPEATER
	};

	protected OnItemEventListener mListener = null;
	/**
	 * Bit mask of CHANGED_FLAG_* values built up by notifyDataSetChanged(int). bindView passes it
	 * to the bind methods and then sets it back to 0 at its own end.
	 */
	private int mDataChangedType = 0;
	/**
	 * One instance serves every button, switch and icon in all rows. Each bind method stores the
	 * row's DeviceItem as the plain view tag, which this listener casts back. A tag of null
	 * therefore reaches the listener as a null device.
	 */
	final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != mListener)
				mListener.onBtnClick(v, (DeviceItem)v.getTag());
		}
	};

	/**
	 * Reads the keyed tags TAG_INDEX and TAG_ITEM, which bindCameraImage, bindRepeater,
	 * bindSimpleRepeater and bindChannelView set on image views. The index is the image's channel
	 * position, for example 0 for a single camera or i for grid cell i.
	 */
	final View.OnClickListener onImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null == mListener)
				return;

			Integer index = (Integer)v.getTag(TAG_INDEX);
			DeviceItem device = (DeviceItem)v.getTag(TAG_ITEM);
			mListener.onImageClick(v, device, index);
		}
	};

	final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (null != mListener) {
				DeviceItem device = (DeviceItem)v.getTag(TAG_ITEM);
				mListener.onItemLongClick(v, device);
			}

			// Returning true consumes the long press even when no listener is registered, so no
			// ordinary click follows it.
			return true;
		}
	};

	/**
	 * Inflater taken from the constructor's context and used by newView for every row layout.
	 */
	final LayoutInflater mInflater;

	/**
	 * Sentinel values for DeviceItem.notifications. Either one makes the alert switch show state 2
	 * instead of on (1) or off (0).
	 */
	public static final int STATE_CLOSING = 0xFFFF0FFF;
	public static final int STATE_OPENNING = 0xFFFF0FFE;

	/**
	 * The base is built with a null list, and ensureListValid() runs after the helpers are set,
	 * before any setList or add call uses mObjects.
	 */
	public DeviceAdapter(Context context) {
		super(context, null);
		mInflater = LayoutInflater.from(context);

		mImageLoader = new ImageLoader();
		mImageMgr = ImageMgr.getCurrInstance();
		mFriendTable = FriendTable.getCurrInstance();

		ensureListValid();
	}

	/**
	 * Clears and rebuilds the list in a fixed order: canceled shares first, then shared items,
	 * then the device list. A null list is skipped. The first two groups drop any item with a
	 * non-empty hub_id. For example, a canceled item with hub_id "h1" is left out entirely.
	 */
	public void setList(List<DeviceItem> devLst, List<DeviceItem> shareLst, List<DeviceItem> cancelLst) {
		mObjects.clear();

		if (!Utils.isEmpty(cancelLst)) {
			for (DeviceItem item : cancelLst) {
				if ((item != null && !Utils.isEmpty(item.hub_id)) || item == null) {
					continue;
				}
				mObjects.add(item);
			}
		}

		if (!Utils.isEmpty(shareLst)) {
			for (DeviceItem item : shareLst) {
				if ((item != null && !Utils.isEmpty(item.hub_id)) || item == null) {
					continue;
				}
				mObjects.add(item);
			}
		}

		// Device entries get a more lenient hub_id rule: an item with a non-empty hub_id is still
		// kept when isExtendValid(9) returns true.
		if (!Utils.isEmpty(devLst)) {
			for (DeviceItem item : devLst) {
				if ((item != null && !Utils.isEmpty(item.hub_id) && !item.isExtendValid(9)) || item == null) {
					continue;
				}
				mObjects.add(item);
			}
		}
	}

	/**
	 * Reorders the current entries in place, so every item whose isSharing() is true moves to the
	 * front, keeping its relative order. The other entries are then kept only if they pass the
	 * same hub_id rule that setList applies to devLst.
	 */
	public void refreshList() {
		if (!Utils.isEmpty(mObjects)) {
			// The old list is kept as the source while mObjects is replaced, so both passes read
			// the original order.
			List<DeviceItem> list = mObjects;
			mObjects = new ArrayList<DeviceItem>();

			for (DeviceItem item : list) {
				if (item.isSharing()) {
					mObjects.add(item);
				}
			}

			for (DeviceItem item : list) {
				if (!item.isSharing()) {
					if ((item == null) || Utils.isEmpty(item.hub_id) || item.isExtendValid(9)) {
						mObjects.add(item);
					}
				}
			}
		}
	}

	/**
	 * Ignores null and any item already present by equals(). It also ignores an item with a
	 * non-empty hub_id unless isExtendValid(9) is true.
	 */
	@Override
	public void add(DeviceItem object) {
		if (object == null) return;

		for (DeviceItem item : mObjects)
		{
			if(object.equals(item))
				return;
		}
		if ((object != null) && !Utils.isEmpty(object.hub_id) && !object.isExtendValid(9))
		{
			return;
		}

		mObjects.add(object);
		// A group is appended first and then handed the whole list through fillDevices, after the
		// duplicate and hub_id checks have passed.
		if (object.isGroup())
		{
			DeviceGroup group = (DeviceGroup)object;
			group.fillDevices(mObjects);
		}
	}

	@Override
	public void insert(int pos, DeviceItem object) {
		if (object == null) return;

		for (DeviceItem item : mObjects)
		{
			if(object.equals(item))
				return;
		}
		if ((object != null) && !Utils.isEmpty(object.hub_id)&& !object.isExtendValid(9))
		{
			return;
		}

		mObjects.add(pos, object);
		if (object.isGroup())
		{
			DeviceGroup group = (DeviceGroup)object;
			group.fillDevices(mObjects);
		}
	}

	/**
	 * Removes only the first entry whose physical_id equals devId, and returns false when nothing
	 * matches.
	 */
	public boolean remove(String devId) {
		boolean bRet = false;
		for (DeviceItem item : mObjects)
		{
			if (item.physical_id.equals(devId))
			{
				// The loop breaks right after removing, so the for-each iterator never advances
				// over the changed list.
				bRet = mObjects.remove(item);
				break;
			}
		}

		return bRet;
	}

	/**
	 * Sets the display name of the first entry matching devId. The change only shows on screen
	 * after the list is refreshed by a notifyDataSetChanged call.
	 */
	public boolean updateName(String devId, String devName) {
		boolean bRet = false;
		for (DeviceItem item : mObjects)
		{
			if (item.physical_id.equals(devId))
			{
				item.device_name = devName;
				bRet = true;
				break;
			}
		}

		return bRet;
	}

	/**
	 * Stores the raw online value on the first entry matching devId, and reports whether one was
	 * found.
	 */
	public boolean updateOnline(String devId, int online) {
		boolean bRet = false;
		for (DeviceItem item : mObjects)
		{
			if (item.physical_id.equals(devId))
			{
				item.device_online = online;
				bRet = true;
				break;
			}
		}

		return bRet;
	}

	/**
	 * Copies only device_on, device_schedule and device_status from the given device into the
	 * first entry matching devId. The caller's object is not added to the list.
	 */
	public boolean updateDeviceon(String devId, DeviceItem device) {
		boolean bRet = false;
		for (DeviceItem item : mObjects)
		{
			if (item.physical_id.equals(devId))
			{
				item.device_on = device.device_on;
				item.device_schedule = device.device_schedule;
				item.device_status = device.device_status;

				bRet = true;
				break;
			}
		}

		return bRet;
	}

	public boolean updateMsgNumber(String devId, int no_read_num) {
		boolean bRet = false;
		for (DeviceItem item : mObjects)
		{
			if (item.physical_id.equals(devId))
			{
				item.no_read_num = no_read_num;
				bRet = true;
				break;
			}
		}

		return bRet;
	}

	/**
	 * Matches by equals() rather than physical_id, then copies the expand data across by
	 * serializing the given device's expand state into a new JSONObject and reading it into the
	 * stored item.
	 */
	public boolean updateExpand(DeviceItem device)
	{
		boolean bRet = false;
		for (DeviceItem item : mObjects)
		{
			if (item.equals(device))
			{
				item.expandFromJson(device.expandToJson(new JSONObject()));
				bRet = true;
				break;
			}
		}

		return bRet;
	}

	/**
	 * Linear lookup by physical_id. It returns null when there is no match.
	 */
	public DeviceItem getItem(String devId) {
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
	 * Only one listener is held, and a new call replaces the previous one. While it is null, all
	 * click and long-click events are dropped.
	 */
	public void setOnItemEventListener(OnItemEventListener listener) {
		mListener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return sItemTypes.length;
	}

	@Override
	public int getItemViewType(DeviceItem item) {
		int ret = TYPE_CAMERA;

		if (null != item) {
			if (item.isSharing()) {
				ret = TYPE_INVITE;
			}
			else if(item.isCanceled()){
				ret = TYPE_CANCELED;
			}
			else {
				// Type codes 3 and 8 share the doorbell layout, 6 and 14 share the lamp layout,
				// and 7, 15 and 16 each have their own layout. Any other code is sorted by channel
				// count.
				switch (item.type()) {
					case 3:
					case 8:
						ret = TYPE_DBELL;
						break;

					case 6:
					case 14:
						ret = TYPE_DLAMP;
						break;

					case 7:
						ret = TYPE_PIVOT;
						break;
					case 15:
						ret = TYPE_REPEATER;
						break;

					case 16:
						ret = TYPE_SIMPLE_REPEATER;
						break;

					default: {
						// Channel count picks the smallest grid that fits: 1 or fewer gives a
						// single camera, 2 to 4 gives the 2x2 grid, 5 to 9 the 3x3 grid, and 10 or
						// more the 4x4 grid. For example, 6 channels gives TYPE_CHANNEL9.
						int channels = item.channelCount();
						if (9 < channels) {
							ret = TYPE_CHANNEL16;
						} else if(4 < channels) {
							ret = TYPE_CHANNEL9;
						} else if(1 < channels) {
							ret = TYPE_CHANNEL4;
						} else {
							ret = TYPE_CAMERA;
						}
					} break;
				}
			}
		}

		return ret;
	}

	/**
	 * Adds the given flags to mDataChangedType before the refresh, so bindView can tell, for
	 * example, that images must be reloaded even when the row keeps the same item.
	 */
	public void notifyDataSetChanged(int update) {
		mDataChangedType = mDataChangedType|update;
		super.notifyDataSetChanged();
	}

	@Override
	public View newView(int viewType, DeviceItem item, ViewGroup parent) {
		View view = null;
		switch (viewType) {
			case TYPE_INVITE:
				view = mInflater.inflate(R.layout.item_devlist_invite, parent, false);
				break;

			case TYPE_CANCELED:
				view = mInflater.inflate(R.layout.item_devlist_cancel_share, parent, false);
				break;

			case TYPE_CAMERA:
				view = mInflater.inflate(R.layout.item_devlist_camera, parent, false);
				break;

			case TYPE_CHANNEL4:
				view = mInflater.inflate(R.layout.item_devlist_channel, parent, false);
				GridImgView gridView1 = view.findViewById(R.id.gridview_snap);
				gridView1.setGridCount(2, 2);
				break;

			case TYPE_CHANNEL9:
				view = mInflater.inflate(R.layout.item_devlist_channel, parent, false);
				GridImgView gridView2 = view.findViewById(R.id.gridview_snap);
				gridView2.setGridCount(3, 3);
				break;

			case TYPE_CHANNEL16:
				view = mInflater.inflate(R.layout.item_devlist_channel, parent, false);
				GridImgView gridView3 = view.findViewById(R.id.gridview_snap);
				gridView3.setGridCount(4, 4);
				break;

			case TYPE_DBELL:
				view = mInflater.inflate(R.layout.item_devlist_dbell, parent, false);
				break;

			case TYPE_DLAMP:
				view = mInflater.inflate(R.layout.item_devlist_lamp, parent, false);
				break;
			case TYPE_PIVOT:
				view = mInflater.inflate(R.layout.item_devlist_pivot, parent, false);
				break;

			case TYPE_REPEATER:
				view = mInflater.inflate(R.layout.item_devlist_repeater, parent, false);
				break;
			case TYPE_SIMPLE_REPEATER:
				view = mInflater.inflate(R.layout.item_devlist_simple_repeater, parent, false);
				break;
		}

		return view;
	}

	@Override
	public void bindView(ViewHolder holder, DeviceItem item, DeviceItem lastItem) {
		// Listeners and visibility are reset only when bChanged is true, to avoid redundant work
		// on rebinds of the same item. Tags and text values are written on every bind.
		boolean bChanged = !Utils.isEquals(item, lastItem);

		switch (holder.viewType()) {
			case TYPE_INVITE:
				bindInviteView(holder, item, bChanged);
				break;

			case TYPE_CANCELED:
				bindCanceledView(holder, item, bChanged);
				break;

			case TYPE_CAMERA:
				bindCameraView(holder, item, bChanged, mDataChangedType);
				break;

			case TYPE_CHANNEL4:
			case TYPE_CHANNEL9:
			case TYPE_CHANNEL16:
				bindChannelView(holder, item, bChanged, mDataChangedType);
				break;

			case TYPE_DBELL:
				bindDBellView(holder, item, bChanged, mDataChangedType);
				break;

			case TYPE_DLAMP:
				bindDLampView(holder, item, bChanged, mDataChangedType);
				break;

			case TYPE_PIVOT:
				bindPivotView(holder, item, bChanged, mDataChangedType);
				break;

			case TYPE_REPEATER:
				bindRepeater(holder, item, bChanged, mDataChangedType);
				break;
			case TYPE_SIMPLE_REPEATER:
				bindSimpleRepeater(holder, item, bChanged, mDataChangedType);
				break;
		}
		// The change flags are cleared once this bind finishes, so a later
		// notifyDataSetChanged(int) must set them again.
		mDataChangedType = 0;
	}

	/**
	 * Fills an invite row. The title uses the sharer's contact name when known, otherwise
	 * from_email, and the values are limited through Utils.getSubString to 20 and 15 characters.
	 * Accept and refuse both carry the item and go through onClickListener, so the listener must
	 * tell them apart by view.
	 */
	protected void bindInviteView(ViewHolder holder, DeviceItem item, boolean bChanged) {
		setDeviceIcon((ImageView)holder.getView(R.id.iv_device_icon), item);

		ContactInfo contactInfo = mFriendTable.getContactInfo(item.owner_id);
		if (contactInfo != null){
			holder.setText(R.id.tv_share_title, mContext.getString(R.string.title_share_device, Utils.getSubString(contactInfo.showName(), 20), Utils.getSubString(item.device_name, 15)));
		}
		else {
			holder.setText(R.id.tv_share_title, mContext.getString(R.string.title_share_device, Utils.getSubString(item.from_email, 20), Utils.getSubString(item.device_name, 15)));
		}

		if (!TextUtils.isEmpty(item.share_desc)) {
			holder.setText(R.id.tv_share_desc, item.share_desc);
		}
		else {
			// An empty or null share_desc falls back to the default description string.
			holder.setText(R.id.tv_share_desc, R.string.txt_share_desc_default);
		}

		holder.setTag(R.id.btn_share_refuse, item);
		holder.setTag(R.id.btn_share_accept, item);

		holder.setOnClickListener(R.id.btn_share_refuse, onClickListener);
		holder.setOnClickListener(R.id.btn_share_accept, onClickListener);
	}

	/**
	 * Same owner-name fallback as the invite row, without length limits. The single button
	 * forwards the item through onClickListener.
	 */
	protected void bindCanceledView(ViewHolder holder, DeviceItem item, boolean bChanged) {
		setDeviceIcon((ImageView) holder.getView(R.id.iv_device_icon), item);
		ContactInfo contactInfo = mFriendTable.getContactInfo(item.owner_id);

		if (contactInfo != null){
			holder.setText(R.id.tv_share_desc, mContext.getString(R.string.txt_cancel_share_dev, contactInfo.showName(),item.device_name));
		}
		else {
			holder.setText(R.id.tv_share_desc, mContext.getString(R.string.txt_cancel_share_dev,item.from_email,item.device_name));
		}
		holder.setTag(R.id.btn_cancel_share, item);
		holder.setOnClickListener(R.id.btn_cancel_share, onClickListener);
	}

	/**
	 * Writes the name, the shared-from label, the settings icon, the alert switch and the message
	 * buttons that camera, channel, doorbell, lamp and pivot rows have in common.
	 */
	protected void bindCommonData(ViewHolder holder, DeviceItem item, boolean bChanged) {
		holder.setText(R.id.tv_device_name, item.device_name);
		if (item.isShared()) {
			ContactInfo contactInfo = mFriendTable.getContactInfo(item.owner_id);

			if (contactInfo != null){
				holder.setText(R.id.tv_from_user,mContext.getString(R.string.txt_home_dev_item_share_from,contactInfo.showName()));
			}
			else {
				holder.setText(R.id.tv_from_user,mContext.getString(R.string.txt_home_dev_item_share_from,item.from_email));
			}
			holder.setVisibility(R.id.tv_from_user,View.VISIBLE);
		}
		else {
			holder.setText(R.id.tv_from_user,"");
			holder.setVisibility(R.id.tv_from_user,View.GONE);

		}
		// A group row hides its settings icon and clears its tag. A plain device keeps the icon
		// visible, tagged with the item.
		if (item.isGroup())
		{
			if (bChanged)
			{
				holder.setTag(R.id.iv_set_icon, null);
				holder.setOnClickListener(R.id.iv_set_icon, null);
				holder.setVisibility(R.id.iv_set_icon, View.INVISIBLE);
			}
		}
		else
		{
			holder.setTag(R.id.iv_set_icon, item);
			if (bChanged)
			{
				holder.setOnClickListener(R.id.iv_set_icon, onClickListener);
				holder.setVisibility(R.id.iv_set_icon, View.VISIBLE);
			}
		}

		{

			{
				LoadingSwitch switchWidget = (LoadingSwitch)holder.getView(R.id.ls_alt_switch);
				switchWidget.setTag(item);
				if (bChanged) {
					switchWidget.setOnClickListener(onClickListener);
				}

				// The switch shows state 2 while notifications holds either sentinel. Otherwise it
				// follows isNotifyon(): 1 for on, 0 for off.
				if(item.notifications == STATE_CLOSING || item.notifications == STATE_OPENNING)
				{
					switchWidget.setState(2);
				}
				else
				{
					if (item.isNotifyon())
					{
						switchWidget.setState(1);
					}
					else
					{
						switchWidget.setState(0);
					}
				}
			}

			{
				// The alert button shows the unread count, and both it and the cloud button carry
				// the item for onClickListener.
				ButtonEx buttonWidget = (ButtonEx)holder.getView(R.id.msg_btn_alert);
				buttonWidget.setMsgNumber(item.no_read_num);
				buttonWidget.setTag(item);
				holder.setTag(R.id.msg_btn_cloud, item);


				if (bChanged) {
					buttonWidget.setOnClickListener(onClickListener);
					holder.setOnClickListener(R.id.msg_btn_cloud, onClickListener);
				}
			}
		}
	}

	/**
	 * Used by camera, doorbell, lamp and pivot rows. The image's index tag is always 0, since
	 * these rows show a single picture.
	 */
	private void bindCameraImage(ViewHolder holder, DeviceItem item, boolean bChanged, int dataChanged) {
		ImageView image = (ImageView)holder.getView(R.id.iv_dev_image);

		image.setTag(TAG_INDEX, 0);
		image.setTag(TAG_ITEM, item);

		// The default drawable is set only when the item changed or CHANGED_FLAG_IMG is set, just
		// before mImageMgr fills the image. A rebind of the same item with no flag keeps the
		// picture it already has.
		if (bChanged || ((dataChanged & CHANGED_FLAG_IMG) != 0))
		{
			image.setOnClickListener(onImageClickListener);
			image.setOnLongClickListener(onLongClickListener);

			image.setImageResource(R.drawable.default_device);
		}

		mImageMgr.setImage(image, item, 0);

		TextView tvState = (TextView)holder.getView(R.id.tv_dev_status);
		ImageView ivState = (ImageView)holder.getView(R.id.iv_dev_status);
		// Offline takes priority over turned off. Only when the device is both online and on are
		// the status text and icon hidden.
		if (!item.isOnline()) {
			tvState.setVisibility(View.VISIBLE);
			ivState.setVisibility(View.VISIBLE);

			tvState.setText(R.string.device_is_offline);
			ivState.setImageResource(R.drawable.play_status_offline);
		}
		else if (!item.isDeviceon()) {
			tvState.setVisibility(View.VISIBLE);
			ivState.setVisibility(View.VISIBLE);

			tvState.setText(R.string.device_is_turnoff);
			ivState.setImageResource(R.drawable.play_status_turnoff);
		}else {
			tvState.setVisibility(View.GONE);
			ivState.setVisibility(View.GONE);
		}
	}

	private void bindCameraView(ViewHolder holder, DeviceItem item, boolean bChanged, int dataChanged) {
		bindCommonData(holder, item, bChanged);
		bindCameraImage(holder, item, bChanged, dataChanged);
	}

	/**
	 * Fills the grid cell by cell. Cells below min(channelCount, grid size) get a channel image
	 * and a click listener. Extra cells have their listener and image cleared, for example cells 6
	 * to 8 when a 6-channel device uses the 3x3 grid.
	 */
	private void bindChannelView(ViewHolder holder, DeviceItem item, boolean bChanged, int dataChanged) {
		bindCommonData(holder, item, bChanged);

		GridImgView gridView = (GridImgView)holder.getView(R.id.gridview_snap);
		// The grid's images are reset only when the holder moves to a different item, so a rebind
		// of the same item keeps the images it already has.
		if (bChanged) {
			gridView.resetImages();
		}

		int allCount 	= gridView.getAllCounts();
		int visbleCount = Math.min(item.channelCount(), allCount);
		for (int i = 0; i < allCount; ++i)
		{
			ImageView view = gridView.getViewByIndex(i);
			TextView text = gridView.getStatusTextViewByIndex(i);
			view.setTag(TAG_ITEM, item);
			view.setTag(TAG_INDEX, i);
			if (bChanged) {
				view.setOnLongClickListener(onLongClickListener);
			}

			if (i < visbleCount) {
				view.setOnClickListener(onImageClickListener);
				mImageMgr.setImage(view, item, i);
			}
			else {
				view.setOnClickListener(null);
				view.setImageDrawable(null);
			}

			// For a group, each visible cell shows the status of the member device at that index,
			// and a null member leaves the cell's text as it was. A single device shows its own
			// status in every visible cell.
			if (i < visbleCount && item.isGroup())
			{
				DeviceGroup group = (DeviceGroup)item;
				DeviceItem gItem = group.getDevice(i);
				if (gItem != null) {
					if (!gItem.isOnline()) {
						text.setVisibility(View.VISIBLE);
						text.setText(R.string.device_is_offline);
					}
					else if (!gItem.isDeviceon()) {
						text.setVisibility(View.VISIBLE);
						text.setText(R.string.device_is_turnoff);
					}
					else {
						text.setVisibility(View.GONE);
					}
				}
			}
			else if(i < visbleCount){
				if (!item.isOnline()) {
					text.setVisibility(View.VISIBLE);
					text.setText(R.string.device_is_offline);
				}
				else if (!item.isDeviceon()) {
					text.setVisibility(View.VISIBLE);
					text.setText(R.string.device_is_turnoff);
				}
				else {
					text.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The message button keeps the item as its tag only for owned devices. It is shown, with a
	 * listener, only for them, and that visibility is refreshed only when bChanged is true.
	 */
	private void bindDBellView(ViewHolder holder, DeviceItem item, boolean bChanged, int dataChanged) {
		bindCommonData(holder, item, bChanged);
		bindCameraImage(holder, item, bChanged, dataChanged);

		holder.setTag(R.id.msg_btn_message, item.isOwned() ? item : null);
		if (item != null && item instanceof DbellItem) {
			DbellItem dbell = (DbellItem) item;
			// The light button appears only on a DbellItem that isSimpleDbell(), whose bound
			// device has type code 6, and whose viewer owns it or holds the "lighting" permission.
			// The button is tagged with the bound device, not the doorbell.
			if ((item.isOwned() || item.hasPermission("lighting")) && dbell.isSimpleDbell() && dbell.getBindDevice() != null && dbell.getBindDevice().type() == 6){
				holder.setTag(R.id.msg_btn_light, dbell.getBindDevice());
				holder.setOnClickListener(R.id.msg_btn_light, onClickListener);
				holder.setVisibility(R.id.light_container, View.VISIBLE);
			}
			else {
				holder.setTag(R.id.msg_btn_light, null);
				holder.setOnClickListener(R.id.msg_btn_light, null);
				holder.setVisibility(R.id.light_container, View.GONE);
			}
		}
		if (bChanged) {
			if (item.isOwned()) {
				holder.setOnClickListener(R.id.msg_btn_message, onClickListener);
				holder.setVisibility(R.id.msg_btn_message, View.VISIBLE);
				holder.setVisibility(R.id.message_line, View.VISIBLE);

			} else {
				holder.setOnClickListener(R.id.msg_btn_message, null);
				holder.setVisibility(R.id.msg_btn_message, View.GONE);
				holder.setVisibility(R.id.message_line, View.GONE);
			}
		}
	}

	/**
	 * The light button carries the item only for owners or holders of the "lighting" permission.
	 * Its tag is refreshed on every bind, but its listener and visibility only when bChanged is
	 * true.
	 */
	private void bindDLampView(ViewHolder holder, DeviceItem item, boolean bChanged, int dataChanged) {
		bindCommonData(holder, item, bChanged);
		bindCameraImage(holder, item, bChanged, dataChanged);

		holder.setTag(R.id.msg_btn_light, (item.isOwned() || item.hasPermission("lighting")) ? item : null);
		if (bChanged) {
			if (item.isOwned() || item.hasPermission("lighting")){
				holder.setOnClickListener(R.id.msg_btn_light, onClickListener);
				holder.setVisibility(R.id.light_container, View.VISIBLE);
			}
			else{
				holder.setOnClickListener(R.id.msg_btn_light, null);
				holder.setVisibility(R.id.light_container, View.GONE);
			}
		}
	}

	/**
	 * Casts the item to PivotItem unchecked. This relies on getItemViewType sending only type code
	 * 7 here.
	 */
	private void bindPivotView(ViewHolder holder, DeviceItem device, boolean bChanged, int dataChanged){
		bindCommonData(holder, device, bChanged);
		bindCameraImage(holder, device, bChanged, dataChanged);
		PivotItem pivotItem = (PivotItem)device;

		holder.setTag(R.id.msg_btn_temp, device);
		holder.setTag(R.id.msg_btn_humidity, device);
		if (bChanged){
			holder.setOnClickListener(R.id.msg_btn_temp, onClickListener);
			holder.setOnClickListener(R.id.msg_btn_humidity, onClickListener);
		}
		// 0: by language, 1: Fahrenheit, otherwise Celsius
		int unit = Profile.readInt("pivot_temp_unit", 0);
		if (unit == 0){
			if (Utils.isChineseLanguage()){
				holder.setText(R.id.msg_btn_temp, (pivotItem.getTemperature())+"\u2103");
			} else {
				// Fahrenheit is 32 + 1.8 x Celsius, rounded to a whole number. For example, 20
				// becomes 68 and 21.5 becomes 70.7, which rounds to 71.
				holder.setText(R.id.msg_btn_temp, (int)Math.round(32+1.8*pivotItem.getTemperature())+"\u2109");
			}
		}else if (unit == 1){
			holder.setText(R.id.msg_btn_temp, (int)Math.round(32+1.8*pivotItem.getTemperature())+"\u2109");
		}else {
			holder.setText(R.id.msg_btn_temp, (pivotItem.getTemperature())+"\u2103");
		}

		// A humidity of -1 or lower is shown as a blank value followed by the percent sign.
		if (pivotItem.getHumidity() <= -1){
			holder.setText(R.id.msg_btn_humidity, " %");
		}else{
			holder.setText(R.id.msg_btn_humidity, pivotItem.getHumidity()+"%");
		}
	}

	/**
	 * Fills the name, switch, alert and night-light buttons itself instead of calling
	 * bindCommonData, and leaves the settings icon visible. Its image uses the repeater default
	 * and never goes through mImageMgr or the image click listener, so only a long press is
	 * reported.
	 */
	private void bindRepeater(ViewHolder holder, DeviceItem item, boolean bChanged, int dataChanged){
		holder.setText(R.id.tv_device_name, item.device_name);
		holder.setText(R.id.tv_from_user,"");
		holder.setVisibility(R.id.tv_from_user,View.GONE);
		LoadingSwitch switchWidget = (LoadingSwitch)holder.getView(R.id.ls_alt_switch);
		switchWidget.setTag(item);
		holder.setTag(R.id.iv_set_icon, item);
		if (bChanged) {
			switchWidget.setOnClickListener(onClickListener);
			holder.setOnClickListener(R.id.iv_set_icon, onClickListener);
			holder.setVisibility(R.id.iv_set_icon, View.VISIBLE);
			switchWidget.setVisibility(View.VISIBLE);
		}

		if(item.notifications == STATE_CLOSING || item.notifications == STATE_OPENNING)
		{
			switchWidget.setState(2);
		}
		else
		{
			if (item.isNotifyon())
			{
				switchWidget.setState(1);
			}
			else
			{
				switchWidget.setState(0);
			}
		}

		ButtonEx buttonWidget = (ButtonEx)holder.getView(R.id.msg_btn_alert);
		buttonWidget.setMsgNumber(item.no_read_num);
		buttonWidget.setTag(item);
		holder.setTag(R.id.msg_btn_night_light, item);


		if (bChanged) {
			buttonWidget.setOnClickListener(onClickListener);
			holder.setOnClickListener(R.id.msg_btn_night_light, onClickListener);
		}

		ImageView image = (ImageView)holder.getView(R.id.iv_dev_image);

		image.setTag(TAG_INDEX, 0);
		image.setTag(TAG_ITEM, item);

		if (bChanged || ((dataChanged & CHANGED_FLAG_IMG) != 0))
		{
			image.setOnLongClickListener(onLongClickListener);

			image.setImageResource(R.drawable.default_device_repeater);
		}

		TextView tvState = (TextView)holder.getView(R.id.tv_dev_status);
		ImageView ivState = (ImageView)holder.getView(R.id.iv_dev_status);
		if (!item.isOnline()) {
			tvState.setVisibility(View.VISIBLE);
			ivState.setVisibility(View.VISIBLE);

			tvState.setText(R.string.device_is_offline);
			ivState.setImageResource(R.drawable.play_status_offline);
		}
		else if (!item.isDeviceon()) {
			tvState.setVisibility(View.VISIBLE);
			ivState.setVisibility(View.VISIBLE);

			tvState.setText(R.string.device_is_turnoff);
			ivState.setImageResource(R.drawable.play_status_turnoff);
		}else {
			tvState.setVisibility(View.GONE);
			ivState.setVisibility(View.GONE);
		}
	}

	/**
	 * Same as bindRepeater, except it has no night-light button. Only the switch, settings icon,
	 * alert button and image long press are wired.
	 */
	private void bindSimpleRepeater(ViewHolder holder, DeviceItem item, boolean bChanged, int dataChanged){
		holder.setText(R.id.tv_device_name, item.device_name);
		holder.setText(R.id.tv_from_user,"");
		holder.setVisibility(R.id.tv_from_user,View.GONE);
		LoadingSwitch switchWidget = (LoadingSwitch)holder.getView(R.id.ls_alt_switch);
		switchWidget.setTag(item);
		holder.setTag(R.id.iv_set_icon, item);
		if (bChanged) {
			switchWidget.setOnClickListener(onClickListener);
			holder.setOnClickListener(R.id.iv_set_icon, onClickListener);
			holder.setVisibility(R.id.iv_set_icon, View.VISIBLE);
			switchWidget.setVisibility(View.VISIBLE);
		}

		if(item.notifications == STATE_CLOSING || item.notifications == STATE_OPENNING)
		{
			switchWidget.setState(2);
		}
		else
		{
			if (item.isNotifyon())
			{
				switchWidget.setState(1);
			}
			else
			{
				switchWidget.setState(0);
			}
		}

		ButtonEx buttonWidget = (ButtonEx)holder.getView(R.id.msg_btn_alert);
		buttonWidget.setMsgNumber(item.no_read_num);
		buttonWidget.setTag(item);

		// The alert button listener is attached only when the holder moves to a new item. Its tag
		// and unread count are refreshed on every bind.
		if (bChanged) {
			buttonWidget.setOnClickListener(onClickListener);
		}

		ImageView image = (ImageView)holder.getView(R.id.iv_dev_image);

		image.setTag(TAG_INDEX, 0);
		image.setTag(TAG_ITEM, item);

		if (bChanged || ((dataChanged & CHANGED_FLAG_IMG) != 0))
		{
			image.setOnLongClickListener(onLongClickListener);

			image.setImageResource(R.drawable.default_device_repeater);
		}

		TextView tvState = (TextView)holder.getView(R.id.tv_dev_status);
		ImageView ivState = (ImageView)holder.getView(R.id.iv_dev_status);
		if (!item.isOnline()) {
			tvState.setVisibility(View.VISIBLE);
			ivState.setVisibility(View.VISIBLE);

			tvState.setText(R.string.device_is_offline);
			ivState.setImageResource(R.drawable.play_status_offline);
		}
		else if (!item.isDeviceon()) {
			tvState.setVisibility(View.VISIBLE);
			ivState.setVisibility(View.VISIBLE);

			tvState.setText(R.string.device_is_turnoff);
			ivState.setImageResource(R.drawable.play_status_turnoff);
		}else {
			tvState.setVisibility(View.GONE);
			ivState.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets a local placeholder icon from the type code, then asks mImageLoader for a network icon.
	 * Type codes not in the switch keep whatever drawable the view already had until that load
	 * replaces it.
	 */
	protected void setDeviceIcon(ImageView view, DeviceItem item) {

		switch (item.type()) {
			case 0:
				view.setImageResource(R.drawable.dev_icon_ipc);
				break;

			case 1:
				view.setImageResource(R.drawable.dev_icon_nvr);
				break;

			case 2:
				view.setImageResource(R.drawable.dev_icon_dvr);
				break;

			case 3:
			case 8:
				view.setImageResource(R.drawable.dev_icon_bell);
				break;

			case 6:
			case 14:
				view.setImageResource(R.drawable.dev_icon_lamp);
				break;

			case 7:
				view.setImageResource(R.drawable.dev_icon_pivot);
				break;
		}
		// The icon URL is keyed by device_model when present, otherwise by the type code as a
		// decimal string, for example "7".
		if (!Utils.isEmpty(item.device_model)) {
			mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(item.device_model),view);
		}else{
			mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(Integer.toString(item.type())),view);
		}
	}

	/**
	 * Resource ids used as keys for View.setTag(int, Object), so the index and item tags don't
	 * collide with the plain tag used by onClickListener.
	 */
	private static final int TAG_INDEX = com.cydedex.R.id.view_tag_index;
	private static final int TAG_ITEM  = com.cydedex.R.id.view_tag_item;
}
