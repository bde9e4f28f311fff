/*
 * Shows a drop-down PopupWindow under an anchor view where the user picks event filters, either by
 * device or by alert category; each instance shows only one of the two grids. The constructor
 * inflates the layout and builds both adapters with no rows from devices, then asks DeviceManager
 * for all devices, and the callback hands the same list to the category adapter and then to the
 * device adapter. In each grid row 0 is an "all" choice that excludes the other rows. Done joins
 * the selected physical ids or alert type codes with "-" and passes them to
 * OnFilterListener.onFilterResult, while cancel clears the visible grid's selections. show()
 * builds the window once, and the dismiss listener clears it so show() can run again.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import account.DeviceManager;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DisplayUtil;

/**
 * deviceId, deviceName, cType and cDesc (declared further down) hold the result of the last Done
 * on this instance, and the next Done starts from those values.
 */
public class EventFilterPopupWnd implements View.OnClickListener {
    /**
     * Values for the constructor's type argument. A value of 1 shows the device grid and 2 shows
     * the category grid; any other value leaves both grids and the title as the layout defines
     * them.
     */
    public final static int FILTER_TYPE_DEVICES = 1;
	public final static int FILTER_TYPE_CATEGORY = 2;

	private View mParentView;
	private View mCurrentView;
	private View mBackground;
	private TextView tvDone;
	private TextView tvCancel;
	
	private GridView mGvFilterDevices;
	private GridView mGvFilterCategory;
	private PopupWindow mPopupWnd;
	/**
	 * Alert type string taken from type_id. A category row starts selected when this string
	 * contains that row's whole code string.
	 */
	private String mAlarmType = "";
	private String mAlarmDesc = "";
	/**
	 * Physical ids joined by "-". They decide which devices start selected and which devices feed
	 * the category grid.
	 */
	private String mDeviceId = "";
	/**
	 * When this is not empty, it alone decides which devices start selected, and mDeviceId is then
	 * not used for that.
	 */
	private String mPassiveId = "";
	private String mDeviceName = "";
	private int fType = FILTER_TYPE_DEVICES;
	private TextView mTvtAlarmFilterTitle;
	private FilterDevicesAdapter mFilterDevicesAdapter;
	private FilterCategoryAdapter mFilterCategoryAdapter;
	private Context mContext;
	private OnFilterListener mOnFilterListener;
    /**
     * Both callbacks are null-checked before use, so a popup with no listener still opens and
     * closes.
     */
    public void setOnFilterListener(OnFilterListener mOnFilterListener) {
		this.mOnFilterListener = mOnFilterListener;
	}
	/**
	 * The category grid reads this array directly. It starts with a single "all" row until
	 * FilterCategoryAdapter.setList replaces it with rows built from the devices.
	 */
	private AlertCategoryData[] ALERT_CATEGORY_DATA={ 
			new AlertCategoryData(R.string.txt_alert_category_all,"")};
    
    /**
     * initView must run before loadDevices, because the load callback only fills adapters that
     * already exist.
     */
    public EventFilterPopupWnd(Context context, View anchor, int type, String type_id, String deviceId, String id) {
    	mContext = context;
    	mParentView = anchor;
    	initView(type, type_id, deviceId, id);
		loadDevices();
	}
    
    /**
     * Wraps a device and marks it selected when its physical_id matches mPassiveId, or, if that is
     * empty, one of the ids in mDeviceId. mDeviceName keeps the name of the last match.
     */
    private DeviceItemEx getDeviceItemEx(DeviceItem item){
    	DeviceItemEx itemEx = new DeviceItemEx(item);
    	
    	if(!TextUtils.isEmpty(mPassiveId)){
    		if(item.physical_id.equals(mPassiveId)){
        		itemEx.mIsSelected = true;
        		mDeviceName = item.device_name;
        	} 
    	}else{
    		Logger.logDebugTagged("EventFilterPopupWnd", "----mDeviceId:"+mDeviceId);
    		if(!TextUtils.isEmpty(mDeviceId)){
    			// For example, "A1-B2" splits into "A1" and "B2", and a device with physical_id
    			// "B2" is selected.
    			if(mDeviceId.contains("-")){
    				String[] deviceIds = mDeviceId.split("-");
    				for(int i = 0;i<deviceIds.length;i++){
    					if(item.physical_id.equals(deviceIds[i])){
    		        		itemEx.mIsSelected = true;
    		        		mDeviceName = item.device_name;
    		        	}
    				}
    			}else{
    				if(item.physical_id.equals(mDeviceId)){
    	        		itemEx.mIsSelected = true;
    	        		mDeviceName = item.device_name;
    	        	}
        		}
        	}
    	}
    	return itemEx;
    }

    private void initView(int type, String type_id, String deviceId, String id){
    	Logger.logDebugTagged("EventFilterPopupWnd", "deviceId:"+deviceId+"  alarmType:"+type_id);
    	fType = type;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		mCurrentView = inflater.inflate(R.layout.popup_event_filter, null);
		
		mBackground = mCurrentView.findViewById(R.id.event_filter_background);
		mBackground.setOnClickListener( this);
		mAlarmType = type_id;
		mDeviceId = deviceId;
		mPassiveId = id;
		mTvtAlarmFilterTitle = mCurrentView.findViewById(R.id.tv_alarm_filter_title);
		
		mGvFilterCategory = mCurrentView.findViewById(R.id.gv_event_filter_category);
		// Both adapters start from a null list, so their setList calls add nothing here. The
		// device grid stays empty and the category grid shows only the array's single "all" row.
		if(mFilterCategoryAdapter == null){
			mFilterCategoryAdapter = new FilterCategoryAdapter(mContext, null);
		}
		mGvFilterCategory.setAdapter(mFilterCategoryAdapter);
		
		mGvFilterDevices = mCurrentView.findViewById(R.id.gv_event_filter_devices);
		if(mFilterDevicesAdapter == null){
			mFilterDevicesAdapter = new FilterDevicesAdapter(mContext, null);
		}
		mGvFilterDevices.setAdapter(mFilterDevicesAdapter);
		if(type == FILTER_TYPE_DEVICES){
			mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_device_id);
			mGvFilterDevices.setVisibility(View.VISIBLE);
			mGvFilterCategory.setVisibility(View.GONE);
		}
		if(type == FILTER_TYPE_CATEGORY){
			mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_alarm_type);
			mGvFilterDevices.setVisibility(View.GONE);
			mGvFilterCategory.setVisibility(View.VISIBLE);
		}
		
		tvCancel = mCurrentView.findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(this);
		tvDone = mCurrentView.findViewById(R.id.tv_done);
		tvDone.setOnClickListener(this);
    }
    
	/**
	 * If there is no DeviceManager, the method returns at once and both grids keep their starting
	 * rows.
	 */
	private void loadDevices() {
        final DeviceManager deviceManager = DeviceManager.getInstance();
        if(null == deviceManager) {
            return;
        }
        
        deviceManager.loadAllDevices(new DeviceManager.DeviceListCallback() {
        	@Override
            public void onResult(List devicesRaw) {
                List<DeviceItem> devices = devicesRaw;
        		
        		//category
        		if(mFilterCategoryAdapter != null){
            		List<DeviceItem> tempDevices = devices;
                    // A null result becomes an empty list. Whether setList then adds any rows
                    // depends on CommonUtils.isListEmpty.
                    if(null == tempDevices) {
                    	tempDevices = new ArrayList<DeviceItem>();
                    }
                    mFilterCategoryAdapter.setList(tempDevices);

                    mFilterCategoryAdapter.notifyDataSetChanged();
        		}
        		
        		//device
        		if(mFilterDevicesAdapter != null){
            		List<DeviceItem> tempDevices = devices;
                    if(null == tempDevices) {
                    	tempDevices = new ArrayList<DeviceItem>();
                    }
                    mFilterDevicesAdapter.setList(tempDevices);

                    mFilterDevicesAdapter.notifyDataSetChanged();
        		}
                
            }
        });
    }
	
	/**
	 * Adds the categories reported by one device type to map and returns the same map. For
	 * example, type 3 puts motion under key 1 and answer under key 2, type 9 puts only door under
	 * key 4, and an unlisted type adds nothing. Putting a key a second time replaces the value but
	 * does not move the entry.
	 */
	private LinkedHashMap<Integer, AlertCategoryData> setCategory(int type, LinkedHashMap<Integer, AlertCategoryData> map){
		AppUtils.getBooleanResource(R.bool.show_alert_filter_face);
		// device types that report motion alerts
		if(type == 0 
				|| type == 1
				|| type == 2
				|| type == 3
				|| type == 6
				|| type == 7
				|| type == 8
				|| type == 10
				|| type == 14
				|| type == 22
				|| type == 23
				|| type == 26
				|| type == 27
				|| type == 30
				|| type == 31){
			
			map.put(1, new AlertCategoryData(R.string.txt_alert_category_motion, "0-16-26"));
		}
		
		// Types 3 and 8 are also on the motion list, so they end up with two categories.
		if(type == 3 || type == 8){
			map.put(2, new AlertCategoryData(R.string.txt_alert_category_answer, "7-10-11"));
		}
		
		if(type == 9){
			map.put(4, new AlertCategoryData(R.string.txt_alert_category_door, "12-13"));
		}
		if(type == 11){
			map.put(5, new AlertCategoryData(R.string.txt_alert_category_smoke, "17"));
		}
		if(type == 12){
			map.put(6, new AlertCategoryData(R.string.txt_alert_category_gas, "18"));
		}
		
		return map;
	}
	
    public void dismiss() {
        if(null != mPopupWnd && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }
	
	public boolean isShowing() {
        return null != mPopupWnd && mPopupWnd.isShowing();
    }
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.event_filter_background){
            if(null != mPopupWnd && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
			return;
		}
		// Clears every row of the visible grid, "all" included. If the same popup is shown again,
		// no row appears selected.
		if(id == R.id.tv_cancel){
			if(fType == FILTER_TYPE_DEVICES){
				Logger.logDebugTagged("andy", "--cancel--list-size:"+mFilterDevicesAdapter.getList().size());
				mFilterDevicesAdapter.setSelected(false);
				mFilterDevicesAdapter.notifyDataSetChanged();
			}else if(fType == FILTER_TYPE_CATEGORY){
				mFilterCategoryAdapter.setSelected(false);
				mFilterCategoryAdapter.notifyDataSetChanged();
			}
			
            if(null != mPopupWnd && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
			return;
		}
		if(id == R.id.tv_done){
			int index = 0;
			int filterCnt = 0;
			if(fType== FILTER_TYPE_DEVICES){
				Logger.logDebugTagged("andy", "--done--list-size:"+mFilterDevicesAdapter.getList().size());
				List<DeviceItemEx> lists = mFilterDevicesAdapter.getList();
				List<DeviceItemEx> resultLists = new ArrayList<DeviceItemEx>();
				for(int i=0;i<lists.size();i++){
					if(lists.get(i).mIsSelected){
						resultLists.add(lists.get(i));
					}
				}
				
				// For example, selected devices A1 and B2 give deviceId "A1-B2" and the
				// multiple-items text as the name. If nothing is selected, deviceId and deviceName
				// keep their earlier values, which start as "" and null.
				if(resultLists.size() > 0){
					for(int i =0;i<resultLists.size();i++){
						if(i == 0)
							deviceId = resultLists.get(i).mDeviceItem.physical_id;
						else
							deviceId += "-"+resultLists.get(i).mDeviceItem.physical_id;
						
					}
					if(resultLists.size() == 1){
						deviceName = resultLists.get(0).mDeviceItem.device_name;
					}else{
						deviceName = AppUtils.getStringRes(R.string.txt_multiple);
					}
				}	
				// cType and cDesc are passed as left by an earlier category Done on this instance,
				// or "" if there was none.
				if(null != mOnFilterListener) {
		    		mOnFilterListener.onFilterResult(cType, cDesc, deviceId, deviceName);
		    	}
			}else if(fType== FILTER_TYPE_CATEGORY){
				AlertCategoryData[] categoryDatas = mFilterCategoryAdapter.getList();
				if(categoryDatas != null && categoryDatas.length > 0){
					// For example, selected motion ("0-16-26") and smoke ("17") give cType
					// "0-16-26-17". The first match replaces the old cType, and every later match
					// is appended to it.
					for(int i =0;i<categoryDatas.length;i++){
						if(categoryDatas[i].mIsSelected){
							filterCnt++;
							// index ends at the last selected row. It is only read when exactly
							// one row is selected.
							index = i;
							if(filterCnt == 1)
								cType = categoryDatas[i].mFilterAlertType;
							else
								cType += "-"+categoryDatas[i].mFilterAlertType;
							
						}
					}
				}
				// With no selected rows, both cType and cDesc keep their earlier values.
				if(filterCnt == 1){
					cDesc = AppUtils.getStringRes(categoryDatas[index].mFilterNameRsd);
				}else if(filterCnt > 1){
					cDesc = AppUtils.getStringRes(R.string.txt_multiple);
				}
				if(null != mOnFilterListener) {
		    		mOnFilterListener.onFilterResult(cType, cDesc, deviceId, deviceName);
		    	}
			}
			
            // Dismissing here runs the dismiss listener, so onDismiss follows onFilterResult.
            if(null != mPopupWnd && mPopupWnd.isShowing()) {
                mPopupWnd.dismiss();
            }
		}
	}
	private String deviceName;
	private String deviceId = "";
	private String cType = "";
	private String cDesc = "";
	/**
	 * Does nothing while a window already exists or when there is no anchor. Reopening reuses
	 * mCurrentView and its adapters, so selections persist between openings.
	 */
	public void show(){
		if(null != mPopupWnd)
			return;
		if(null == mParentView)
			return;
		int[] loc = new int[2];
		mParentView.getLocationOnScreen(loc);
		loc[1]+=mParentView.getHeight();
		Logger.logDebugMessage("pos0:"+loc[0]+"      pos1:"+loc[1]);
		// The height runs from the anchor's bottom edge to the screen bottom, plus 100. For
		// example, a 1920-pixel screen with an anchor at y 200 that is 120 tall gives loc[1] 320
		// and a height of 1700.
		int height = DisplayUtil.getScreenHeight(mContext)- loc[1]+100;
        mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, height);

        mPopupWnd.setFocusable(true);
        mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
        
        mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            	if(null != mOnFilterListener) {
            		mOnFilterListener.onDismiss();
            	}
                // Clearing the reference is what allows a later show() to build a new window.
                mPopupWnd = null;
            }
        });
        try{
        	mPopupWnd.showAsDropDown(mParentView);
        }catch(Exception e){
        	// On failure the reference is reset, so a later show() can try again.
        	mPopupWnd = null;
        	e.printStackTrace();
        }
    }
	
	/**
	 * Holds the device rows as DeviceItemEx wrappers, with a synthetic "all" entry always at index
	 * 0 once any list has been applied.
	 */
	class FilterDevicesAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		private List<DeviceItemEx> mList = new ArrayList<DeviceItemEx>();
		
		
        public FilterDevicesAdapter(Context context, List<DeviceItem> list){
			mContext = context;
			mInflater = LayoutInflater.from(context);
			setList(list);
		}
        public void setList(List<DeviceItem> list) {
            // A list that counts as empty leaves the current rows untouched, so an empty load does
            // not wipe the grid.
            if(!CommonUtils.isListEmpty(list)) {
            	mList.clear();
            	DeviceItemEx deviceItemEx = null;
            	for(DeviceItem deviceItem : list){
            		// && binds tighter than ||. Groups are always skipped, and devices the user
            		// does not own are skipped when they are canceled or sharing.
            		boolean condition = deviceItem.isGroup()
                            || !deviceItem.isOwned() && (deviceItem.isCanceled() || deviceItem.isSharing());

                    if(condition) {
                        continue;
                    }

                    if(!deviceItem.isNewPlatformDevice()){
                        continue;
                    }
                    
            		deviceItemEx = getDeviceItemEx(deviceItem);
            		mList.add(deviceItemEx);
            	}
            	
            	// The "all" entry goes to index 0 of both the caller's list and mList. It passes
            	// through getDeviceItemEx like any other device, so it can start selected when its
            	// physical_id matches.
            	DeviceItem deviceItem = DeviceItem.newInstance("", 0);
            	deviceItem.device_name = AppUtils.getStringRes(R.string.txt_alert_devices_all);
				list.add(0, deviceItem);
				deviceItemEx = getDeviceItemEx(deviceItem);
				mList.add(0, deviceItemEx);
            	
            	// If no device matched the starting ids, "all" is selected by default.
            	if(isAllUnSelect(mList)){
        			mList.get(0).mIsSelected = true;
        		}
            }
        }
        /**
         * Returns true when no item is selected, and also for an empty list.
         */
        public boolean isAllUnSelect(List<DeviceItemEx> list){
        	boolean canSetSelected = true;
        	for(DeviceItemEx item : list){
        		if(item.mIsSelected){
        			canSetSelected = false;
        		}
        	}
        	return canSetSelected;
        }
        public void setSelected(boolean isSelect){
			if (!CommonUtils.isListEmpty(mList)) {
				for (DeviceItemEx deIte: mList){
					deIte.mIsSelected = isSelect;
				}
			}
		}
        public List<DeviceItemEx> getList(){
        	return mList;
        }
		
		@Override
		public int getCount() {
			if (!CommonUtils.isListEmpty(mList)) {
                return mList.size();
            }
            return 0;
		}

		@Override
		public Object getItem(int position) {
			if (!CommonUtils.isListEmpty(mList)) {
                return mList.get(position);
            }
            return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceItemEx item = (DeviceItemEx) getItem(position);
            if(null == convertView) {
                convertView = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(convertView, item, position);
			
			return convertView;
		}

		/**
		 * Text, selected state and click listener are all set again on every bind, because
		 * convertView may be a recycled row that belonged to another item.
		 */
		private void bindView(View view, final DeviceItemEx item, final int pos){
			TextView tv = view.findViewById(R.id.tv_filter_name);
			tv.setSelected(item.mIsSelected);
			tv.setText(item.mDeviceItem.device_name);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping any other row clears "all" and toggles that row, so turning off the
					// last device can leave nothing selected. Tapping "all" clears the rest and
					// selects only "all".
					if(pos != 0){
						mList.get(0).mIsSelected = false;
						item.mIsSelected = !item.mIsSelected;
					}else{
						for(DeviceItemEx ite: mList){
							ite.mIsSelected = false;
						}
						mList.get(0).mIsSelected = true;
					}
					notifyDataSetChanged();
				}
			});
		}
	}
	/**
	 * Its rows are the outer ALERT_CATEGORY_DATA array, so the popup's Done and cancel handling
	 * and this adapter read and change the same objects.
	 */
	class FilterCategoryAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
        public FilterCategoryAdapter(Context context, List<DeviceItem> list){
			mContext = context;
			mInflater = LayoutInflater.from(context);
			setList(list);
		}
        /**
         * Builds the category rows from the devices, and from their passive devices. When
         * mDeviceId is set, only the devices whose ids it lists (joined by "-") contribute. The map keys make
         * each category appear once however many devices report it. Entry order follows first
         * insertion, with "all" put first at key 0.
         */
        public void setList(List<DeviceItem> list) {
            if(!CommonUtils.isListEmpty(list)) {
                LinkedHashMap<Integer, AlertCategoryData> map = new LinkedHashMap<Integer, AlertCategoryData>();
        		map.put(0, new AlertCategoryData(R.string.txt_alert_category_all, ""));
        		for(DeviceItem deviceItem : list){
                    if(!TextUtils.isEmpty(mDeviceId)){
                        // Padding both strings with "-" makes only whole ids match. For example,
                        // "-A1-B2-" contains "-B2-" but not "-B-".
                        if(!("-"+mDeviceId+"-").contains("-"+deviceItem.physical_id+"-"))
                            continue;
                    }
        			map = setCategory(deviceItem.type(), map);
        			if(deviceItem.passive_device != null && deviceItem.passive_device.size() > 0){
        				for(AccessItem accessItem : deviceItem.passive_device){
        					map = setCategory(accessItem.device_type, map);
        				}
        			}
        		}
        		
        		List<AlertCategoryData> listData = new ArrayList<AlertCategoryData>();
        		for(Map.Entry<Integer, AlertCategoryData> entry: map.entrySet()){
        			listData.add(entry.getValue());
        		}
        		
        		// The array is rebuilt with fresh objects, so all selection flags start false
        		// before the preselection below.
        		ALERT_CATEGORY_DATA = listData.toArray(new AlertCategoryData[listData.size()]);
        		if(TextUtils.isEmpty(mAlarmType)){
        			ALERT_CATEGORY_DATA[0].mIsSelected = true;
        			mAlarmDesc = AppUtils.getStringRes(ALERT_CATEGORY_DATA[0].mFilterNameRsd);
        		}
        		else{
        			for(int i = 0;i < ALERT_CATEGORY_DATA.length;i++){
        				Logger.logDebugMessage(" mAlarmType:"+mAlarmType+"  filter:"+ALERT_CATEGORY_DATA[i].mFilterAlertType);
        				String filter = ALERT_CATEGORY_DATA[i].mFilterAlertType;
        				// Matching is by substring. For example, an mAlarmType of "0-16-26-17"
        				// selects both motion and smoke, and mAlarmDesc keeps the name of the last
        				// match.
        				if(mAlarmType.contains(filter) && filter != ""){
        					ALERT_CATEGORY_DATA[i].mIsSelected = true;
                			mAlarmDesc = AppUtils.getStringRes(ALERT_CATEGORY_DATA[i].mFilterNameRsd);
        				}
        			}
        		}
		            
            }
        }
        public void setSelected(boolean isSelect){
        	// Clears or sets every row, including row 0.
        	for(int i = 0;i<ALERT_CATEGORY_DATA.length;i++){
        		ALERT_CATEGORY_DATA[i].mIsSelected = isSelect;
        	}
        }
        public AlertCategoryData[] getList(){
        	return ALERT_CATEGORY_DATA;
        }
		
		@Override
		public int getCount() {
			return ALERT_CATEGORY_DATA.length;
		}

		@Override
		public Object getItem(int position) {
			return ALERT_CATEGORY_DATA[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            if(null == convertView) {
                convertView = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(position, convertView, position);
			
			return convertView;
		}

		private void bindView(final int pos, View view, final int index){
			final AlertCategoryData item = (AlertCategoryData)getItem(pos);
			TextView tv = view.findViewById(R.id.tv_filter_name);
			tv.setSelected(item.mIsSelected);
			tv.setText(item.mFilterNameRsd);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(index != 0){
						ALERT_CATEGORY_DATA[0].mIsSelected = false;
						item.mIsSelected = !item.mIsSelected;
					}else{
						setSelected(false);
						ALERT_CATEGORY_DATA[0].mIsSelected = true;
					}
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * onFilterResult receives the joined alert types, their description, the joined physical ids
	 * and the device name, in that order. onDismiss runs on every dismissal.
	 */
	public interface OnFilterListener {
		void onDismiss();
		void onFilterResult(String type, String desc, String id, String name);
	}

	/**
	 * Pairs a DeviceItem with its selection flag for the device grid.
	 */
	class DeviceItemEx {
		boolean mIsSelected = false;
		DeviceItem mDeviceItem;
		
		public DeviceItemEx(DeviceItem item){
			mDeviceItem = item;
		}
	}
	/**
	 * A category row: the string resource for its label, and its alert codes joined by "-", which
	 * are empty for "all".
	 */
	class AlertCategoryData {
		boolean mIsSelected = false;
		int mFilterNameRsd;
		String mFilterAlertType;
		
		public AlertCategoryData(int nameRsd, String alertType){
			mFilterNameRsd = nameRsd;
			mFilterAlertType = alertType;
		}
	}
	
}
