/*
 * Lets the user choose how many devices to add through the repeaters, then sends that count to
 * each repeater held in the shared StatusInfo. The plus and minus buttons change mCurrCount.
 * Submit saves the count into mStatus and fetches the device list once to adjust the number sent.
 * It then calls SoftAPRequest.sendCountToRepeater for every entry of mStatus.repeaterList, and the
 * first successful reply opens RepeaterWifiConnectFragment with the same status; mLoadingDlg
 * tracks whichever loading dialog is open so closeLoadingDlg can dismiss it.
 */
package com.cydedex.ui.devadd.repeaterap;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.JsonItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.request.SoftAPRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.devadd.CustomFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class RepeaterIpcCountFragment extends CustomFragment {

	/**
	 * Kept between MIN_COUNT and MAX_COUNT by the plus and minus buttons. On submit the count sent
	 * may be one less, but never below 1.
	 */
	private int mCurrCount = 1;
	/**
	 * Fixed at 90 here; nothing in this fragment changes it, and it is copied into
	 * mStatus.timeoutLength just before the counts are sent.
	 */
	private int mCurrTimeoutLength = 90;
	
	protected View mBtnSubmit;
	protected View mIvPlus;
	protected View mIvMinus;
	protected TextView mTvCount;
	
	public static final int MIN_COUNT = 1;
	public static final int MAX_COUNT = 255;
	public static final int MIN_TIME = 10;
	public static final int MAX_TIME = 200;
	
	/**
	 * Passes the StatusInfo under the key status_info, the same key each fragment in this package
	 * uses when handing the status to the next step.
	 */
	public static RepeaterIpcCountFragment getInstance(StatusInfo statusInfo)
	{
		RepeaterIpcCountFragment f = new RepeaterIpcCountFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("status_info", statusInfo);
		f.setArguments(bundle);
		
		return f;
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		
		return inflater.inflate(R.layout.fragment_add_ipc_count, null);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		
		setTitle(R.string.title_add_device_mode_one_key);
		
		mBtnSubmit = view.findViewById(R.id.btn_submit);
		mIvPlus = view.findViewById(R.id.iv_plus);
		mIvMinus = view.findViewById(R.id.iv_minus);
		mTvCount = view.findViewById(R.id.tv_count);
		mTvCount.setText("" + mCurrCount);
		mBtnSubmit.setOnClickListener(onClickListener);
		mIvPlus.setOnClickListener(onClickListener);
		mIvMinus.setOnClickListener(onClickListener);
	}
	
	final View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId())
			{
			case R.id.btn_submit:
				
				if (isFragmentValid())
				{
					// Saves the count as chosen, not the possibly reduced count worked out below,
					// so RepeaterWifiConnectFragment waits for the full number the user picked.
					mStatus.ipcCount = mCurrCount;
					mLoadingDlg = DlgHelper.showLoadingDlg(getActivity(), false);
					
					/**
					 * if a new NVR with nvr_type 2 is already listed, send one device less
					 */
					DeviceRequest.getDeviceList(0, 50, 1, new DeviceRequest.OnGetListListener() {
						@Override
						public void onResult(int res, List<DeviceItem> list, int tag) {

							closeLoadingDlg();
							// Example: with 3 chosen and a new type 1 device of nvr_type 2 in the
							// list, 2 is sent; with 1 chosen it stays 1. The loop breaks at the
							// first such device, so at most one is taken off, and a failed or
							// empty list leaves the count unchanged.
							int count = mCurrCount;
							if(NetUtil.IsSuccess(res)&&!Utils.isEmpty(list))
							{
								for(DeviceItem deviceItem : list)
								if(deviceItem.isNewDevice())
								{
									if(deviceItem.type()==1&&deviceItem.nvr_type==2)
									{
										if(count>1)
											count--;
										break;
									}
								}
							}
							
							mLoadingDlg = DlgHelper.showLoadingDlg(getActivity(), false);
							mStatus.timeoutLength = mCurrTimeoutLength;
							// One request per repeater, all carrying the same count; each reply
							// closes the loading dialog, so it goes away on the first reply,
							// success or not.
							for (int i=0; i<mStatus.repeaterList.size(); i++)
							{
								DeviceItem device = mStatus.repeaterList.get(i);
								SoftAPRequest.sendCountToRepeater(count, device.physical_id, new HttpResult.OnPartListListener<JsonItem>() {
									
									@Override
									public void onResult(int res, List<JsonItem> list, int tag) {
										closeLoadingDlg();
										if (NetUtil.IsSuccess(res))
										{
											// With several repeaters more than one reply can
											// succeed; this flag lets only the first one open the
											// next fragment.
											if (!hasJumpToWifiConnectFragment)
											{
												hasJumpToWifiConnectFragment = true;
												startFragment(RepeaterWifiConnectFragment.getInstance(mStatus), true);
											}
										}
										else
											UIHelper.showToast(mContext, R.string.errcode_100100107);
									}
								});
							}
						
						}
					});
				}
				break;
			case R.id.iv_minus:
				if (MIN_COUNT < mCurrCount)
				{
					mCurrCount --;
					mTvCount.setText("" + mCurrCount);
				}
				break;
			case R.id.iv_plus:
				if (mCurrCount < MAX_COUNT)
				{
					mCurrCount ++;
					mTvCount.setText("" + mCurrCount);
				}
				break;
			}
		}
	};
	
	private boolean hasJumpToWifiConnectFragment = false;
	/**
	 * Null-safe and clears the field, so the calls from many repeater replies dismiss the dialog
	 * once and then do nothing.
	 */
	private void closeLoadingDlg()
	{
		if (mLoadingDlg != null)
		{
			mLoadingDlg.dismiss();
			mLoadingDlg = null;
		}
	}
	
	private Dialog mLoadingDlg = null;
}
