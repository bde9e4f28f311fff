/*
 * Builds a selectable device list for the add-device flow and sends the chosen device to the next
 * step. onCreate turns the device list from the arguments into ItemData rows and wraps them in a
 * DevAdapter. In smart-kit mode the rows are grouped under title rows; in accessory mode they stay
 * flat. Tapping a row makes it the adapter's single selected item and enables the Next button. The
 * Next handler reads that selection and, by mode, bound state, device type and firmware version,
 * either opens another fragment, sends a request before moving on, or offers a firmware upgrade.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.LanDevInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.UpdateDeviceActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SelectDeviceFragment extends CustomFragment
{
	/**
	 * Stores the status under "status_info" and the device list under "device_list"; onCreate
	 * reads the list back by the second key.
	 */
	public static SelectDeviceFragment getInstance(StatusInfo status, ArrayList<LanDevInfo> lstDev)
	{
		SelectDeviceFragment fragment = new SelectDeviceFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("status_info", status);
		bundle.putParcelableArrayList("device_list", lstDev);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Each row type is also the view type returned by getItemViewType, so the values must stay
	 * within 0 to 3 to fit the view type count taken from sItemTypes.
	 */
	static final int TYPE_ITEM_NORMAL = 0;
	static final int TYPE_ITEM_SELECT = 1;
	static final int TYPE_NEWKIT_TITLE = 2;
	static final int TYPE_BINDKIT_TITLE = 3;
	/**
	 * Only its length is used, as the adapter's view type count.
	 */
	static final int[] sItemTypes = {TYPE_ITEM_NORMAL, TYPE_ITEM_SELECT, TYPE_NEWKIT_TITLE, TYPE_BINDKIT_TITLE};	
		
	protected ListView mListView;
	protected DevAdapter mListAdapter = null;
	protected View mBtnNext;
	protected TextView mTvHint;
    private ImageLoader mImageLoader;
    private Dialog mShowLoadingDlg;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The adapter is built only in the smart-kit and accessory branches below.
		ArrayList<LanDevInfo> lstDevice = parcelableArrayListFromArguments("device_list");
		if (mStatus.isSmartkit()) {
			filterSmartKits(lstDevice);
		}else if (mStatus.isAccessory()) {
			mergeAccessories(lstDevice);
		}
	}
	
	/**
	 * Wraps each device in a normal row, keeps the input order and adds no title rows.
	 */
	private void mergeAccessories(List<LanDevInfo> lst) {
		ArrayList<ItemData> lstDev = new ArrayList<ItemData>();
		for(LanDevInfo lan : lst){
			lstDev.add(new ItemData(TYPE_ITEM_NORMAL, lan));
		}
		mListAdapter = new DevAdapter(lstDev);
	}
	
	/**
	 * Unbound devices are pushed to the front, so they end up in reverse input order. Bound
	 * devices are appended in order after a single bound title. Example: [A unbound, B bound, C
	 * unbound] gives [C, A, bound title, B], and prepending the new title gives [new title, C, A,
	 * bound title, B]. A title appears only when its group has at least one device.
	 */
	private void filterSmartKits(List<LanDevInfo> lst)
	{
		LinkedList<ItemData> lstNvr = new LinkedList<ItemData>();		
		boolean hasNewTitle = false;
		boolean hasBindTitle = false;
		for(LanDevInfo nvr : lst){
			if(nvr.hasBind()){
				if(!hasBindTitle){
					hasBindTitle = true;
					lstNvr.addLast(new ItemData(TYPE_BINDKIT_TITLE));
				}
				lstNvr.addLast(new ItemData(TYPE_ITEM_NORMAL,nvr));
			}else{
				hasNewTitle = true;
				lstNvr.addFirst(new ItemData(TYPE_ITEM_NORMAL, nvr));
			}
		}
		
		// The new title is added after the loop so that it sits above every unbound row, since
		// those rows were also prepended.
		if(hasNewTitle){
			lstNvr.addFirst(new ItemData(TYPE_NEWKIT_TITLE));
		}
		
		mListAdapter = new DevAdapter(lstNvr);
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_add_sel_device, null);
	}
	@Override
	protected void initView(View root, Bundle savedInstanceState)
	{
		setTitle(R.string.title_adddev_add_accessory);
		mImageLoader = new ImageLoader();
		mTvHint = root.findViewById(R.id.tv_tool_tip);
		mBtnNext = root.findViewById(R.id.btn_submit);
		
		mListView = root.findViewById(R.id.lv_device_list);
		mListView.setAdapter(mListAdapter);
		if(mStatus.isAccessory()){
			mTvHint.setText(R.string.txt_adddev_add_sel_device_tip);
		}
		// Next stays disabled until a row is tapped; the row click listener in bindView enables
		// it.
		mBtnNext.setEnabled(false);
		mBtnNext.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// data is final so the HTTP and dialog callbacks below can still read it after
				// onClick returns.
				final ItemData data = mListAdapter.getSelected();
				if (mStatus.isSmartkit()) {
					// A bound kit continues with its existing device id, and an unbound one goes
					// to naming as a one-element list. A null selection does nothing.
					if(data != null && data.Data != null && data.Data.hasBind())
					{
						mStatus.devId = data.Data.devId;
						startFragment(ContinueIpcFragment.getInstance(mStatus), true);
					}else if(data != null && data.Data != null){
					    ArrayList<LanDevInfo> list = new ArrayList<LanDevInfo>();
					    list.add(data.Data);
						startFragment(NameDevicesFragment.getInstance(mStatus, list), true);
					}
				}
				else if (mStatus.isAccessory()) {
					
					if(data != null && data.Data != null){
						// Devices of type 7 must pass checkVersionAvailable before the
						// passive-mode request. Every other type sends the request at once.
						if(data.Data.devType != 7){
							
							mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
							// The callback first dismisses the loading dialog. The rest runs only
							// while isFragmentValid holds, because the response arrives
							// asynchronously.
							DeviceRequest.addingPassiveDevMode(data.Data.devId, data.Data.devType, new HttpRequest.OnHttpResultListener()
							{
								@Override
								public void onHttpResult(int httpRes, JSONObject result)
								{
								    mShowLoadingDlg.dismiss();
									if (isFragmentValid()) {
										if (NetUtil.IsSuccess(httpRes)) {
											// The device id and type are written into mStatus only
											// on success, so the status passed to
											// SeekAccesFragment names this device.
											mStatus.devId = data.Data.devId;
											mStatus.devType = data.Data.devType;
											startFragment(SeekAccesFragment.getInstance(mStatus), true);
										} else {
									        DlgHelper.show(mContext, R.string.errcode_100100107, R.string.ok, null);
										}
									}
								}
							});
						}else {
							
							String firmVersion = data.Data.version;
							
							if(checkVersionAvailable(firmVersion)){
							    mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
								DeviceRequest.addingPassiveDevMode(data.Data.devId, data.Data.devType, new HttpRequest.OnHttpResultListener()
								{
									
									@Override
									public void onHttpResult(int httpRes, JSONObject result)
									{
									    mShowLoadingDlg.dismiss();
										if (isFragmentValid()) {
											if (NetUtil.IsSuccess(httpRes)) {
												mStatus.devId = data.Data.devId;
												mStatus.devType = data.Data.devType;
												startFragment(SeekAccesFragment.getInstance(mStatus), true);
											} else {
									            DlgHelper.show(mContext, R.string.errcode_100100107, R.string.ok, null);
											}
										}	
									}
								});
							}else{                              
								// This branch is taken when the firmware check fails. Of the two
								// dialog buttons, only the positive one acts: it opens
								// UpdateDeviceActivity for this device with request code 6.
								DlgHelper.show(mContext, 
										String.format(mContext.getString(R.string.dlg_force_device_with_accessory_upgrade_content),data.Data.devName), 
										getString(R.string.cancel),
										String.format(mContext.getString(R.string.dlg_force_upgrade_now),data.Data.devName),
										false, (dialog,which)->{
	                            	switch (which) {
									case DialogInterface.BUTTON_POSITIVE :
										Intent intent = new Intent(mContext,
												UpdateDeviceActivity.class);
										intent.putExtra("device_id",
												data.Data.devId);
										startActivityForResult(intent,
												6);
										break;
									default :
										break;
									}
								});
							}
						}
					}
				}
			}
        });
	}
	
	/**
	 * Expects at least two dot-separated parts. The first part must carry one leading character
	 * before its number. Examples: "v6.2.53" is rejected, "v6.2.54" passes, and "v6.3.1" passes
	 * because only 6.2 is gated. The last part is parsed before the 6.2 test, so it must be
	 * numeric for every version. A missing version, a non-numeric part or fewer than two parts
	 * is reported as not available.
	 */
	private boolean checkVersionAvailable(String firmVersion) {
	    Logger.d("version=" + firmVersion);
	    try {
	    String[]version = firmVersion.split("\\.");
	    int lastPart =  Integer.parseInt(version[version.length -1].trim());	      
	    if(Integer.parseInt(version[0].trim().substring(1)) == 6
	            && Integer.parseInt(version[1].trim()) == 2){
	        // Example: "v6.2.10" splits into ["v6", "2", "10"]. The first two parts match 6 and 2,
	        // and 10 is below 54, so the result is false.
	        if(lastPart >= 54){
	            return true;
	        }else {
	            return false;
	        }
	    }else{
	        return true;
	    }
	    } catch (RuntimeException e) {
	        return false;
	    }
    }

	/**
	 * Picks a bundled icon for NVR, for DVR, and for everything else an IPC icon. It then passes
	 * devPicUrl and the same view to mImageLoader.
	 */
	protected void setDeviceIcon(ImageView imgView,LanDevInfo dev)
    {
        if (dev.isNvr())
        {
            imgView.setImageResource(R.drawable.dev_icon_nvr);
        }
        else if(dev.isDvr()){
        	imgView.setImageResource(R.drawable.dev_icon_dvr);
        }
        else
        {
            imgView.setImageResource(R.drawable.dev_icon_ipc);
        }
        mImageLoader.setViewNetImage(dev.devPicUrl, imgView);
    }
	
	/**
	 * Holds the rows and one selection. A row is marked as selected by switching its Type between
	 * normal and select, so its view type changes with it.
	 */
	class DevAdapter extends BaseAdapter
	{
		public final List<ItemData> mDevList;
		
		public DevAdapter(List<ItemData> lstData)
		{
			mDevList = lstData;
		}
		
		/**
		 * Null until the first tap. After that it points at the one row whose Type is select.
		 */
		public ItemData mSelItem = null;
		
		public ItemData getSelected()
		{
			return mSelItem;
		}
		
		@Override
		public int getCount()
		{
			return mDevList.size();
		}
		
		@Override
		public ItemData getItem(int pos)
		{
			return mDevList.get(pos);
		}
		
		@Override
		public long getItemId(int pos)
		{
			return 0;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return sItemTypes.length;
		}
		
		/**
		 * Returns the row's current Type. That value changes on selection, so ListView recycles
		 * selected and normal rows separately.
		 */
		@Override
		public int getItemViewType(int pos)
		{
			ItemData item = getItem(pos);
			return item.Type;
		}
		
		/**
		 * A recycled view is reused only when the type that newView stored in its tag equals the
		 * row's current type; otherwise a new view is built.
		 */
		public View getView(int pos, View ivView, ViewGroup parent)
		{
			ItemData item = getItem(pos);
			View view;
			if (ivView == null)
			{
				view = newView(item.Type);
			}
			else
			{
				Integer tagType = (Integer)ivView.getTag();
				if(tagType!=item.Type){
					view = newView(item.Type);
				}else{
					view = ivView;
				}
			}
			bindView(view, item, pos);
			return view;
		}
		
		private View newView(int type)
		{
			View view;
			// Title rows are plain TextViews created in code, and both item types share the device
			// row layout.
			if(type==TYPE_NEWKIT_TITLE){
				TextView tv = new TextView(mContext);
				tv.setText(R.string.txt_adddev_list_title_newkit);
				view = tv;
			}else if(type==TYPE_BINDKIT_TITLE){
				TextView tv = new TextView(mContext);
				tv.setText(R.string.txt_adddev_list_title_bindkit);
				view = tv;
			}else{
				view = View.inflate(mContext, R.layout.item_adddev_nvr, null);
			}
			// The tag records the view's type for the reuse check in getView.
			view.setTag(type);
			return view;
		}
		
		private void bindView(View view, ItemData item, int pos)
		{
			// Title rows need no binding, so only the two device row types are filled.
			switch(item.Type){
			case TYPE_ITEM_NORMAL:
			case TYPE_ITEM_SELECT:{
				ImageView iv = view.findViewById(R.id.iv_dev_icon);
				setDeviceIcon(iv, item.Data);
				TextView tvName = view.findViewById(R.id.tv_dev_id);
				// Smart-kit rows show the device id with a prefix, and accessory rows show the
				// name DeviceMgr holds for that id.
				if(mStatus.isSmartkit()){
					tvName.setText(getString(R.string.txt_adddev_devid_prefix,item.Data.devId));
				}else if (mStatus.isAccessory()) {
					DeviceItem dev = DeviceMgr.getInstanceDevice(item.Data.devId);
					tvName.setText(dev.device_name);
				}
				
				ImageView selectIcon = view.findViewById(R.id.iv_select);
				selectIcon.setSelected(item.Type== TYPE_ITEM_SELECT);
				
				View itemView = view.findViewById(R.id.item_content);
				// The row object is kept in the view's tag so the click listener can tell which
				// row was tapped after the view is recycled for another row.
				itemView.setTag(item);
				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ItemData selItem = (ItemData)v.getTag();
						// Tapping the row that is already selected does nothing. Otherwise the old
						// selection goes back to normal and the new row becomes select. Next is
						// then enabled and the list is redrawn so both rows change view type.
						if(selItem!=null && selItem!=mSelItem){
							if(mSelItem!=null){
								mSelItem.Type = TYPE_ITEM_NORMAL;
							}
							selItem.Type = TYPE_ITEM_SELECT;
							mSelItem = selItem;
							mBtnNext.setEnabled(true);
							notifyDataSetChanged();
						}
					}
				});
				break;
			}
			}
		}
	}
	
	/**
	 * A list row. A title row has only a Type and null Data, while a device row also carries its
	 * LanDevInfo. Type is mutable because the selection is stored in it.
	 */
	static class ItemData
	{
		public int Type;
		public LanDevInfo Data;
		
		public ItemData(int type)
		{
			this(type, null);
		}
		
		public ItemData(int type, LanDevInfo data)
		{
			Type = type;
			Data = data;
		}
	}
}
