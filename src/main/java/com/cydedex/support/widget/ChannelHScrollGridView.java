/*
 * Shows a device's camera channels as a horizontally scrolling row of thumbnails with channel
 * labels. setDevice sizes the grid from the device's channel count, rebuilds the channel-to-name
 * map for NVR devices, and then creates or refreshes the single ChannelAdapter. When the adapter
 * builds each cell it reads mDeviceItem, nvrNameMap and the inherited mSelIndex. A selection comes
 * from an item click or from updateIndex, and the refresh that follows re-runs getView so that
 * only the selected cell loses its shading overlay. setDevice must run before any cell is drawn,
 * because the adapter is created only there.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import account.ImageCache;

import app.util2.DisplayUtil;

/**
 * 摄像头横向滚动GridView
 * */
public class ChannelHScrollGridView extends HorizontalScrollGridView {

	/**
	 * Fetched lazily on the first getView call and then reused for every cell.
	 */
	private ImageCache mImageMgr;

	/** 摄像头列表适配器 */
	protected ChannelAdapter mGridAdapter = null;

	protected DeviceItem mDeviceItem = null;
	
	/**
	 * Maps an NVR's channel_id to its display name; rebuilt on each device change and looked up by
	 * the zero-based adapter position.
	 */
	private HashMap<Integer, String> nvrNameMap = new HashMap<Integer, String>();

	public ChannelHScrollGridView(Context context) {
		super(context);
	}

	public ChannelHScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelHScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		innerSelIndex(position, true);
	}
	

	/** 设置设备显示 */
	public void setDevice(DeviceItem item) {
		setDevice(item, true);
	}
	
	
	@Override
	public void setSize(int size) {
		super.setSize(size);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mGridList.getLayoutParams();
		if (mShowCount != -1) {
			// Row height is 9/32 of the screen width: a 1080 px screen gives 9720/32 = 303 px
			// after integer division. When mShowCount is -1 the existing height is kept.
			params.height = DisplayUtil.getScreenWidth(getContext()) * 9 / 32;
		}
		mGridList.setLayoutParams(params);
	}
	
	/** 更新选中项 */
	public void updateIndex(int index) {
		// Stores the index and then redraws every cell, because getView decides each cell's
		// shading by comparing its position with mSelIndex.
		mSelIndex = index;
		if (mGridList != null) {
			BaseAdapter adapter = (BaseAdapter)mGridList.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	/** 设置设备显示 */
	public void setDevice(DeviceItem deviceItem, boolean delay) {
		// A null device, or one equal to the current device, is ignored, so repeated calls with
		// the same device leave the adapter and the map untouched.
		if (deviceItem != null && !deviceItem.equals(mDeviceItem)) {
			int size = deviceItem.channelCount();
			setSize(size, delay);
			this.mDeviceItem = deviceItem;
			// Cleared before refilling so that names from a previous NVR cannot appear on the new
			// device's channels.
			if (nvrNameMap != null) nvrNameMap.clear();
			if (mDeviceItem.isNvr()) {
				ArrayList<AccessItem> list = mDeviceItem.passive_device;
				if(list != null && list.size()>0){
					if(nvrNameMap == null){
						nvrNameMap = new HashMap<Integer, String>();
					}
					for(int i=0; i<list.size(); i++){
						AccessItem accessItem = list.get(i);
						// Entries with a null or empty name are skipped, so those channels show
						// only the CH label.
						if(accessItem != null && !TextUtils.isEmpty(accessItem.device_name)){
							Logger.logDebugMessage("channel_id = " + accessItem.channel_id + " -- name = " + accessItem.device_name);
							nvrNameMap.put(accessItem.channel_id, accessItem.device_name);
						}
					}
				}
			}
			// The adapter is built once; later devices only resize it and notify it, so the grid
			// keeps the same adapter.
			if (mGridAdapter == null) {
				mGridAdapter = new ChannelAdapter(getContext(), size);
				setAdapter(mGridAdapter);
			} else {
				mGridAdapter.setSize(size);
				mGridAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/** 摄像头列表适配器 */
	class ChannelAdapter extends BaseAdapter {
		/** 上下文 */
		private Context mContext;

		/** 大小 */
		private int mSize;

		public ChannelAdapter(Context context, int size) {
			mContext = context;
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflate(mContext, AppResources.layout.item_device_channel, null);
				holder.ivImage = convertView.findViewById(AppResources.id.iv_image);
				holder.tvText = convertView.findViewById(AppResources.id.tv_text);
				holder.ivShading = convertView.findViewById(AppResources.id.iv_shading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resetting to the default cover first keeps a recycled cell from showing the previous
			// channel's image until the cache sets this one.
			holder.ivImage.setActualImageResource(AppResources.drawable.default_device_cover);

			if (mImageMgr == null) mImageMgr = ImageCache.getInstance();
			mImageMgr.setViewImage(holder.ivImage, mDeviceItem, position);

			ViewGroup.LayoutParams params = holder.ivImage.getLayoutParams();
			params.width = measureColumnWidth();
			if (mShowCount != -1) {
				params.height = DisplayUtil.getScreenWidth(getContext()) * 9 / 32;
			}
			holder.ivImage.setLayoutParams(params);


			
			if(mDeviceItem.isGroup()){
				StringBuilder builder = new StringBuilder();
				// Labels are one-based and padded to two digits: position 0 gives CH01 and
				// position 9 gives CH10.
				builder.append((position < 9? "CH0":"CH")).append(String.valueOf(position + 1));
				// A group labels each channel with the name of its member device, when one is
				// present.
				DeviceItem device = mDeviceItem.getDevice(position);
				if(device != null && !TextUtils.isEmpty(device.getDeviceName())){
					builder.append("(").append(device.getDeviceName()).append(")");
				}
				holder.tvText.setText(builder.toString());
			}else if(mDeviceItem.isNvr()){
				StringBuilder builder = new StringBuilder();
				builder.append((position < 9? "CH0":"CH")).append(String.valueOf(position + 1));
				// The key is the zero-based position, so an AccessItem with channel_id 0 names
				// CH01.
				if(nvrNameMap != null && nvrNameMap.containsKey(position)){
					builder.append("(").append(nvrNameMap.get(position)).append(")");
				}
				holder.tvText.setText(builder.toString());
			}
			else {
				holder.tvText.setText((position < 9? "CH0":"CH") + String.valueOf(position + 1));
			}
			// Every cell except the selected one is dimmed by the shading image.
			holder.ivShading.setVisibility(position != mSelIndex? View.VISIBLE : View.GONE);
				
			return convertView;
		}

		public void setSize(int size) {
			mSize = size;
		}

		class ViewHolder {
			SimpleDraweeView ivImage;
			TextView tvText;
			ImageView ivShading;
		}
	}
}
