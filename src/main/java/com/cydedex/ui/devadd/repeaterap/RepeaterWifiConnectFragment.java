/*
 * Waits for the devices sent to the repeaters to show up, polling two sources until the expected
 * number is found or a timeout fires. initFragment starts three IntervalTimer jobs: one polls
 * SoftAPRequest.getAddingDevices, one polls the device list for new devices, and one fires once
 * after GET_ADD_DEVS_TIME_INTERVAL. Results from both polls put devices of types other than 1 into
 * devList and record one NVR into mStatus, counted by mGetNewNvrNum. When devList.size() plus
 * mGetNewNvrNum reaches mStatus.ipcCount, or the timeout finds anything, the timers are cleared
 * and the flow opens NameAutoAddNvrIpcFragment if mStatus.devId is set, else NameDevicesFragment;
 * a timeout with nothing found offers one retry through RepeaterPowerUpFragment.
 */
package com.cydedex.ui.devadd.repeaterap;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.Resource;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.LanDevInfo;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.request.SoftAPRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.CustomFragment;
import com.cydedex.ui.devadd.NameDevicesFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;
import com.cydedex.ui.devadd.autoaddnew.NameAutoAddNvrIpcFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("ValidFragment")
public class RepeaterWifiConnectFragment extends CustomFragment {

	/**
	 * Passed to the wave animation's startAnimation; GET_ADD_DEVS_TIME_INTERVAL, 200 * 1000 =
	 * 200000, is the delay given to the one-shot timeout in initFragment.
	 */
	public static final long PLAY_TIME_INTERVAL = 750;
	public static final long GET_ADD_DEVS_TIME_INTERVAL = 200 * 1000;

	protected TextView mTvFindTip;
	
	private IntervalTimer mGetAddingDevsTimer;
	private IntervalTimer mGetAddingNewNvrTimer;
	private IntervalTimer mGetAddingDevsTimeoutTimer;
	
	protected AnimateImage mPlayView;
	/**
	 * Each increment also sets mStatus.devId, and both increment sites require it to be null
	 * first, so in this fragment the value only goes from 0 to 1.
	 */
	private int mGetNewNvrNum = 0;
	/**
	 * Found devices other than the NVR, keyed by physical id so a device reported by both polls or
	 * on several ticks is counted once.
	 */
	Hashtable<String, LanDevInfo>  devList = new Hashtable<String, LanDevInfo>();
	
	public static RepeaterWifiConnectFragment getInstance(StatusInfo statusInfo)
	{
		RepeaterWifiConnectFragment f = new RepeaterWifiConnectFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("status_info", statusInfo);
		f.setArguments(bundle);
		
		return f;
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		
		return inflater.inflate(R.layout.fragment_add_wifi_connect_zink, null);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		
		setTitle(R.string.title_add_device_mode_one_key);
		
		mTvFindTip = view.findViewById(R.id.tv_device_found);
		mPlayView = view.findViewById(R.id.piv_content);
		mPlayView.setImageResources(Resource.IDS_WIFI_WAVE);
		mPlayView.startAnimation(PLAY_TIME_INTERVAL);
		mTvFindTip.setText("");
	}
	
	@Override
	protected void initFragment(Bundle savedInstanceState) {
		
		// The three timers run side by side; whichever path ends the search clears all of them so
		// no other path later opens a second fragment.
		mGetAddingDevsTimer = new IntervalTimer();
		mGetAddingDevsTimer.addTimer(onGetAddDevsTimeCallback, 1000, 3000);	

		mGetAddingNewNvrTimer = new IntervalTimer();
		mGetAddingNewNvrTimer.addTimer(onGetAddNvrTimeCallback, 1000, 5000);
		
		mGetAddingDevsTimeoutTimer = new IntervalTimer();
		mGetAddingDevsTimeoutTimer.postTimer(onGetAddDevsTimeoutCallBack, GET_ADD_DEVS_TIME_INTERVAL);
	}
	
	private IntervalTimer.OnTimerListener onGetAddDevsTimeCallback = new IntervalTimer.OnTimerListener() 
	{
	     @Override
	    public void onTimer(int count) {
	    	
			SoftAPRequest.getAddingDevices(new HttpResult.OnPartListListener<SoftAPRequest.GetAddingDevicesBean>() {
				
				@Override
				public void onResult(int res, List<SoftAPRequest.GetAddingDevicesBean> list, int tag) {
					
					if (isFragmentValid())
					{
						if (NetUtil.IsSuccess(res))
						{
							// An empty reply is normal while devices are still joining; it changes
							// nothing and the next tick polls again.
							if(list==null||list.size()==0)
								return;//ignore the empty list
							
							for (SoftAPRequest.GetAddingDevicesBean deviceItem : list)
							{
								LanDevInfo devInfo = new LanDevInfo(deviceItem.physical_id, deviceItem.device_type);
								filterDuplicateDevices(devInfo);
								
								// Checked after each device so the move happens as soon as the
								// target is met. Example: ipcCount 3, two cameras in devList and
								// one NVR counted gives 2 + 1 = 3, which ends the search.
								if (devList.size() + mGetNewNvrNum >= mStatus.ipcCount)
								{
									if (mGetAddingDevsTimeoutTimer != null)
									{
										mGetAddingDevsTimeoutTimer.clearTimer();
									}
									
									if (mGetAddingDevsTimer != null)
									{
										mGetAddingDevsTimer.clearTimer();
									}
									
									if (mGetAddingNewNvrTimer != null)
									{
										mGetAddingNewNvrTimer.clearTimer();
									}
									
									List<LanDevInfo> devInfoList = getDevList(devList);
									
									if (mStatus.devId != null)
									{
										// The cast holds because getDevList always builds an
										// ArrayList.
										startFragment(NameAutoAddNvrIpcFragment.getInstance(mStatus, (ArrayList<LanDevInfo>) devInfoList), true);
									}
									else
									{
										startFragment(NameDevicesFragment.getInstance(mStatus, (ArrayList<LanDevInfo>) devInfoList), true);
									}
									return;
								}
							}

						}
					}
				}
			});
	    }
	};

	private IntervalTimer.OnTimerListener onGetAddNvrTimeCallback = new IntervalTimer.OnTimerListener() 
	{
	     @Override
	    public void onTimer(int count) {
	    	
				DeviceRequest.getDeviceList(0, 50, 1011, new DeviceRequest.OnGetListListener() {
					@Override
					public void onResult(int res, List<DeviceItem> list, int tag) {
						
						if (isFragmentValid())
						{
							if (NetUtil.IsSuccess(res))
							{
								// The target check below runs on every item, new or not, so a
								// count already reached through the other poll is also caught
								// here.
								for (DeviceItem deviceItem : list)
								{
									if(deviceItem.isNewDevice())
									{
										// A type 1 device whose nvr_type is not 2 goes to the else
										// branch, where filterDuplicateDevices can still take it
										// as the NVR while mStatus.devId is null.
										if (deviceItem.type() == 1&&deviceItem.nvr_type==2) {
											if (mStatus.devId == null) {
												mGetNewNvrNum ++;											
												mTvFindTip.setText(getString(R.string.txt_adddev_device_found_tip, devList.size() + mGetNewNvrNum));
												mStatus.addType= 1;
												mStatus.devId = deviceItem.physical_id;
												mStatus.devType = 1;
												mStatus.hub_dev_pic_url=NetDef.Url.GetDeviveIcon(deviceItem.device_model);
												if (mGetAddingNewNvrTimer != null)
												{
													mGetAddingNewNvrTimer.clearTimer();
												}
											}
										}
										else {
											LanDevInfo devInfo = new LanDevInfo(deviceItem.physical_id, deviceItem.type(),NetDef.Url.GetDeviveIcon(deviceItem.device_model));
											filterDuplicateDevices(devInfo);
										}
									}
									
									if (devList.size() + mGetNewNvrNum >= mStatus.ipcCount)
									{
										if (mGetAddingDevsTimeoutTimer != null)
										{
											mGetAddingDevsTimeoutTimer.clearTimer();
										}
										
										if (mGetAddingDevsTimer != null)
										{
											mGetAddingDevsTimer.clearTimer();
										}
										
										if (mGetAddingNewNvrTimer != null)
										{
											mGetAddingNewNvrTimer.clearTimer();
										}
										
										List<LanDevInfo> devInfoList = getDevList(devList);
										if (mStatus.devId != null)
										{
											startFragment(NameAutoAddNvrIpcFragment.getInstance(mStatus, (ArrayList<LanDevInfo>) devInfoList), true);
										}
										else
										{
											startFragment(NameDevicesFragment.getInstance(mStatus, (ArrayList<LanDevInfo>) devInfoList), true);
										}
										return;
									}
								}
							}
						}
					}
				});
		}			
	};

	private IntervalTimer.OnTimerListener onGetAddDevsTimeoutCallBack = new IntervalTimer.OnTimerListener() 
	{
		@Override
		public void onTimer(int count) {
			
			if (isFragmentValid())
			{
				if (mGetAddingDevsTimer != null)
				{
					mGetAddingDevsTimer.clearTimer();
				}
				
				if (mGetAddingNewNvrTimer != null)
				{
					mGetAddingNewNvrTimer.clearTimer();
				}
				
				if (Utils.isEmpty(devList) && mGetNewNvrNum == 0)
				{
					// The two checks are not chained: the dialog sets 1 only when its button is
					// pressed later, so a first failure still sees 0 at the second check, while a
					// failure after a retry goes straight to WifiConnectFailedFragment and resets
					// the flag.
					if (mStatus.firstTimeWifiConnect == 0)
					{
						if (!isFragmentValid())
							return;
						DlgHelper.show(getActivity(), R.string.dlg_repeater_wifi_connect_again_detail, R.string.try_again, false, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								mStatus.firstTimeWifiConnect = 1;
								startFragment(RepeaterPowerUpFragment.getInstance(mStatus), true);
							}
						});
					}

					
					if (mStatus.firstTimeWifiConnect == 1)
					{
						mStatus.firstTimeWifiConnect = 0;
						startFragment(WifiConnectFailedFragment.getInstance(mStatus), true);
					}
				}
				else
				{
					// A timeout with at least one device found still moves on, naming only what
					// was collected.
					List<LanDevInfo> devInfoList = getDevList(devList);
					if (mStatus.devId != null)
					{
						startFragment(NameAutoAddNvrIpcFragment.getInstance(mStatus, (ArrayList<LanDevInfo>) devInfoList), true);
					}
					else
					{
						startFragment(NameDevicesFragment.getInstance(mStatus, (ArrayList<LanDevInfo>) devInfoList), true);
					}
				}
			}
		}
	};
	
	/**
	 * Clears all timers so no tick starts a request after the fragment is gone; replies already in
	 * flight are stopped by the isFragmentValid checks.
	 */
	@Override
	public void onDestroy() {
		
		if (mGetAddingDevsTimeoutTimer != null)
		{
			mGetAddingDevsTimeoutTimer.clearTimer();
		}
		
		if (mGetAddingDevsTimer != null)
		{
			mGetAddingDevsTimer.clearTimer();
		}
		
		if (mGetAddingNewNvrTimer != null)
		{
			mGetAddingNewNvrTimer.clearTimer();
		}
		mPlayView.stopAnimation();
		
		super.onDestroy();
	}
	
	private void filterDuplicateDevices(LanDevInfo devItem)
	{
		boolean alreadyFound = false;
		
		if (devList.containsKey(devItem.devId))
		{
			alreadyFound = true;
		}
		
		// While mStatus.devId is null a type 1 device is taken as the hub; type 1 devices never go
		// into devList, and any arriving after the hub is set are dropped.
		if (mStatus.devId == null && devItem.devType == 1)
		{
			mGetNewNvrNum ++;
			mTvFindTip.setText(getString(R.string.txt_adddev_device_found_tip, devList.size() + mGetNewNvrNum));
			mStatus.addType = 1;
			mStatus.devId = devItem.devId;
			mStatus.devType = 1;
			mStatus.hub_dev_pic_url = devItem.devPicUrl;
			if (mGetAddingDevsTimer != null)
			{
				mGetAddingNewNvrTimer.clearTimer();
			}
		}
		else if (!alreadyFound && devItem.devType != 1)
		{
			// Only the first sighting of an id is stored, so repeated reports don't raise the
			// count toward mStatus.ipcCount.
			devList.put(devItem.devId, devItem);
			mTvFindTip.setText(getString(R.string.txt_adddev_device_found_tip, devList.size() + mGetNewNvrNum));
		}
	}

	/**
	 * Copies the table's values into a new ArrayList, skipping equal entries; order follows the
	 * Hashtable's iteration, not the order devices were found.
	 */
	private List<LanDevInfo> getDevList(Hashtable<String, LanDevInfo> devTable)
	{
		List<LanDevInfo> devInfoList = new ArrayList<LanDevInfo>();
		
		for (LanDevInfo devItem : devTable.values())
		{
			if (!devInfoList.contains(devItem))
			{
				devInfoList.add(devItem);
			}
		}
		
		return devInfoList;
	}	
}
