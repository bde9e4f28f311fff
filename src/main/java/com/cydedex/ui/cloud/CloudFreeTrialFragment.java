/*
 * Shows one device's cloud-storage trial state and lets the user start a free trial. onCreate
 * takes the CloudDeviceItem from the arguments or, without one, a device id from the hosting
 * activity's intent. In that case initView fills a placeholder item from DeviceMgr and queries the
 * storage list for that id. updateView switches the layout among three status values and sets the
 * trial button's text, enabled state and listener. Pressing the button calls startStoragePlan; on
 * success the fragment sets RESULT_OK and fetches the list again to redraw, and onStop calls
 * setRequestFragmentResult.
 */
package com.cydedex.ui.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.CloudDeviceItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.CloudRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.StandardFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云服务免费设备试用页面
 * 
 */
public class CloudFreeTrialFragment extends StandardFragment implements View.OnClickListener
{
	/** 云服务设备ID **/
	public static String CLOUD_DEVICE_ITEM_ID = "cloud_device_item_id";
	
	/** 云服务设备  **/
	private CloudDeviceItem mCloudDeviceItem = null;
	/** 云服务设备ID **/
	private String mDeviceId;
	
	/** 图片加载 **/
	private ImageLoader mImageLoader = null;
	/** 免费试用按钮 **/
	private LoadingBtn mLoadingBtn = null;
	
	/**
	 * Loading dialog on screen, or null once cloasLoadingDialog has run.
	 */
	private Dialog mShowLoadingDlg = null;
	
	/**
	 * 实例化当前Fragment
	 * @param device	云服务设备
	 * @return			当前Fragment
	 */
	public static CloudFreeTrialFragment getInstance(CloudDeviceItem device)
	{
		CloudFreeTrialFragment fragment = new CloudFreeTrialFragment();
		Bundle args = new Bundle();
		// This key equals CloudDeviceListFragment.EXTRA_CLOUD_DEVICE, so both ways of opening the
		// page fill the argument read in onCreate.
		args.putSerializable("cloud_device_item", device);
		fragment .setArguments(args);
		return fragment;
	}
	
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		
		// mDeviceId is used for every later request and for matching items in the observer. It
		// comes from the item's physical_id, or from the intent extra when no item was passed.
		mCloudDeviceItem = (CloudDeviceItem)serializeFromArguments("cloud_device_item");
		if(mCloudDeviceItem == null)
			mDeviceId = getActivity().getIntent().getStringExtra(CLOUD_DEVICE_ITEM_ID);
		else
			mDeviceId = mCloudDeviceItem.physical_id;
		
		mImageLoader = new ImageLoader();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_cloud_free_trial, null);
	}

	protected void initView(View v, Bundle state)
	{
		mLoadingBtn = findViewById(R.id.btn_start_free_trial);
		// The button starts disabled; only updateView with status 0 and isNetworkOk true enables
		// it.
		mLoadingBtn.setEnabled(false);
		
		ImageView ivDeviceIcon = findViewById(R.id.iv_device_icon);
		TextView tvDeviceName = findViewById(R.id.tv_device_name);
		TextView tvServiceAndPrivacy		= findViewById(R.id.tv_service_and_privacy);
		
		if(mCloudDeviceItem != null)
		{
			tvDeviceName.setText(mCloudDeviceItem.device_name);
			setDeviceIcon(ivDeviceIcon, mCloudDeviceItem);
			
			// The item came from the server list, so true lets the button be enabled.
			updateView(true);
		}
		else
		{
			// No item was passed, so the status must be fetched by device id before the page is
			// complete.
			mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
			// 如果没有云服务设备，通过设备ID查询一次
			CloudRequest.getStroageList(mDeviceId, new OnGetDevStorageListObserver());
		
			// 先简单设置一下设备信息，防止界面不更新
			mCloudDeviceItem = new CloudDeviceItem();
			
			// Local device data lets the page show a name, icon and status before the reply, with
			// if_cvr becoming status and period becoming type. If DeviceMgr has no such device,
			// the placeholder stays blank and updateView waits for the reply.
			DeviceItem temp = DeviceMgr.getInstanceDevice(mDeviceId);
			if(temp != null)
			{
				mCloudDeviceItem.physical_id = temp.physical_id;
				mCloudDeviceItem.device_name = temp.device_name;
				mCloudDeviceItem.device_type = temp.type();
				mCloudDeviceItem.status = temp.if_cvr;
				mCloudDeviceItem.type = temp.period;
				// The icon URL uses device_model when present, otherwise the numeric device type
				// as text.
				if(!Utils.isEmpty(temp.device_model))
					mCloudDeviceItem.pic_url = NetDef.Url.GetDeviveIcon(temp.device_model);
				else
					mCloudDeviceItem.pic_url = NetDef.Url.GetDeviveIcon(Integer.toString(temp.type()));
				
				tvDeviceName.setText(mCloudDeviceItem.device_name);
				setDeviceIcon(ivDeviceIcon, mCloudDeviceItem);
				// false keeps the trial button disabled until server data arrives.
				updateView(false);
			}
		}
		
		// Lets links inside the terms text respond to taps.
		tvServiceAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void updateView(boolean isNetworkOk)
	{
		TextView tvCloudServiceDesc = findViewById(R.id.tv_cloud_service_desc);
		View cloudServiceFreeTrialDesc_1 = findViewById(R.id.ll_cloud_service_free_trial_desc_1);
		View cloudServiceTrialingDesc_1 = findViewById(R.id.ll_cloud_service_trialing_desc_1);
		View cloudServiceFreeTrialDesc_2 = findViewById(R.id.ll_cloud_service_free_trial_desc_2);
		View cloudServiceTrialingDesc_2 = findViewById(R.id.ll_cloud_service_trialing_desc_2);
		View cloudServiceFreeTrialEndDesc = findViewById(R.id.ll_cloud_service_free_trial_end_desc);
		
		// 正在使用免费云服务
		TextView tvPlan = findViewById(R.id.tv_cloud_trialing_plan);
		TextView tvEffectiveDate = findViewById(R.id.tv_cloud_trialing_effective_date);
		TextView tvDeviceId = findViewById(R.id.tv_cloud_trialing_device_id);
		
		// Status 0 shows the trial texts and the start button. Status 1 shows plan, dates and id
		// with the button disabled. Status 2 shows the trial-end text with the button disabled.
		// Any other value leaves the layout as it is.
		if(mCloudDeviceItem.status == 0)
		{
			tvCloudServiceDesc.setText(R.string.txt_cloud_free_trial_desc0);
			cloudServiceFreeTrialDesc_1.setVisibility(View.VISIBLE);
			cloudServiceTrialingDesc_1.setVisibility(View.GONE);
			cloudServiceFreeTrialDesc_2.setVisibility(View.VISIBLE);
			cloudServiceTrialingDesc_2.setVisibility(View.GONE);
			cloudServiceFreeTrialEndDesc.setVisibility(View.GONE);
			
			// 免费试用按钮显示
			mLoadingBtn.setText(R.string.txt_cloud_free_start_free_trial);
			if(isNetworkOk)
				mLoadingBtn.setEnabled(true);
			else
				mLoadingBtn.setEnabled(false);
			mLoadingBtn.setOnClickListener(this);
		}
		else if(mCloudDeviceItem.status == 1)
		{
			tvCloudServiceDesc.setText(R.string.txt_cloud_7_day_storage);
			cloudServiceFreeTrialDesc_1.setVisibility(View.GONE);
			cloudServiceTrialingDesc_1.setVisibility(View.VISIBLE);
			cloudServiceFreeTrialDesc_2.setVisibility(View.GONE);
			cloudServiceTrialingDesc_2.setVisibility(View.VISIBLE);
			cloudServiceFreeTrialEndDesc.setVisibility(View.GONE);
			
			// Only type 1 or 2 sets a plan label; other values leave tvPlan unchanged.
			if(mCloudDeviceItem.type == 1)
				tvPlan.setText(R.string.txt_cloud_7_day_storage);
			else if(mCloudDeviceItem.type == 2)
				tvPlan.setText(R.string.txt_cloud_30_day_storage);
			
			// 有效期
			String value = "";
			// Times are multiplied by 1000L as long, so large values stay exact; 3,000,000 * 1000
			// = 3,000,000,000 would pass the int maximum of 2,147,483,647.
			value += TimeUtils.formatTime("yyyy.MM.dd", mCloudDeviceItem.start_time*1000L);
			value += " - ";
			value += TimeUtils.formatTime("yyyy.MM.dd", mCloudDeviceItem.end_time*1000L);
			// The range is written unless both times are 0, so an item without times keeps the
			// layout's text.
			if(!(mCloudDeviceItem.start_time == 0 && mCloudDeviceItem.end_time == 0))
				tvEffectiveDate.setText(value);
			
			tvDeviceId.setText(mCloudDeviceItem.physical_id);
			
			// 免费试用按钮显示
			mLoadingBtn.setText(R.string.txt_cloud_trialing_using_free_trial);
			mLoadingBtn.setEnabled(false);
			// The listener is removed along with disabling, so onClick cannot start a plan from
			// this state.
			mLoadingBtn.setOnClickListener(null);
		}
		else if(mCloudDeviceItem.status == 2)
		{
			tvCloudServiceDesc.setText(R.string.txt_cloud_7_day_storage);
			cloudServiceFreeTrialDesc_1.setVisibility(View.GONE);
			cloudServiceTrialingDesc_1.setVisibility(View.VISIBLE);
			cloudServiceFreeTrialDesc_2.setVisibility(View.GONE);
			cloudServiceTrialingDesc_2.setVisibility(View.GONE);
			cloudServiceFreeTrialEndDesc.setVisibility(View.VISIBLE);
			
			// 免费试用按钮显示
			mLoadingBtn.setText(R.string.txt_cloud_using_status_free_trial_ends);
			mLoadingBtn.setEnabled(false);
			mLoadingBtn.setOnClickListener(null);
		}
	}

	@Override
	protected void initFragment(Bundle state)
	{
		setTitle(R.string.title_cloud_service);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStop()
	{
		// 更新列表
		setRequestFragmentResult();
		super.onStop();
	}
	
	class OnGetDevStorageListObserver implements CloudRequest.OnDevStorageListener
	{
		@Override
		public void onResult(int result, List<CloudDeviceItem> arr, String message)
		{
			if(!isFragmentValid())
				return;

			// This observer serves both the first query and the refresh after startStoragePlan,
			// and both need the spinner and dialog stopped.
			mLoadingBtn.stopLoading();
			cloasLoadingDialog();
			// An empty list ends here with no view change and no toast, even when the result is a
			// failure.
			if(!Utils.isEmpty(arr))
			{
				if(NetUtil.IsSuccess(result))
				{
					for(CloudDeviceItem item : arr)
					{
						// Matching ignores case; if several items match, each redraws the view and
						// the last one wins.
						if(mDeviceId.equalsIgnoreCase(item.physical_id))
						{
							mCloudDeviceItem = item;
							updateView(true);
						}
					}
				}
				else
				{
					// false keeps the trial button disabled while showing the current item.
					updateView(false);
					
					// 显示错误提示
					if(!Utils.isEmpty(message))
					{
						UIHelper.showToast(mContext, message);
					}
					else
					{
						UIHelper.showToast(mContext, R.string.errcode_default_tip);
					}
				}
			}
		}
	}
	
	protected void setDeviceIcon(ImageView ivDevIcon, CloudDeviceItem item)
	{
		// Types without a case keep the view's existing image, and a non-empty pic_url then loads
		// over any built-in icon.
		switch(item.device_type)
		{
		case 3:
		case 8:
			ivDevIcon.setImageResource(R.drawable.dev_icon_bell);
			break;
		
		case 0:
			ivDevIcon.setImageResource(R.drawable.dev_icon_ipc);
			break;
			
		case 6:
		case 14:
			ivDevIcon.setImageResource(R.drawable.dev_icon_lamp);
			break;
			
		case 1:
			ivDevIcon.setImageResource(R.drawable.dev_icon_nvr);
			break;
			
		case 2:
			ivDevIcon.setImageResource(R.drawable.dev_icon_dvr);
			break;
			
		case 7:
			ivDevIcon.setImageResource(R.drawable.dev_icon_pivot);
			break;
		}
		
		if(!Utils.isEmpty(item.pic_url))
		{
			mImageLoader.setViewNetImage(item.pic_url, ivDevIcon);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btn_start_free_trial:		// 免费试用
			mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
			// The dialog and spinner stay up until this request's failure branch or the refreshed
			// list's observer closes them.
			mLoadingBtn.startLoading();
			// 开始免费体验，通过设备ID开通
			CloudRequest.startStoragePlan(mDeviceId, 0, 1, 1, 1, new OnDevStartStorageListObserver());
			break;
		}
	}
	
	class OnDevStartStorageListObserver implements CloudRequest.OnDevStartStorageListener
	{
		@Override
		public void onResult(int result, JSONObject data)
		{
			if(!isFragmentValid())
				return;
			
			if(NetUtil.IsSuccess(result))
			{
				// RESULT_OK is set before the refresh, whatever the refresh's outcome.
				setResult(Activity.RESULT_OK);
				// 开通成功，更新界面显示
				CloudRequest.getStroageList(mDeviceId, new OnGetDevStorageListObserver());
			}
			else
			{
				mLoadingBtn.stopLoading();
				cloasLoadingDialog();
				// A reply without a "message" key throws JSONException, which falls back to the
				// default tip below.
				try
				{
					// 显示错误提示
					String message = data.getString("message");
					if(!Utils.isEmpty(message))
					{
						UIHelper.showToast(mContext, message);
					}
					else
					{
						UIHelper.showToast(mContext, R.string.errcode_default_tip);
					}
					
				}catch(JSONException e){
					e.printStackTrace();
					UIHelper.showToast(mContext, R.string.errcode_default_tip);
				}
			}
		}
	}
	
	private void cloasLoadingDialog()
	{
		if(mShowLoadingDlg != null)
		{
			mShowLoadingDlg.dismiss();
			mShowLoadingDlg = null;
		}
	}
}
