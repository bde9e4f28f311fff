/*
 * Shows the devices linked to one DeviceItem, with each device's buzzer trigger state, and opens a
 * detail screen for the device that is tapped. The item arrives through the arguments set in
 * getInstance. initView then runs initData, which builds the adapter over mDatas and fetches the
 * list asynchronously from DeviceRequest.getRelist behind a loading dialog. The inner adapter
 * renders rows straight from mDatas, which is shared with the fragment. Event bus messages with
 * code 7 patch matching entries in place, so the list can change without a new request.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.event.EventMsg;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.UIHelper;
import com.cydedex.ui.fragment.StandardFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class TriggerDevicesListFragment extends StandardFragment implements AdapterView.OnItemClickListener{
	private ListView mListView;
	private View noContent;
	
	private DeviceItem mDeviceItem;
	private List<AccessItem> mDatas = null;
	private TriggerDeviceAdapter mTriggerDeviceAdapter;
	
	private Dialog mLoadingDlg = null;
	
	ImageLoader mImageLoader = null;
	
	/**
	 * Packs the device into the arguments under "device_item", where onCreate reads it back. The
	 * fragment must therefore be created through this method, because a fragment without arguments
	 * gives onCreate nothing to read.
	 */
	public static TriggerDevicesListFragment getInstance(DeviceItem item){
		TriggerDevicesListFragment fragment = new TriggerDevicesListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceItem = (DeviceItem) getArguments().getSerializable("device_item");
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_buzzer_trigger_devices_list, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		// Both views must be found before initData() runs, since it attaches the adapter to
		// mListView and its callback may toggle noContent.
		mListView = root.findViewById(R.id.lv_trigger_devices_list);
		noContent = root.findViewById(R.id.no_content);
		
		initData();
	}
	

	private void initData(){
		mDatas = new ArrayList<AccessItem>();
		mTriggerDeviceAdapter = new TriggerDeviceAdapter(getActivity());
		mListView.setAdapter(mTriggerDeviceAdapter);
		mListView.setOnItemClickListener(this);
		
		// The dialog stays up until the request callback calls closeLoadingDlg(), which it does
		// for both success and failure.
		mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
		
		DeviceRequest.getRelist(mDeviceItem, new HttpResult.OnCommonListListener<AccessItem>() {
			@Override
			public void onResult(int errCode, List<AccessItem> infoList) {
				// The result arrives asynchronously, so it is dropped before any dialog or view is
				// touched whenever isFragmentValid() reports false.
				if(!isFragmentValid())
					return;
				
				closeLoadingDlg();
				if(NetUtil.IsSuccess(errCode)){
					// On success the old entries are cleared before the new ones are added, so a
					// repeated load replaces the rows rather than appending to them.
					mDatas.clear();
					
					mDatas.addAll(infoList);
					mTriggerDeviceAdapter.notifyDataSetChanged();
					
					// An empty result hides the list and shows the placeholder view in its place.
					if(mDatas == null || mDatas.size() <= 0 ){
						mListView.setVisibility(View.GONE);
						noContent.setVisibility(View.VISIBLE);
					}
					
				}else{
					// On failure the existing rows are left unchanged, and only a toast with
					// NetUtil's error text is shown.
					UIHelper.showToast(mContext, NetUtil.errorDetail(errCode));
				}
			}
		});
		
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		setTitle(R.string.txt_settting_trigger_device);
	}

	/**
	 * Does nothing when no dialog was created or it has already been dismissed.
	 */
	private void closeLoadingDlg() {
		if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
			mLoadingDlg.dismiss();
		}
	}
	
	/**
	 * Reads the fragment's mDatas directly, so every change to that list must be followed by
	 * notifyDataSetChanged() on this adapter.
	 */
	private class TriggerDeviceAdapter extends BaseAdapter {

		private Context mContext;
		
		public TriggerDeviceAdapter(Context context){
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// Reports zero rows while mDatas is still null, which is the case before initData()
			// has run.
			return mDatas != null ? mDatas.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled rows carry their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView =  View.inflate(mContext,R.layout.item_trigger_device, null);
				
				viewHolder.ivIcon = convertView.findViewById(R.id.iv_device_icon);
				viewHolder.tvName = convertView.findViewById(R.id.tv_device_name);
				viewHolder.triggerContent = convertView.findViewById(R.id.tv_device_trigger_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// One ImageLoader is created for the first bound row and is then shared by every later
			// row.
			if(mImageLoader == null){
				mImageLoader = new ImageLoader();
			}
			
			AccessItem info = mDatas.get(position);
			mImageLoader.setViewNetImage(info.picUrl, viewHolder.ivIcon);
			viewHolder.tvName.setText(info.device_name);
			
			// Only buzzer_trigger decides the text. A value of 0 shows the do-not-buzz string, and
			// any other value, such as 1 or 5, shows the buzz string. mode_buzzer plays no part
			// here.
			viewHolder.triggerContent.setText(info.buzzer_trigger == 0 ? R.string.txt_do_not_buzzer : R.string.txt_do_buzzer);
			
			return convertView;
		}
		
		private String getTriggerContent(int buzzer , int buzzerMode){
			
			String content = "";
			
			if(buzzer == 0){
				
				content = getResources().getString(R.string.txt_do_not_buzzer);
				
			}else{
				
				StringBuilder modeString = new StringBuilder();
				
				int index = 0;
				
				if((buzzerMode & 0x1) != 0){
					modeString.append(getResources().getString(R.string.scene_mode_away));
					index ++;
					
				}

				if((buzzerMode & 0x2) != 0){
					if(index > 0){
						modeString.append(" & ");
					}
					modeString.append(getResources().getString(R.string.scene_mode_home));
					index ++;
				}

				if((buzzerMode & 0x4) != 0){
					if(index > 0){
						modeString.append(" & ");
					}
					modeString.append(getResources().getString(R.string.scene_mode_sleep));
					index ++;
				}
				
				if(getResources().getBoolean(R.bool.show_custom_mode) && (buzzerMode & 0x8) != 0){
					if(index > 0){
						modeString.append(" * ");
					}
					modeString.append(getResources().getString(R.string.scene_mode_custom));
					index ++;
				}
				
				if(index == 0){
					//buzzer is on , but mode is none , this shouldn't happened,but option is included
					content = getResources().getString(R.string.txt_do_not_buzzer);
					
				}else{
					String temp = modeString.toString();
					if(index == 3){
						temp.replaceFirst("&", ",");
						
					}else if(index == 4){
						temp.replaceAll("&", ",");
						temp.replace("*", "&");
					}
					
					content = getResources().getQuantityString(R.plurals.txt_buzzer_modes, index, modeString);
				}
			}
			
			return content;
		}
	}
	
	private class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView triggerContent;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		// Passes both the parent device and the AccessItem at the tapped position to the detail
		// screen.
		startFragment(TriggerDetailSettingFragment.getInstance(mDeviceItem, mDatas.get(position)));
	}
	
	@Override
	protected boolean isBindEventBusHere() {
		// Returning true subscribes the fragment to the event bus, which is how onEventComming
		// receives messages.
		return true;
	}
	
	@Override
	protected void onEventComming(EventMsg eventMsg) {
		// Code 7 carries an AccessItem in obj. Every entry with the same physical_id gets that
		// item's buzzer_trigger and mode_buzzer copied over. The loop keeps going after a match,
		// so duplicate entries are all updated.
		if(eventMsg.what == 7){

			 if(mDatas != null){
				AccessItem accessItem = (AccessItem) eventMsg.obj;
				
				for (int i = 0; i < mDatas.size(); i++) {
					if(accessItem.physical_id.equals(mDatas.get(i).physical_id)){
						mDatas.get(i).buzzer_trigger = accessItem.buzzer_trigger;
						mDatas.get(i).mode_buzzer = accessItem.mode_buzzer;
						mTriggerDeviceAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
