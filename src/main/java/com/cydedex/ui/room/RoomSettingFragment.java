/*
 * Shows and edits one room's settings: it reads the room id from its arguments, loads the room
 * through RoomMgr and the room's shown devices through DeviceMgr, and fills the type, name,
 * background and device rows. Type, name and device order are edited in child fragments started
 * for a result, and their results come back through onActivityResult to refresh the views. The
 * background is chosen from an action sheet as camera, gallery or default and saved through BgMgr,
 * and every BgMgr reply lands in bgCommonListener, which shows the image, closes the loading
 * dialog and posts an event. The delete menu item appears only once a non-default room has been
 * loaded.
 */
package com.cydedex.ui.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.BgItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RoomItem;
import com.cydedex.library.event.EventMsg;
import com.cydedex.manager.BgMgr;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.RoomMgr;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.support.widget.actionsheet.ModeBgActionSheet;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 编辑房间页面
 */
public class RoomSettingFragment extends BaseSettingRoomFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Room id read from the "extra_room_id" argument in initFragment; it is 0 when the argument is
	 * absent.
	 */
	private int roomId;

	private TextTextItemView mItemType;
	private TextTextItemView mItemName;
	private ScrollableListView mDeviceListView;
	private TextTextItemView mItemDeviceArrange;
	private View mItemBackground;
	private ImageView mIvBackground;
	
	private ScrollView mScrollView;

	private BgMgr bgMgr;

	/**
	 * Backing list shared with mDeviceAdapter; loadDeviceItems clears and refills this same list
	 * in place, so the adapter keeps its reference and only needs notifyDataSetChanged.
	 */
	private List<DeviceItem> mDeviceItems;

	private DeviceAdapter mDeviceAdapter;

	private ImageLoader mImageLoader;

	/**
	 * Loading dialog opened by loadRoomData; it is dismissed when the room arrives and again in
	 * onUpdateResult.
	 */
	private Dialog mLoadingDialog;
	
	/**
	 * Action sheet shown for the background row; the reference is cleared when the sheet is
	 * dismissed or an item is picked.
	 */
	private ModeBgActionSheet modeBgActionSheet;
	
	/**
	 * Loading dialog for a background save; bgCommonListener dismisses it, and so does closing the
	 * action sheet.
	 */
	private Dialog mShowLoadingDlg;
	
	/**
	 * 相机拍照形成的图片Uri
	 */
	private Uri cameraPhotoUri;

	/**
	 * Codes 1, 2 and 4 tag child fragments started for a result, and 5 and 6 tag the gallery and
	 * camera activities; onActivityResult switches on them.
	 */
	private static final int REQUEST_CODE_TYPE = 1;
	private static final int REQUEST_CODE_NAME = 2;
	private static final int REQUEST_CODE_BACKGROUND = 3;
	private static final int REQUEST_CODE_DEVICE = 4;
	private static final int REQCODE_SELECT_GALLERY = 5;
	private static final int REQUEST_CAMERA = 6;

	/**
	 * Stores the room id under "extra_room_id", the key initFragment reads it back from.
	 */
	public static RoomSettingFragment getInstance(int roomId) {
		RoomSettingFragment mFragment = new RoomSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("extra_room_id", roomId);
		mFragment.setArguments(bundle);
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the delete item is never added.
		setHasOptionsMenu(true);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_room_setting, null);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		super.initView(view, savedInstanceState);
		
		mItemType = view.findViewById(R.id.item_room_type);
		mItemName = view.findViewById(R.id.item_room_name);
		mDeviceListView = view.findViewById(R.id.item_device_list);
		mItemDeviceArrange = view.findViewById(R.id.item_room_device_arrange);
		mItemBackground = view.findViewById(R.id.item_room_background);
		mIvBackground = view.findViewById(R.id.item_room_background_image);
		mScrollView = view.findViewById(R.id.scroll_view);

		mItemType.setOnClickListener(this);
		mItemName.setOnClickListener(this);
		mItemBackground.setOnClickListener(this);
		mItemDeviceArrange.setOnClickListener(this);
		mIvBackground.setOnClickListener(this);

	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);
		setTitle(R.string.room_settings);

		roomId = intFromArguments("extra_room_id", 0);
		// mRoomMgr is inherited from the base class and must be set here before loadRoomData uses
		// it.
		mRoomMgr = RoomMgr.getCurrInstance();
		bgMgr = BgMgr.getCurrInstance();
		mImageLoader = new ImageLoader();

		// The adapter is attached over the still-empty list, so later fills only change the list
		// contents.
		mDeviceItems = new ArrayList<DeviceItem>();
		mDeviceAdapter = new DeviceAdapter(getContext(), mDeviceItems);
		mDeviceListView.setAdapter(mDeviceAdapter);
		mDeviceListView.setOnItemClickListener(this);

		loadRoomData();
	}

	/**
	 * The room is requested through a callback, while the device list is read right after, without
	 * waiting for that callback.
	 */
	private void loadRoomData() {
		// 加载房间数据
		mLoadingDialog = DlgHelper.showLoadingDlg(getContext());
		mRoomMgr.getRoomById(roomId, new RoomMgr.OnGetRoomListner() {

			@Override
			public void onResult(RoomItem item) {
				mLoadingDialog.dismiss();
				// A null room shows the empty state instead of filling the rows.
				if (item != null) {
					updateViews(item);
				} else {
					showNoContent(true);
				}
			}
		});

		loadDeviceItems();
	}

	private void loadDeviceItems() {
		// 加载该房间下面的设备列表
		List<DeviceItem> items = DeviceMgr.getCurrInstance().getDevicesByRoomId(roomId);
		// A null or empty result returns early and leaves whatever list is already on screen.
		if (items != null && items.size() > 0) {
			// 先移除原有数据
			mDeviceItems.clear();

			for (DeviceItem itm : items) {
				// A device is skipped when it has a hub_id and extend flag 9 is not valid, or it
				// is a group member, or it is not owned and is sharing or canceled, or it is type
				// 2 while the show_dvr_device resource is false.
				if (((!Utils.isEmpty(itm.hub_id) && !itm.isExtendValid(9)) || itm.isGroupMember()) //带hubid的并且不是显示子设备开关的不显示
						|| (!itm.isOwned() && itm.isSharing())//不是自己的而且显示了主分享功能不显示
						|| (!itm.isOwned() && itm.isCanceled())//不是自己的而且显示被取消分享功能不显示
						|| (!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_dvr_device) && itm.type() == 2))//是dvr设备并且配置文件里面设置不显示dvr设备的不显示
				{
					continue;
				}
				mDeviceItems.add(itm);
			}

			mDeviceAdapter.notifyDataSetChanged();
			mScrollView.scrollTo(0, 20);
			mDeviceListView.setFocusable(false);
		}
	}

	/**
	 * Stores the room as mRoomItem, which the editors, menu and background code all read; called
	 * for the first load and for items returned by the type and name editors.
	 */
	private void updateViews(RoomItem item) {
		mRoomItem = item;

		mItemType.setValueText(mRoomItem.roomType.typeName);
		mItemName.setValueText(mRoomItem.getName());
		setRoomBackground();
		// Makes the menu be prepared again so the delete item's visibility follows the new
		// mRoomItem.
		if (getActivity() != null) getActivity().invalidateOptionsMenu();

		if (mRoomItem.isDefault) {
			// 默认房间不进行房间类型和房间名称操作
			mItemType.setRightArrowVisibility(false);
			mItemName.setRightArrowVisibility(false);
			mItemType.setOnClickListener(null);
			mItemName.setOnClickListener(null);
		}
	}

	/**
	 * 设置房间背景图片
	 */
	private void setRoomBackground() {
		// The lookup key is display_type 0 with the room id as target_id, the same key getBgItem
		// builds for saves.
		BgItem bgItem = new BgItem();
		bgItem.display_type = 0;
		bgItem.target_id = String.valueOf(mRoomItem.roomId);
		bgMgr.getBgItem(bgItem, bgCommonListener);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_room_type:
				// 房间类型
				startFragmentForResult(RoomSettingTypeFragment.getInstance(mRoomItem), REQUEST_CODE_TYPE);
				break;
			case R.id.item_room_name:
				// 房间名称
				startFragmentForResult(RoomSettingNameFragment.getInstance(mRoomItem), REQUEST_CODE_NAME);

				break;
			case R.id.item_room_background:
				// The sheet reports the chosen option to modeBgActionSheetListener.
				modeBgActionSheet = ModeBgActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
						.setCancelableOnTouchOutside(true).setDisplayMode(0).setListener(modeBgActionSheetListener)
						.show();
				break;
			case R.id.item_room_background_image:
				// Tapping the image itself opens the default-image page with the room id and type,
				// without waiting for a result.
				startFragment(RoomDefaultImageFragment.getInstance(mRoomItem.roomId, mRoomItem.roomType.type));
				break;
			case R.id.item_room_device_arrange:
				// 设备排列
				startFragmentForResult(RoomSettingDeviceFragment.getInstance(mRoomItem), REQUEST_CODE_DEVICE);

				break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_TYPE:
				case REQUEST_CODE_NAME:
					// 修改房间名称和类型后更新数据
					if (data != null) updateViews((RoomItem) data.getSerializableExtra("extra_room_item"));
					break;
				case REQUEST_CODE_DEVICE:
					// 获取排序后的设备列表并更新数据
					loadDeviceItems();
					break;
				case REQCODE_SELECT_GALLERY:// 图库选择背景回调
					// Only the first path is used; the picker was opened with a photo count of 1.
					if (data != null && data.hasExtra("result")) {
						mShowLoadingDlg =DlgHelper.showLoadingDlg(mContext);
						List<String> photoList = (List<String>) data.getSerializableExtra("result");
						bgMgr.saveBg(getBgItem(BgItem.TYPE_BG_GALLERY, photoList.get(0)), bgCommonListener);
					}
					break;
				case REQUEST_CAMERA:// 照相机拍照的回调
					mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
					// The camera writes to cameraPhotoUri, set when it was launched. The temp path
					// is that file, and bg_path is the name createBgName builds with false.
					BgItem bgItem = getBgItem(BgItem.TYPE_BG_CAMERA, cameraPhotoUri.getPath());
					bgItem.bg_path = FileUtils.createBgName(0, String.valueOf(mRoomItem.roomId), false);
					bgMgr.saveBg(bgItem, bgCommonListener);

					break;
			}
		}

	}

	
	/**
	 * Types 1 to 6 each have their own default background; any other value, such as 0 or 7, keeps
	 * default_room_bg_0.
	 */
	private  int getDefaultImg(int type){
		int imgId = R.drawable.default_room_bg_0;
		switch (type) {
		case 1:
			imgId = R.drawable.default_room_bg_1;
			break;
		case 2:
			imgId = R.drawable.default_room_bg_2;
			break;
		case 3:
			imgId = R.drawable.default_room_bg_3;
			break;
		case 4:
			imgId = R.drawable.default_room_bg_4;
			break;
		case 5:
			imgId = R.drawable.default_room_bg_5;
			break;
		case 6:
			imgId = R.drawable.default_room_bg_6;
			break;
		default:
			break;
		}
		
		return imgId;
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 2 marks the delete action in onPrepareOptionsMenu and onOptionsItemSelected.
		menu.add(0, 2, 0, getString(R.string.delete)).setIcon(R.drawable.menu_icon_delete)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(2);
		// Hidden until a room is loaded, and always hidden for the default room.
		item.setVisible(mRoomItem != null && !mRoomItem.isDefault);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == 2) {
			// The delete request is sent only after the positive button; success closes the page
			// and failure shows a toast.
			DlgHelper.show(getContext(), R.string.confirm_delee, R.string.cancel, R.string.ok, true, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						final Dialog loading = DlgHelper.showLoadingDlg(getContext());
						mRoomMgr.deleteRoom(mRoomItem.roomId, new RoomMgr.OnDeleteRoomListener() {

							@Override
							public void onResult(boolean isOk) {
								loading.dismiss();
								if (isOk) {
									finish();
								} else {
									Toast.makeText(getContext(), R.string.operate_failed, Toast.LENGTH_SHORT).show();
								}

							}
						});
					}

				}
			});

		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Single reply handler for the initial background lookup and for every save.
	 */
	private BgMgr.OnCommonListener bgCommonListener = new BgMgr.OnCommonListener() {

		@Override
		public void onResult(boolean isOk, BgItem item) {
			// Gallery and camera backgrounds load from bg_path when that file exists; a missing
			// file, a load exception, any other type or a failed reply shows the room type's
			// built-in image instead.
			if (isOk && item != null) {
				switch (item.bg_type) {
					case BgItem.TYPE_BG_GALLERY:
					case BgItem.TYPE_BG_CAMERA:
						if (ImageLoader.isFileExist(item.bg_path)) {
							try{
								mImageLoader.setViewImage(item.bg_path, mIvBackground);
							}catch(Exception e){
								mIvBackground.setImageResource(getDefaultImg(mRoomItem.roomType.type));
							}
						} else {
							mIvBackground.setImageResource(getDefaultImg(mRoomItem.roomType.type));
						}
						break;
					default:
						mIvBackground.setImageResource(getDefaultImg(mRoomItem.roomType.type));
						break;
				}

			} else {
				mIvBackground.setImageResource(getDefaultImg(mRoomItem.roomType.type));
			}
			if (mShowLoadingDlg != null) {
				mShowLoadingDlg.dismiss();
			}
			// After any reply the pending camera Uri is cleared, and an EventMsg built with 1 is
			// posted with arg1 set to the room type.
			cameraPhotoUri = null;
			EventMsg eventMsg = new EventMsg(1);
			eventMsg.arg1 = mRoomItem.roomType.type;
			postEventMsg(eventMsg);
		}
	};

	@Override
	protected void onUpdateResult(int result, RoomItem item) {
		mLoadingDialog.dismiss();
		if (NetUtil.IsSuccess(result)) {
			updateViews(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the device's settings in StandardActivity2, passing the fragment class and the
		// device's physical id as extras.
		DeviceItem item = mDeviceItems.get(position);
		if(item != null){
			Intent intent = new Intent(mContext, StandardActivity2.class);
			intent.putExtra("extra_fragment", DeviceSettingFragment.class);
			intent.putExtra("extra_physical_id", item.physical_id);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Both callbacks dismiss the sheet and drop the stored reference before acting.
	 */
	private ModeBgActionSheet.ModeBgActionSheetListener modeBgActionSheetListener = new ModeBgActionSheet.ModeBgActionSheetListener() {

		@Override
		public void onDismiss(ModeBgActionSheet actionSheet, boolean cancelled) {
			actionSheet.dismiss();
			modeBgActionSheet = null;
			if(mShowLoadingDlg !=null){
				mShowLoadingDlg.dismiss();
			}
		}

		@Override
		public void onItemClick(ModeBgActionSheet actionSheet, int index) {
			actionSheet.dismiss();
			modeBgActionSheet = null;
			switch (index) {
				case 3:// 拍照
					// The target file is recreated empty at the path createBgName builds with
					// true, and its Uri is kept in cameraPhotoUri so the REQUEST_CAMERA result can
					// read it.
					File outputImage = new File(FileUtils.createBgName(0, String.valueOf(mRoomItem.roomId), true));
					try {
						if (outputImage.exists()) {
							outputImage.delete();
						}
						outputImage.createNewFile();
					} catch (IOException e) {
						// An IOException is only logged; the capture intent is still sent.
						e.printStackTrace();
					}
					cameraPhotoUri = Uri.fromFile(outputImage);
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
					startActivityForResult(captureIntent, REQUEST_CAMERA);
					break;
				case 2:// 图库选择图片
					PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
					// One photo and no camera tile, so the result list holds a single path.
					intent.setPhotoCount(1);
					intent.setShowCamera(false);
					startActivityForResult(intent, REQCODE_SELECT_GALLERY);
					break;
				case 1:// 删除图片
					mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
					// Saves a default-type item with no temp path; its reply falls into the
					// default branch of bgCommonListener, which shows the built-in image.
					bgMgr.saveBg(getBgItem(BgItem.TYPE_BG_DEFAULT, null), bgCommonListener);

					break;
			}

		}

	};

	/**
	 * Binds each filtered device row with its name, its physical id behind a prefix, and an icon.
	 */
	private class DeviceAdapter extends CommonAdapter<DeviceItem> {

		public DeviceAdapter(Context ctx, List<DeviceItem> dataList) {
			super(ctx, dataList, R.layout.item_setting_room_show_device_list);
		}

		@Override
		protected void bindView(ViewHolder holder, DeviceItem item, DeviceItem pre) {
			holder.setText(R.id.set_device_name, item.device_name);
			holder.setText(R.id.set_device_id, getString(R.string.txt_adddev_devid_prefix, item.physical_id));
			// The type picks a local icon first; any type not listed gets the camera icon.
			switch (item.type()) {
				case 1:
					// NVR
					holder.setViewImage(R.id.set_device_img, R.drawable.dev_icon_nvr);
					break;
				case 2:
					// DVR
					holder.setViewImage(R.id.set_device_img, R.drawable.dev_icon_dvr);
					break;
				case 6:
				case 14:
					// Lamp
					holder.setViewImage(R.id.set_device_img, R.drawable.dev_icon_lamp);
					break;
				case 3:
				case 8:
					// Door Bell
					holder.setViewImage(R.id.set_device_img, R.drawable.dev_icon_bell);
					break;
				case 7:
					// Pivot
					holder.setViewImage(R.id.set_device_img, R.drawable.dev_icon_pivot);
					break;
				default:
					// Camera
					holder.setViewImage(R.id.set_device_img, R.drawable.dev_icon_ipc);
					break;
			}

			// 加载网络图片
			mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(item.device_model), (ImageView) holder.getView(R.id.set_device_img));
		}

	}

    /**
     * This uses the same key as setRoomBackground. tempPath is set only for a non-empty path, so
     * null or "" leaves the field untouched.
     */
    private BgItem getBgItem(int bg_type,String tempPath) {
		BgItem bgItem = new BgItem();
		bgItem.display_type = 0;
		bgItem.target_id = String.valueOf(mRoomItem.roomId);
		bgItem.bg_type = bg_type;
		if(!TextUtils.isEmpty(tempPath)){
			bgItem.tempPath = tempPath;
		}
		return bgItem;

	}

}
