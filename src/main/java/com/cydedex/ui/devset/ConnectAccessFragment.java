/*
 * Shows the accessories linked to one device as a grid and lets the user switch, inspect, add or
 * remove them. Outside edit mode, refreshAccessList fetches the list from the server on start and
 * on every resume, and the adapter appends a trailing add tile: tapping an item opens its detail
 * screen and tapping the tile starts the adding flow. In edit mode, the host activity injects the
 * list with setAccessList before the fragment is shown, no fetch happens, and delete buttons move
 * items from mAccesList into mDeleteList for the host to submit. Every change to mAccesList must
 * be followed by updateAccesList so the grid, the empty tip and the preset button stay in step.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.UpdateDeviceActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.CustomFragment;
import com.cydedex.ui.devadd.SeekAccesFragment;
import com.cydedex.ui.fragment.StandardFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.preset.PresetFragment;

/**
 * 关联配件
 */
@SuppressLint("ValidFragment")
public class ConnectAccessFragment extends StandardFragment implements AdapterView.OnItemClickListener {

	private static final String EXTRA_IS_EDIT 	= "is_edit";

	/**
	 * Request codes for onActivityResult: 1 is the edit screen, whose result replaces the list,
	 * and 2 is the add flow, after which the list is reloaded.
	 */
	public static final int 	REQUEST_ACCESS_EDIT = 1;
	public static final int 	REQUEST_ACCESS_ADD = 2;

	/**
	 * Set from the arguments in onCreate and never changed afterwards; true when hosted by
	 * ConnectEditActivity, which turns off fetching, the add tile, the delete menu entry and item
	 * clicks, and shows delete buttons instead.
	 */
	protected boolean 			mIsEdit = false;

	protected GridView 			mGridView;
	protected TextView  		mTvEmptyTip;
	
	protected FooterGridAdaper 	mAdaper;

	protected DeviceItem 		mDeviceItem;

	protected TextView    		mTvCreatePreset;

	/**
	 * Accessories currently shown; null until first loaded or injected, and set back to null when
	 * a server reply lacks a usable "data" array.
	 */
	protected List<AccessItem> mAccesList = null;
	/**
	 * Created on the first delete, so getAccessList(true) returns null when nothing was removed.
	 */
	protected List<AccessItem> mDeleteList = null;

	protected ImageLoader	   mImageLoader;

	/**
	 * Both values go into the arguments bundle, and onCreate reads them back under the same keys.
	 */
	public static ConnectAccessFragment getInstance(DeviceItem item, boolean is_edit) {
		ConnectAccessFragment fragment = new ConnectAccessFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		bundle.putBoolean(EXTRA_IS_EDIT, is_edit);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called to add the delete entry.
		setHasOptionsMenu(true);
		mDeviceItem = (DeviceItem)serializeFromArguments("device_item");
		mIsEdit = booleanFromArguments(EXTRA_IS_EDIT, false);
	}

	public void setAccessList(List<AccessItem> lst)
	{
		mAccesList = lst;
	}

	/**
	 * is_del true gives the items removed in edit mode; false gives the ones still shown.
	 */
	public List<AccessItem> getAccessList(boolean is_del)
	{
		return is_del ? mDeleteList : mAccesList;
	}
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		mImageLoader = new ImageLoader();
		return inflater.inflate(R.layout.fragment_set_grid_view, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {

		setTitle(R.string.title_devset_accessories);

		if(mIsEdit)
			disableFragmentToolbar();

		mTvEmptyTip = findViewById(R.id.tv_tooltip);
		mGridView = findViewById(R.id.item_conatiner);

		mTvEmptyTip.setText(R.string.tip_devset_accessories_empty);

		mTvCreatePreset = findViewById(R.id.tv_create_preset);
		mTvCreatePreset.setOnClickListener(onClickListener);

		mAdaper = new FooterGridAdaper();
		mGridView.setAdapter(mAdaper);
		mGridView.setOnItemClickListener(this);
	}


	@Override
	protected void initFragment(Bundle savedInstanceState) {
		// 不是编辑状态
		if(!mIsEdit)
		{
			mTvEmptyTip.setVisibility(View.VISIBLE);
			refreshAccessList();
		}
	}

	/**
	 * the click for item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Null means the trailing add tile was tapped, because getItem returns null for any
		// position past the list; in edit mode there is no tile and clicks do nothing.
		AccessItem info = mAdaper.getItem(position);

		// 非编辑状态点击底部添加配件 
		if(!mIsEdit && info == null)
		{
			//其他类型设备直接添加配件
			if (mDeviceItem.type() != 7)
			{
				onAddAccessClick();
			}
			//类型7设备先检查固件版本，不支持则提示升级固件
			else
			{
				String version = mDeviceItem.version();
				boolean available = checkVersionAvailable(version);
				if (available)
				{
					onAddAccessClick();
				}
				else
				{
					// Offers a firmware update; only the positive button acts, opening the update
					// screen for this device.
					DlgHelper.show(mContext, String.format(mContext.getString(R.string.dlg_force_device_with_accessory_upgrade_content), mDeviceItem.device_name), getString(R.string.cancel), String.format(mContext.getString(R.string.dlg_force_upgrade_now), mDeviceItem.device_name), false, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent(mContext, UpdateDeviceActivity.class);
									intent.putExtra("device_id", mDeviceItem.physical_id);
									startActivityForResult(intent, 6);
									break;
							}
						}
					});
				}
			}

		}else if(!mIsEdit)
		{
			// Tapping a real accessory opens its detail page with the device id and the item
			// itself.
			Intent intent = new Intent(mContext, AccessDetailActivity.class);
			intent.putExtra("device_id", mDeviceItem.physical_id);
			intent.putExtra("access_item", info);
			startActivity(intent);
		}
	}

	/**
	 * Splits the version on dots, reading the first part minus its leading character as major, the
	 * second as minor and the last as date code. Only major 6 with minor 2 needs a date code of at
	 * least 54, and every other combination passes. Example: "V6.2.53" gives 6, 2 and 53, so
	 * false; "V6.3.10" gives true. A null or malformed version throws a RuntimeException and
	 * counts as not available.
	 */
	private boolean checkVersionAvailable(String version)
	{
		Logger.d("version=" + version);
		try
		{
		String[] array = version.split("\\.");
		int dateCode = Integer.parseInt(array[array.length-1].trim());
		int version_main = Integer.parseInt(array[0].trim().substring(1));
		int version_special = Integer.parseInt(array[1].trim());
		if ((version_main == 6) && (version_special == 2))
		{
			return (dateCode >= 54) ? true : false;
		}
		else
		{
			return true;
		}
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * Reloads on every return to this screen outside edit mode, so changes made in the detail, add
	 * or update screens appear.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 不是编辑状态
		if(!mIsEdit)
			refreshAccessList();
	}
	protected void refreshAccessList()
	{
		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);

		DeviceRequest.getTriggers(mDeviceItem, new HttpRequest.OnHttpResultListener(){
			@Override
			public void onHttpResult(int result, JSONObject jsonObj)
			{
				// When isFragmentValid is false the reply is dropped, so no views are touched.
				if(isFragmentValid())
				{
					dlg.dismiss();

					if(NetUtil.IsSuccess( result ) )
					{
						JSONArray jsonArr;
						List<AccessItem> data = null;

						Logger.d(TAG + ":json:" + jsonObj.toString());

						// Each array entry is parsed on its own, so a bad entry, or a null from
						// createFromJson, only drops that entry. If "data" is missing,
						// getJSONArray throws before data is assigned and the finally block stores
						// null, which updateAccesList treats as empty.
						try
						{
							jsonArr = jsonObj.getJSONArray("data");

							data = new ArrayList<AccessItem>();

							for(int i=0; i<jsonArr.length(); ++i){
								try
								{
									JSONObject obj = jsonArr.getJSONObject(i);
									AccessItem info = AccessItem.createFromJson(obj);
									if(info != null)
										data.add(info);

								}catch (Exception e) {
									e.printStackTrace();
								}
							}

						}catch (Exception e) {
							e.printStackTrace();
						}finally{
							// Runs even after a parse failure, so the grid always reflects the
							// latest reply.
							setAccessList(data);
							updateAccesList();
						}

					}else{
						UIHelper.showToast(mContext, NetUtil.errorDetail(result));
					}
				}
			}
		});
	}

	/**
	 * Asks whether to set up a preset now; only the positive button navigates.
	 */
	protected void createPresetWithNewAccess() {
		DlgHelper.show(mContext, R.string.dlg_title_preset_pivot_new_access, R.string.later, R.string.txt_set_now, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					gotoCreatePreset();
					break;
				}
			}
		});
	}	
	
	/**
	 * Opens PresetFragment in a generic host activity, passing the device held by DeviceManager
	 * for this physical id rather than mDeviceItem.
	 */
	protected void gotoCreatePreset()
	{
		Intent intent = new Intent(mContext, StandardActivity.class);
		intent.putExtra("extra_fragment", PresetFragment.class);
		intent.putExtra("device_item", account.DeviceManager.getInstance().getDevice(mDeviceItem.physical_id));
		startActivity(intent);
	}

	/**
	 * 添加配件
	 */
	private void onAddAccessClick()
	{
		// Asks the server to put the device into adding mode first. The search screen opens only
		// once this succeeds, and its result comes back with REQUEST_ACCESS_ADD.
		final Dialog dialog = DlgHelper.showLoadingDlg(mContext);

		DeviceRequest.addingPassiveDevMode(mDeviceItem.physical_id, mDeviceItem.type(), new HttpRequest.OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject jsonObj) {
				if(isFragmentValid())
				{
					dialog.dismiss();

					if(NetUtil.IsSuccess(result))
					{
						Intent intent = new Intent(mContext, AddDeviceActivity.class);
						intent.putExtra("extra_fragment", SeekAccesFragment.class);
						// StatusInfo tells SeekAccesFragment which device and device type to add
						// to, and that the flow started from device settings.
						CustomFragment.StatusInfo status = new CustomFragment.StatusInfo(2);
						status.devId = mDeviceItem.physical_id;
						status.devType = mDeviceItem.type();
						status.isOperationFromDevset = true;
						intent.putExtra("status_info", status);
						startActivityForResult(intent, REQUEST_ACCESS_ADD);
					}else
						DlgHelper.show(mContext, R.string.errcode_100100107, R.string.ok, null);
				}

			}
		});
	}


	/**
	 * Shared by the preset button, the per-item switch and the per-item delete button; the item
	 * comes from the view tag set in bindView.
	 */
	final View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.item_switch:
				final AccessItem info = (AccessItem)v.getTag();
				final LoadingSwitch lsSwitch = (LoadingSwitch)v;

				// The target value is the opposite of the current one. info.use_on changes only
				// once the server accepts it, so a failure leaves the item as it was and puts the
				// switch in its error state.
				final int newValue = info.isUseon() ? 0 : 1;
				// 2: 加载中
				lsSwitch.setState(2);

				// The body is a one-element JSON array built by convertString.
				DeviceRequest.setRedevs(mDeviceItem, convertString(info, newValue), new HttpResult.OnCommonListener() {
					@Override
					public void onResult(int result) {
						if(NetUtil.IsSuccess(result))
						{
							info.use_on = newValue;							
							lsSwitch.setState(info.isUseon() ? 1 : 0);
						}
						else
						{
							// 3: 出错
							lsSwitch.setState(3);
							UIHelper.showToast(mContext, NetUtil.errorDetail(result));
						}
					}
				});
				break;
				/**
				 * 删除配件
				 */
			case R.id.iv_delete:
				if(mDeleteList == null)
					mDeleteList = new ArrayList<AccessItem>();
				
				// Edit mode only: the item moves to mDeleteList and leaves the grid at once, but
				// nothing is sent until the host activity saves.
				AccessItem accessItem = (AccessItem)v.getTag();
				mDeleteList.add(accessItem);
				mAccesList.remove(accessItem);
				updateAccesList();
				break;
				/**
				 * 创建预置点
				 */
			case R.id.tv_create_preset:
				gotoCreatePreset();
				break;
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 2 is the delete entry, the same id checked in onPrepareOptionsMenu and
		// onOptionsItemSelected.
		menu.add(0, 2, 0, getString(R.string.delete)).setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem itemEdit = menu.findItem(2);
		// Hidden in edit mode, so the edit screen cannot be opened from itself.
		itemEdit.setVisible(!mIsEdit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if(item.getItemId() == 2)
		{
			List<AccessItem> lst = getAccessList(false);
			// With no accessories, the tap is still consumed but nothing opens.
			if(!Utils.isEmpty(lst)){
				Intent intent = new Intent(getActivity(), ConnectEditActivity.class);
				intent.putExtra("device_item", mDeviceItem);
				intent.putExtra("access_list", (Serializable)lst);
				startActivityForResult(intent, REQUEST_ACCESS_EDIT);
			}
			handled = true;
		}else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_ACCESS_ADD)
		{
			// Reloads for any resultCode. The preset prompt follows only when the result carries
			// add_dev_type 2 and extend flag 25 is valid for the device.
			refreshAccessList();
			if((null != data) && (data.hasExtra("add_dev_type")))
			{
				int addType = data.getIntExtra("add_dev_type", -1);
				if(addType == 2)
				{
					if (mDeviceItem.isExtendValid(25))
						createPresetWithNewAccess();
				}
			}
		}
		else if(requestCode == REQUEST_ACCESS_EDIT && resultCode == Activity.RESULT_OK)
		{
			if(data != null)
			{
				// The edit screen returns the remaining items after a successful delete; they
				// replace the current list without a new fetch.
				setAccessList((List<AccessItem>)data.getSerializableExtra(ConnectEditActivity.REQUEST_RESULT));
				updateAccesList();
			}
		}
	}

	/**
	 * Outside edit mode, a null or empty list shows the tip and hides the preset button. A
	 * non-empty list hides the tip and shows the preset button only when extend flag 25 is valid.
	 * Edit mode never shows the tip.
	 */
	protected void updateAccesList() {
		if(mAdaper != null)
			mAdaper.notifyDataSetChanged();

		// 不是编辑模式
		if(!mIsEdit)
		{
			// 判断是否关联配件
			if(Utils.isEmpty(mAccesList))
			{
				mTvEmptyTip.setVisibility(View.VISIBLE);
				mTvCreatePreset.setVisibility(View.GONE);
			}else{
				mTvEmptyTip.setVisibility(View.GONE);
				
				if (mDeviceItem.isExtendValid(25))
					mTvCreatePreset.setVisibility(View.VISIBLE);
				else
					mTvCreatePreset.setVisibility(View.GONE);
			}
		}else{
			mTvEmptyTip.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the body for setRedevs, for example [{"physical_id":"A1","use_on":1}] when item A1 is
	 * switched on.
	 */
	private static String convertString(AccessItem info, int value)
	{
		JSONArray jsonArr = new JSONArray();

		try{
			JSONObject obj = new JSONObject();
			obj.put("physical_id", info.physical_id);
			obj.put("use_on", value);
			jsonArr.put(obj);

		}catch(Exception e){
			e.printStackTrace();
		}

		return jsonArr.toString();
	}

	/**
	 * Holds the views of one accessory cell; the add tile gets no holder, so its tag stays null.
	 */
	private static class ViewHolder{
		public View vContainer = null;
		public View ivDelete = null;
		public TextView tvName = null;
		public TextView tvPresetName = null;
		public ImageView ivIcon = null;
		public LoadingSwitch lsSwitch = null;
		public ImageView ivBatteryLevel = null;
	}

	class FooterGridAdaper extends BaseAdapter{

		@Override
		public int getCount() {
			// One extra slot for the add tile outside edit mode: 3 accessories give 4 cells, the
			// last being the tile. In edit mode, 3 give 3.
			return (mIsEdit ? 0 : 1) + (mAccesList != null ? mAccesList.size() : 0);
		}

		@Override
		public AccessItem getItem(int position) {
			// Positions past the list yield null, which marks the add tile for getItemViewType,
			// getView and onItemClick.
			return (mAccesList != null && position < mAccesList.size()) ? mAccesList.get(position) : null;
		}

		@Override
		public int getItemViewType(int position) {
			// 1: 添加项
			return (getItem(position) == null) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			// Edit mode has only accessory cells, so one view type is enough. Otherwise the tile
			// adds a second type, which keeps recycled views from mixing the two layouts.
			return mIsEdit ? 1 : 2;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			AccessItem info = getItem(position);

			if(view == null)
			{
				// The layout depends on whether this is an accessory or the add tile; because of
				// getItemViewType, a recycled view already has the right layout.
				view = View.inflate(mContext, info != null ? R.layout.item_connect_access : R.layout.item_set_item_add, null);
				if(info != null){
					holder                = new ViewHolder();
					holder.vContainer	  = view.findViewById(R.id.item_container);					
					holder.tvName         = view.findViewById(R.id.tv_access_name);
					holder.tvPresetName   = view.findViewById(R.id.tv_preset_name);
					holder.ivIcon         = view.findViewById(R.id.iv_access_icon);
					holder.ivBatteryLevel = view.findViewById(R.id.iv_battery_level);
					holder.lsSwitch       = view.findViewById(R.id.item_switch);
					holder.ivDelete		  = view.findViewById(R.id.iv_delete);
					// Setting this once per inflated view is enough, since mIsEdit does not change
					// after onCreate.
					holder.ivDelete.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
				}
				view.setTag(holder);
			}else
				holder = (ViewHolder)view.getTag();

			// The add tile has a null holder and needs no binding.
			if(holder != null && info != null)
				bindView(holder, info);

			return view;
		}

		/**
		 * Tags and listeners are set on every bind because cells are recycled, and the tag must
		 * point at the item now shown.
		 */
		private void bindView(ViewHolder holder, AccessItem info) {
			if(mIsEdit)
			{
				holder.ivDelete.setTag(info);
				holder.ivDelete.setOnClickListener(onClickListener);
				// In edit mode the switch and container are disabled, so only the delete button
				// reacts.
				holder.lsSwitch.setEnabled(false);
				holder.vContainer.setEnabled(false);				
			}else{
				holder.lsSwitch.setTag(info);
				holder.lsSwitch.setOnClickListener(onClickListener);
				// Keeps the switch from taking focus, so the grid cell still receives item clicks.
				holder.lsSwitch.setFocusable(false);
			}

			holder.tvName.setText(info.device_name);
			if (!TextUtils.isEmpty(info.preset_name))
			{
				holder.tvPresetName.setText(info.preset_name);
			}
			else
			{
				holder.tvPresetName.setText(R.string.txt_none);
			}
			holder.ivIcon.setImageResource(R.drawable.icon_device_accessory);

			// Levels 0, 1 and 2 map to full, high and low; any other value leaves the image as it
			// was.
			switch(info.battery_level)
			{
			case 0:
				holder.ivBatteryLevel.setImageResource(R.drawable.icon_battery_level_full);
				break;
			case 1:
				holder.ivBatteryLevel.setImageResource(R.drawable.icon_battery_level_high);
				break;
			case 2:
				holder.ivBatteryLevel.setImageResource(R.drawable.icon_battery_level_low);
				break;
			}
			
			// 1 shows on and 0 off; the loading (2) and error (3) states are set only by the
			// switch click handler.
			holder.lsSwitch.setState(info.isUseon() ? 1 : 0);
		}
	}
}
