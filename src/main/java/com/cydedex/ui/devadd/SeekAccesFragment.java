/*
 * Plays an animation while polling the server, through addTimer, for pending passive devices of
 * mStatus.devId. The first reported ID that is not already in the device's bound list stops both
 * timers and opens the naming step for that accessory. If the timeout timer fires first, the step
 * records ERR_ACC_EMPTY and opens the failure step. The isOK flag stops further accessories once
 * one is chosen, and onDestroyView clears both timers.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.common.Resource;
import com.cydedex.data.AccessItem;
import com.cydedex.data.NewAccessInfo;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SearchHelper;
import com.cydedex.support.widget.AnimateImage;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SeekAccesFragment extends CustomFragment {
	public static final long PLAY_TIME_INTERVAL = 500;
	public static final long WAIT_TIME_INTERVAL = 60000;

	protected AnimateImage mPlayView;
	
	public static SeekAccesFragment getInstance(StatusInfo info) {
		SeekAccesFragment result = new SeekAccesFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_STATUS_INFO, info);
		result.setArguments(bundle);
		return result;
	}

	@Override
	protected View onCreateView( LayoutInflater inflater, ViewGroup container ) {
		return inflater.inflate(R.layout.fragment_add_wait_start, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		setTitle(R.string.title_adddev_add_accessory);
		mPlayView = root.findViewById(R.id.piv_content);
		mPlayView.setImageResources(Resource.IDS_PUSH_GESTURE);
		mPlayView.startAnimation(PLAY_TIME_INTERVAL);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		// Polling starts with the fragment rather than the view, and the timeout is posted at the
		// same moment with WAIT_TIME_INTERVAL, so the wait is counted from here.
		mGetAddingAccessesTimer = new IntervalTimer();
		mGetAddingAccessesTimer.addTimer(onGetAddAccessesTimeCallback, 1000, 3000);
        mGetAddingAccessesTimeoutTimer = new IntervalTimer();
        mGetAddingAccessesTimeoutTimer.postTimer(onGetAddingAccessTimeoutTimerListener, WAIT_TIME_INTERVAL);
	}
	
	private IntervalTimer mGetAddingAccessesTimer = null;
    private IntervalTimer mGetAddingAccessesTimeoutTimer = null; // 周期唯60秒
    /**
     * Set once an unbound accessory is found; it is checked both before asking for the bound list
     * and again in that reply, because replies to earlier polls can still be in flight.
     */
    private boolean isOK = false;
	
	private IntervalTimer.OnTimerListener onGetAddAccessesTimeCallback = new IntervalTimer.OnTimerListener() {

		@Override
		public void onTimer(int times) {
			DeviceRequest.getAddingPassiveDevs(mStatus.devId, mStatus.devType, new HttpResult.OnPartListListener<NewAccessInfo>() {

				@Override
				public void onResult(int result, List<NewAccessInfo> data, final int addition) {
					Logger.d("=====" + "result:" + result + ",data size=" + data.size());
					if (!isFragmentValid()) {
						return;
					}

					if (NetUtil.IsSuccess(result)) {
						for (NewAccessInfo newAccessInfo : data) {
							final SearchHelper.AccessInfo info = SearchHelper.AccessInfo.createFromNewAccessInfo(newAccessInfo);
							// Each candidate with a non-empty ID triggers its own bound-list
							// request; info is captured final so each reply compares against its
							// own candidate.
							if (!TextUtils.isEmpty(info.Id) && !isOK) {
								DeviceRequest.getRelist(mStatus.devId, mStatus.devType, new HttpResult.OnCommonListListener<AccessItem>() {
									
									@Override
									public void onResult(int result, List<AccessItem> data) {
										boolean hasBinded = false;
										if (NetUtil.IsSuccess(result) && data != null && data.size() > 0) {
											for (AccessItem accessItem : data) {
												// A candidate whose ID equals an existing
												// physical_id is already bound and is skipped; if
												// the bound-list request fails or returns nothing,
												// the candidate counts as new.
												if (accessItem.physical_id.equals(info.Id)) {
													hasBinded = true;
													break;
												}
											}
										}
										if (!hasBinded && !isOK) {
											isOK = true;
											List<SearchHelper.AccessInfo> list = new ArrayList<SearchHelper.AccessInfo>();
								            list.add(info);
								            
								            if (isFragmentValid()) {
							            		// Both timers are cleared before navigating, so
							            		// neither a later poll nor the timeout can open
							            		// another step.
							            		mGetAddingAccessesTimeoutTimer.clearTimer();
												mGetAddingAccessesTimer.clearTimer();
												// No LanDevInfo list is passed; the accessory goes
												// to the naming step through setAccessInfo as a
												// one-item list.
												startFragment(NameDevicesFragment.getInstance(mStatus, null).setAccessInfo(list, null), true);
											}
										}
									}
								});
							}
						}
					}
				}
			});
		}
	};
	
	final IntervalTimer.OnTimerListener onGetAddingAccessTimeoutTimerListener = new IntervalTimer.OnTimerListener() {
		
		@Override
		public void onTimer(int times) {
			if (isFragmentValid()) {
				mGetAddingAccessesTimer.clearTimer();
				mStatus.errorCode = StatusInfo.ERR_ACC_EMPTY;
				startFragment(AddFailedFragment.getInstance(mStatus), true);
			}
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both timers are cleared and dropped when the view goes away; the null checks cover a
		// repeated call and timers that were never created.
		if (mGetAddingAccessesTimeoutTimer != null) {
			mGetAddingAccessesTimeoutTimer.clearTimer();
			mGetAddingAccessesTimeoutTimer = null;
		}
		if (mGetAddingAccessesTimer != null) {
			mGetAddingAccessesTimer.clearTimer();
			mGetAddingAccessesTimer = null;
		}
	}
	
	@Override
	public void onDestroy() {
		mPlayView.stopAnimation();
		super.onDestroy();
	}
}
