/*
 * Shows one row per device with its cloud-storage subscription state, all rows using the same
 * layout. Each row gets an icon from the device type code plus a network picture. A status button
 * and description are chosen from the item's status. Row taps go through a per-bind
 * OnClickObserver to the single listener set by setOnItemClickListener.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.CloudDeviceItem;
import com.cydedex.net.NetDef;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;

public class CloudDeviceAdapter extends ArrayAdapter<CloudDeviceItem>
{
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader = null;
	private OnItemClickListener mOnItemClickListener = null;
	
	public CloudDeviceAdapter(Context context)
	{
		super(context, null);

		mInflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader();
	}
	
	@Override
	protected View newView(int viewType, CloudDeviceItem item, ViewGroup parent) 
	{
		View view = mInflater.inflate(R.layout.item_cloud_devlist, parent, false);

		return view;
	}

	@Override
	protected void bindView(ViewHolder holder, CloudDeviceItem item,CloudDeviceItem oldItem) 
	{
		View itemCloudDevlist = holder.getView(R.id.rl_item_cloud_devlist);
		// A new listener on each bind captures the item the recycled row now shows, so taps report
		// the current item.
		itemCloudDevlist.setOnClickListener(new OnClickObserver(item));

		ImageView ivDeviceIcon = (ImageView) holder.getView(R.id.iv_device_icon);
		setDeviceIcon(ivDeviceIcon, item);
		
		holder.setText(R.id.tv_device_name, Utils.getSubString(item.device_name, 15));

		Button btnCloudUsingStatus = (Button) holder.getView(R.id.btn_cloud_using_status);
		//0:新设备试用/免费
		if (item.status==0) {
			btnCloudUsingStatus.setEnabled(true);
			btnCloudUsingStatus.setText(R.string.txt_cloud_using_status_free_trial);
			holder.setText(R.id.tv_device_cloud_using_desc, R.string.txt_cloud_using_status_not_subscribed);
		}else if (item.status==1){
			btnCloudUsingStatus.setEnabled(false);
			btnCloudUsingStatus.setText(R.string.txt_cloud_using_status_using_free_trial);
			String format = mContext.getString(R.string.txt_cloud_using_status_7_day_remain_days);
			// end_time is scaled from seconds to milliseconds, and integer division truncates the
			// day count: an end 2.5 days from now shows 2. The first argument is 7 when type is 1,
			// else 30.
			String desc=String.format(format, item.type==1?7:30, (item.end_time*1000L - System.currentTimeMillis())/(1000*60*60*24));
			holder.setText(R.id.tv_device_cloud_using_desc, desc);
		}
		else if (item.status==2){
			btnCloudUsingStatus.setEnabled(false);
			btnCloudUsingStatus.setText(R.string.txt_cloud_using_status_free_trial_ends);
			String format = mContext.getString(R.string.txt_cloud_using_status_7_day_remain_days);
			// Ended trials reuse the same format with zero days remaining.
			String desc=String.format(format, item.type==1?7:30,0);
			holder.setText(R.id.tv_device_cloud_using_desc, desc);
		}
			
		
	}
	
	public void setOnItemClickListener(OnItemClickListener l)
	{
		mOnItemClickListener = l;
	}
	
	final class OnClickObserver implements View.OnClickListener
	{
		private CloudDeviceItem mCloudDeviceItem = null;

		public OnClickObserver(CloudDeviceItem mCloudDeviceItem)
		{
			this.mCloudDeviceItem = mCloudDeviceItem;
		}

		@Override
		public void onClick(View v) 
		{
			// Only taps on the row container reach the listener, and nothing happens while no
			// listener is set.
			switch (v.getId())
			{
			case R.id.rl_item_cloud_devlist:
				if (mOnItemClickListener != null)
				{
					mOnItemClickListener.OnItemClick(mCloudDeviceItem);
				}

				break;
			default:
				break;
			}
		}
	}
	
	protected void setDeviceIcon(ImageView view, CloudDeviceItem item)
	{
		// Sets a bundled drawable for known type codes and leaves the current drawable untouched
		// for others; the network request below follows in every case.
		switch (item.device_type)
		{
		case 1:
			view.setImageResource(R.drawable.dev_icon_nvr);
			break;
		case 2:
			view.setImageResource(R.drawable.dev_icon_dvr);
			break;
		case 0:
			view.setImageResource(R.drawable.dev_icon_ipc);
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
		default:
			break;
		}
		
		// A non-empty pic_url wins; otherwise the icon URL is built from the type code written as
		// a decimal string.
		if (!Utils.isEmpty(item.pic_url))
		{
			mImageLoader.setViewNetImage(item.pic_url, view);
		}
		else
		{
			mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(Integer.toString(item.device_type)), view);
		}
	}

	public static interface OnItemClickListener
	{
		public void OnItemClick(CloudDeviceItem item);
	}
}
