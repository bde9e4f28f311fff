/*
 * Shows the rooms returned by RoomMgr in one drag-sortable list, each as a header row followed by
 * its devices, and lets the user drag a device into another room. onResult turns the room map into
 * Category objects held in mListDatas, and DragDeviceAdapter flattens them into list positions.
 * The drop listener maps drag positions back to a room and an index through the same adapter,
 * moves the entry locally, then asks RoomMgr to save the target room. initFragment must run after
 * initView because it wires the list found there, and it creates the data list and adapter before
 * starting the fetch so the callback has somewhere to put results.
 */
package com.cydedex.ui.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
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
import com.cydedex.support.widget.dragsortlistview.DragSortListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Also acts as its own listener for the room-and-device fetch started in initFragment.
 */
public class RoomSettingDeviceFragment extends BaseSettingRoomFragment implements RoomMgr.OnGetRoomsAndDevicesListener {
	private DragSortListView mDragListview;
	private DragDeviceAdapter mAdapter;
	private ImageLoader mImageLoader;
	/**
	 * Each Category is one room; the adapter's flat positions and the drop listener's index math
	 * are both derived from this list, so it must be changed only together with
	 * notifyDataSetChanged.
	 */
	private List<Category> mListDatas;
	private TextView mTvTips;
	private View mEmptyContainer;
	/**
	 * Shown while a cross-room save is in flight and dismissed in that request's callback.
	 */
	private Dialog mLoadingDialog;

	/**
	 * Packs the room as a Serializable argument under the extra_room_item key.
	 */
	public static RoomSettingDeviceFragment getInstance(RoomItem roomInfo) {
		RoomSettingDeviceFragment fragment = new RoomSettingDeviceFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_room_item", roomInfo);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void onUpdateResult(int result, RoomItem roomItem) {
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_setting_room_setdevice, null);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		super.initView(view, savedInstanceState);
		mTvTips = view.findViewById(R.id.setroom_set_device_tips);
		mEmptyContainer = view.findViewById(R.id.ll_container_empty);
		mDragListview = view.findViewById(R.id.set_device_list);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);;
		mImageLoader = new ImageLoader();
		mDragListview.setDropListener(onDrop);
		mDragListview.setDragEnabled(true);
		// Created before the adapter because getCount and getItem iterate it as soon as the list
		// asks for rows.
		mListDatas = new ArrayList<>();
		mAdapter = new DragDeviceAdapter(getContext());
		mDragListview.setAdapter(mAdapter);
		// Results arrive through onResult on this fragment.
		RoomMgr.getCurrInstance().getRoomsAndDevices(this);
	}

	//*************************************************************
	//	OnGetRoomsAndDevicesListener Callback
	//*************************************************************

	@Override
	public void onResult(Map<Integer, RoomInfo> result) {
		// A null or empty map leaves the current rows and views untouched.
		if (result != null && result.size() > 0) {
			mListDatas.clear();
			Collection<RoomInfo> datas = result.values();
			Iterator<RoomInfo> iterator = datas.iterator();
			while (iterator.hasNext()) {
				RoomInfo roomInfo = iterator.next();
				List<DeviceItem> deviceItems = roomInfo.deviceItemList;
				// Entries are removed from the room's own list in place, so the RoomInfo passed in
				// is changed too; i-- keeps the next element from being skipped after the shift.
				for (int i = 0; i < deviceItems.size(); i++) {
					DeviceItem item = deviceItems.get(i);
					if (!item.isOwned() && item.isCanceled()) {
						roomInfo.deviceItemList.remove(item);
						i--;
					}
				}
				// One Category per room, in the map's iteration order.
				Category category = new Category(roomInfo.roomItem);
				category.setCategoryItems(roomInfo.roomItem, roomInfo.deviceItemList);
				mListDatas.add(category);
			}
			// The empty-state view replaces the tips only when there is exactly one room and none
			// of its devices survived filtering.
			if (mListDatas.size() == 1) {
				List<DragItem> items = mListDatas.get(0).dragItemList;
				if (items == null || items.size() == 0) {
					mTvTips.setVisibility(View.GONE);
					mEmptyContainer.setVisibility(View.VISIBLE);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	// Moves the dragged device into the target room and, when the room changes, saves the target room
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Position 0 is always the first room's header, and no room can receive a device above
			// it.
			if (from == to || to == 0)
				return;
			// The source is resolved before removal, against the list that still contains the
			// dragged row.
			int categoryIndex = mAdapter.getCategoryIndex(from);
			int posInCategoryIndex = mAdapter.getPosInCategoryIndex(from);
			final DragItem dragItem = mListDatas.get(categoryIndex).dragItemList.get(posInCategoryIndex);
			if (categoryIndex > -1 && categoryIndex < mListDatas.size()) {
				mListDatas.get(categoryIndex).removeListItem(posInCategoryIndex);
				mAdapter.notifyDataSetChanged();
			}
			// The target is resolved after removal, so it counts positions in the list without the
			// dragged row. Example: rooms A with 2 devices (positions 0 to 2) and B with 1 (3 to
			// 4); to = 3 resolves to A at index 2 (appended), and to = 4 resolves to B at index 0.
			int topCategoryIndex = mAdapter.getCategoryIndexInAdd(to);
			int topPosInCategoryIndex = mAdapter.getPosInCategoryIndex(to);
			if (topCategoryIndex > -1 && topCategoryIndex < mListDatas.size()) {
				mListDatas.get(topCategoryIndex).addListItem(topPosInCategoryIndex, dragItem.deviceItem);
				mAdapter.notifyDataSetChanged();
				// A reorder within the same room is only local; a save is sent only when the room
				// changes.
				if (categoryIndex != topCategoryIndex) {
					mLoadingDialog = DlgHelper.showLoadingDlg(getContext());
					RoomItem needInfoUpdate = mListDatas.get(topCategoryIndex).mRoomItem;
					// needAddIdList holds only the ids from this drop, so an older list is emptied
					// first.
					if (needInfoUpdate.needAddIdList == null) {
						needInfoUpdate.needAddIdList = new ArrayList<String>();
					} else {
						needInfoUpdate.needAddIdList.clear();
					}
					if (!dragItem.deviceItem.isGroup()) {
						needInfoUpdate.needAddIdList.add(dragItem.deviceItem.physical_id);

						// groupIdList is appended to without being cleared, so ids accumulate
						// across drops on the same room.
						if (needInfoUpdate.groupIdList == null) {
							needInfoUpdate.groupIdList = new ArrayList<String>();
						}
						needInfoUpdate.groupIdList.add(dragItem.deviceItem.physical_id);
					} else {
						// For a group, its member ids are sent rather than the group's own id.
						DeviceGroup deviceGroup = (DeviceGroup) dragItem.deviceItem;
						if (deviceGroup.devIds != null && deviceGroup.devIds.size() > 0) {
							Iterator<String> iterator = deviceGroup.devIds.iterator();
							while (iterator.hasNext()) {
								needInfoUpdate.needAddIdList.add(iterator.next());
							}
						}
					}
					// The list already shows the move before this request; the callback only
					// closes the dialog and reports success or failure.
					mRoomMgr.updateRoomInfo(needInfoUpdate, new RoomMgr.OnUpdateRoomListener() {
						@Override
						public void onResult(int code, RoomItem roomItem) {
							mLoadingDialog.dismiss();
							if (NetUtil.IsSuccess(code)) {
								setResult(Activity.RESULT_OK);
							} else {
								Toast.makeText(getContext(), R.string.operate_failed, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}
	};

	/**
	 * Flattens mListDatas into rows: for each room, one header row followed by one row per device.
	 */
	public class DragDeviceAdapter extends BaseAdapter {
		private static final int TYPE_CATEGORY = 0;
		private static final int TYPE_ITEM = 1;

		private LayoutInflater mInflater;

		public DragDeviceAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Each room adds its device count plus one for the header; rooms with 2 and 0 devices
			// give 3 + 1 = 4 rows.
			int count = 0;
			Iterator<Category> iterator = mListDatas.iterator();
			while (iterator.hasNext()) {
				Category category = iterator.next();
				count += category.getItemCount();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			if (mListDatas == null || position < 0 || position > getCount())
				return null;

			// Subtracts each room's row count from the position until it falls inside a room;
			// index 0 there is the RoomItem, and later indexes are DragItems.
			int categoryPositionOffset = 0;

			Iterator<Category> iterator = mListDatas.iterator();
			while (iterator.hasNext()) {
				Category category = iterator.next();

				int inCategoryPos = position - categoryPositionOffset;
				if (inCategoryPos < category.getItemCount()) {
					return category.getItem(inCategoryPos);
				}
				categoryPositionOffset += category.getItemCount();
			}
			return null;
		}

		/**
		 * Used for the drag source; a header position of any room after the first maps to the
		 * previous room. Example: with rooms of 2 and 1 devices, position 2 gives room 0 and
		 * position 4 gives room 1.
		 */
		public int getCategoryIndex(int position) {
			if (mListDatas == null || position < 0 || position > getCount())
				return -1;

			int categoryPositionOffset = 0;

			for (int i = 0; i < mListDatas.size(); i++) {
				Category category = mListDatas.get(i);

				int inCategoryPos = position - categoryPositionOffset;
				if (inCategoryPos > 0 && inCategoryPos < category.getItemCount()) {
					return i;
				}
				// a room header position belongs to the end of the previous room
				if (inCategoryPos == 0) {
					if (i != 0) {
						return i - 1;
					}
				}
				categoryPositionOffset += category.getItemCount();
			}
			return -1;
		}

		/**
		 * Unlike getCategoryIndex, the upper bound is inclusive, so the slot just after a room's
		 * last device (the next room's header) counts as that room and the device is appended
		 * there.
		 */
		public int getCategoryIndexInAdd(int position) {
			if (mListDatas == null || position < 0 || position > getCount())
				return -1;

			int categoryPositionOffset = 0;

			for (int i = 0; i < mListDatas.size(); i++) {
				Category category = mListDatas.get(i);

				int inCategoryPos = position - categoryPositionOffset;
				if (inCategoryPos > 0 && inCategoryPos <= category.getItemCount()) {
					return i;
				}
				if (inCategoryPos == 0) {
					if (i != 0) {
						return i - 1;
					}
				}
				categoryPositionOffset += category.getItemCount();
			}
			return -1;
		}

		/**
		 * Called with a header position. getCategoryIndex returns the previous room for any header
		 * after the first, and -1 for the first header, so adding one lands on the header's own
		 * room in both cases.
		 */
		public boolean hasDeviceItems(int position) {
			int rawIndex = getCategoryIndex(position);
			int categoryIndex = rawIndex + 1;
			if (categoryIndex >= 0 && categoryIndex < mListDatas.size()) {
				List<DragItem> items = mListDatas.get(categoryIndex).dragItemList;
				if (items == null || items.size() == 0)
					return false;
			}
			return true;
		}

		/**
		 * Returns the index inside the room's device list; a position on the next room's header
		 * gives the previous room's size, meaning append at its end.
		 */
		public int getPosInCategoryIndex(int position) {
			if (mListDatas == null || position < 0 || position > getCount())
				return -1;

			int categoryPositionOffset = 0;

			for (int i = 0; i < mListDatas.size(); i++) {
				Category category = mListDatas.get(i);

				int inCategoryPos = position - categoryPositionOffset;
				if (inCategoryPos > 0 && inCategoryPos <= category.getItemCount()) {
					return inCategoryPos - 1;
				}
				if (inCategoryPos == 0) {
					if (i != 0) {
						Category preCategory = mListDatas.get(i - 1);
						return preCategory.getItemCount();
					}
				}
				categoryPositionOffset += category.getItemCount();
			}
			return -1;
		}

		/**
		 * A row is a header exactly when it is the first row of some room.
		 */
		@Override
		public int getItemViewType(int position) {
			if (mListDatas == null || position < 0 || position > getCount())
				return TYPE_ITEM;

			int categoryPositionOffset = 0;

			Iterator<Category> iterator = mListDatas.iterator();
			while (iterator.hasNext()) {
				Category category = iterator.next();

				int inCategoryPos = position - categoryPositionOffset;
				if (inCategoryPos == 0) {
					return TYPE_CATEGORY;
				}
				categoryPositionOffset += category.getItemCount();
			}
			return TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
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

		/**
		 * Header rows report as disabled; only device rows are enabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == TYPE_ITEM;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
				case TYPE_CATEGORY:
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.item_setting_room_setdevice_category, null);
					}
					View nameContainer = convertView.findViewById(R.id.category_name_container);
					TextView tv = convertView.findViewById(R.id.category_name);
					RoomItem roomInfo = (RoomItem) getItem(position);
					// Header rows get the RoomItem from getItem and show its name followed by a
					// colon.
					tv.setText(roomInfo.getName() + ":");
					View empty = convertView.findViewById(R.id.empty_ll);
					// The empty hint shows only when this header's room has no devices.
					empty.setVisibility(hasDeviceItems(position) ? View.GONE : View.VISIBLE);
					nameContainer.setOnClickListener(mOnClick);
					empty.setOnClickListener(mOnClick);
					break;

				case TYPE_ITEM:
					final ViewHolder viewHolder;
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.item_setting_room_setdevice, null);
						viewHolder = new ViewHolder();
						viewHolder.textContainer = convertView.findViewById(R.id.ll_text_container);
						viewHolder.mImage = convertView.findViewById(R.id.set_device_img);
						viewHolder.mTvName = convertView.findViewById(R.id.set_device_name);
						viewHolder.mTvId = convertView.findViewById(R.id.set_device_id);
						viewHolder.dragHandle = convertView.findViewById(R.id.drag_handle);
						viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
						convertView.setTag(viewHolder);
					} else {
						viewHolder = (ViewHolder) convertView.getTag();
					}
					viewHolder.textContainer.setOnClickListener(mOnClick);
					viewHolder.mImage.setOnClickListener(mOnClick);
					DragItem item = (DragItem) getItem(position);
					if (item.deviceItem != null) {
						viewHolder.mTvName.setText(item.deviceItem.device_name);
						viewHolder.mTvId.setText(getString(R.string.txt_adddev_devid_prefix, item.deviceItem.physical_id));
						viewHolder.bottomLine.setVisibility(item.isShowBottomLine ? View.VISIBLE : View.INVISIBLE);
						// Chooses a local drawable from the device's type code, with any unlisted
						// code falling back to the camera icon.
						switch (item.deviceItem.type()) {
							case 7:
								viewHolder.mImage.setImageResource(R.drawable.dev_icon_pivot);
								break;
							case 3:
							case 8:
								viewHolder.mImage.setImageResource(R.drawable.dev_icon_bell);
								break;
							case 6:
							case 14:
								viewHolder.mImage.setImageResource(R.drawable.dev_icon_lamp);
								break;
							case 1:
								viewHolder.mImage.setImageResource(R.drawable.dev_icon_nvr);
								break;
							case 2:
								viewHolder.mImage.setImageResource(R.drawable.dev_icon_dvr);
								break;
							default:
								viewHolder.mImage.setImageResource(R.drawable.dev_icon_ipc);
								break;
						}
						// Then asks the image loader for the icon for the device's model,
						// targeting the same view.
						mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(item.deviceItem.device_model), viewHolder.mImage);
					}
					break;
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView dragHandle;
			ImageView mImage;
			TextView mTvName;
			TextView mTvId;
			View textContainer;
			View bottomLine;
		}

		private View.OnClickListener mOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
	}

	/**
	 * One device row, with the room id it was created under; isShowBottomLine is false for the
	 * last row of a room.
	 */
	private class DragItem {
		int roomId;
		DeviceItem deviceItem;
		boolean isShowBottomLine = true;

		public DragItem(int roomId, DeviceItem deviceItem) {
			this.roomId = roomId;
			this.deviceItem = deviceItem;
		}
	}

	/**
	 * Calls the base class's setRequestFragmentResult on every stop, after any setResult from a
	 * successful save.
	 */
	@Override
	public void onStop() {
		super.onStop();
		setRequestFragmentResult();
	}

	/**
	 * One room: getItem(0) is the room header, and getItem(n) is device n - 1.
	 */
	private class Category {
		RoomItem mRoomItem;
		List<DragItem> dragItemList;

		public Category(RoomItem item) {
			this.mRoomItem = item;
		}

		public Object getItem(int pos) {
			if (pos == 0)
				return mRoomItem;
			else {
				return dragItemList.get(pos - 1);
			}
		}

		/**
		 * When the last of several rows is removed, the row before it becomes last and loses its
		 * bottom line.
		 */
		public boolean removeListItem(int posInCategoryIndex) {
			int listSize = dragItemList.size();
			if (dragItemList != null && listSize > 0 && posInCategoryIndex >= 0 && posInCategoryIndex < listSize) {
				if (listSize > 1) {
					if (posInCategoryIndex == listSize - 1) {
						dragItemList.get(posInCategoryIndex - 1).isShowBottomLine = false;
					}
				}
				dragItemList.remove(posInCategoryIndex);
				return true;
			}
			return false;
		}

		/**
		 * Appending at the end makes the new row last with no bottom line and restores the line on
		 * the previous last row; an index past the size is rejected.
		 */
		public boolean addListItem(int posInCategoryIndex, DeviceItem item) {
			if (dragItemList == null) {
				dragItemList = new ArrayList<DragItem>();
			}
			DragItem dragItem = new DragItem(mRoomItem.roomId, item);
			if (posInCategoryIndex >= 0 && posInCategoryIndex <= dragItemList.size()) {
				if (posInCategoryIndex == dragItemList.size()) {
					dragItem.isShowBottomLine = false;
					if (dragItemList.size() > 0) {
						dragItemList.get(posInCategoryIndex - 1).isShowBottomLine = true;
					}
				}
				dragItemList.add(posInCategoryIndex, dragItem);
				return true;
			}
			return false;
		}

		/**
		 * Counts the header row as well as the devices.
		 */
		public int getItemCount() {
			return dragItemList.size() + 1;
		}

		/**
		 * Skips a device if it has a hub_id but fails isExtendValid(9), if it is a group member or
		 * being shared, or if it has type 2 while the show_dvr_device resource is false.
		 */
		public void setCategoryItems(RoomItem roomInfo, List<DeviceItem> devicelist) {
			if (dragItemList == null) {
				dragItemList = new ArrayList<DragItem>();
			} else {
				dragItemList.clear();
			}
			if (devicelist != null && devicelist.size() > 0) {
				for (int i = 0; i < devicelist.size(); i++) {
					DragItem item = new DragItem(roomInfo.roomId, devicelist.get(i));
					if (!Utils.isEmpty(item.deviceItem.hub_id) && !item.deviceItem.isExtendValid(9)) {
						continue;
					}
					if (item.deviceItem.isGroupMember() || item.deviceItem.isSharing()) {
						continue;
					}
					if (!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_dvr_device) && item.deviceItem.type() == 2) {
						continue;
					}
					dragItemList.add(item);
				}
				// The last row kept has its bottom line hidden, so the rule holds from the first
				// load.
				if (dragItemList != null && dragItemList.size() > 0) {
					dragItemList.get(dragItemList.size() - 1).isShowBottomLine = false;
				}
			}
		}
	}
}
