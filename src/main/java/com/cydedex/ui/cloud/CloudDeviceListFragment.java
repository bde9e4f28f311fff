/*
 * Shows the account's cloud-storage devices in a list with a header row, fetched by
 * CloudRequest.getStroageList with no device filter. Each onStart empties the adapter, shows a
 * loading dialog and requests the list. The observer then closes the dialog and either fills the
 * adapter or shows the error as a toast. Tapping a row opens CloudFreeTrialFragment with the item
 * under EXTRA_CLOUD_DEVICE and request code EXTRA_REQ_ITEM_CHANGE. A RESULT_OK reply for that code
 * reloads the list without a dialog.
 */
package com.cydedex.ui.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.CloudDeviceItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.CloudRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.adapter.CloudDeviceAdapter;
import com.cydedex.ui.fragment.StandardFragment;

import java.util.List;

/**
 * 云服务设备列表页面
 * 
 */
public class CloudDeviceListFragment extends StandardFragment implements CloudDeviceAdapter.OnItemClickListener
{
	/** 返回列表页面，需要更新 item 的标识 **/
	public static final int EXTRA_REQ_ITEM_CHANGE = 0x01;

	/**
	 * Bundle key for the tapped item; CloudFreeTrialFragment reads the same literal string from
	 * its arguments.
	 */
	public static final String EXTRA_CLOUD_DEVICE = "cloud_device_item";

	/** 云服务设备列表 **/
	private ListView mCloudDeviceListView = null;
	/** 云服务设备列表适配器 **/
	private CloudDeviceAdapter mCloudDeviceAdapter = null;

	/**
	 * Dialog now on screen, or null; cloasLoadingDialog dismisses it and resets it, so calling it
	 * twice does nothing more.
	 */
	private Dialog mShowLoadingDlg = null;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_cloud_device_list, null);
	}

	protected void initView(View v, Bundle state)
	{
		mCloudDeviceListView = findViewById(R.id.cloud_device_list_view);
		{
			// The header is added here, before setCloudDeviceList attaches the adapter; older
			// ListView versions reject headers added after setAdapter.
			View header = getLayoutInflater(state).inflate(R.layout.cloud_device_list_header, null);
			mCloudDeviceListView.addHeaderView(header);
		}
	}

	@Override
	protected void initFragment(Bundle state)
	{
		setTitle(R.string.title_cloud_service);
	}

	@Override
	public void onStart()
	{
		// A null list clears rows left from an earlier visit, and on first start this also creates
		// the adapter.
		setCloudDeviceList(null);

		// 列表加载
		cloasLoadingDialog();
		// The earlier dialog is closed first, so only one is tracked at a time.
		mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
		loadStroageList();
		
		super.onStart();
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

	private void loadStroageList()
	{
		CloudRequest.getStroageList(null, new OnGetDevStorageListObserver());
	}

	class OnGetDevStorageListObserver implements CloudRequest.OnDevStorageListener
	{
		@Override
		public void onResult(int result, List<CloudDeviceItem> arr, String message)
		{
			// The reply can arrive after the page has gone, so a fragment that is no longer valid
			// ignores it.
			if(!isFragmentValid())
				return;

			// The dialog is closed on success and on failure alike.
			cloasLoadingDialog();
			if(NetUtil.IsSuccess(result))
			{
				setCloudDeviceList(arr);
			}
			else
			{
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

	private void setCloudDeviceList(List<CloudDeviceItem> arr)
	{
		// The adapter is created once; later calls only swap the list and redraw.
		if(mCloudDeviceAdapter == null)
		{
			mCloudDeviceAdapter = new CloudDeviceAdapter(mContext);
			mCloudDeviceListView.setAdapter(mCloudDeviceAdapter);
			mCloudDeviceAdapter.setOnItemClickListener(this);
		}

		mCloudDeviceAdapter.setList(arr);
		mCloudDeviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void OnItemClick(CloudDeviceItem device)
	{
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_CLOUD_DEVICE, device);
		// The request code comes back in onActivityResult, where RESULT_OK triggers a refresh.
		startFragmentForResult(CloudFreeTrialFragment.class, args, EXTRA_REQ_ITEM_CHANGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == EXTRA_REQ_ITEM_CHANGE && resultCode == Activity.RESULT_OK)
		{
			// No dialog here, so the observer's cloasLoadingDialog call finds null and does
			// nothing.
			loadStroageList();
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
