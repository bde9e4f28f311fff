/*
 * Runs the Wi-Fi provisioning step of adding a device: it hands the SSID and password to
 * SmartLink, plays a wave animation, and waits for devices to report back or for a 100-second
 * timer. The SmartLink listener and the timer both lead into onRespondResult, with the timer's
 * call marked as a timeout. Found devices go to the naming screen once enough have reported or
 * time runs out. An empty result at timeout reports an error, then offers a retry or, on the
 * second try, opens the failure screen.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.Resource;
import com.cydedex.data.LanDevInfo;
import com.cydedex.net.NetUtil;
import com.cydedex.request.AppRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.AnimateImage;
import com.evdavel.wifi.SmartLink;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends CustomFragment {

	private static final String		EXTRA_SSID		= "ssid";

	private static final String		EXTRA_PWD		= "pwd";

	public static final long			PLAY_TIME_INTERVAL = 750L;

	/**
	 * 100000 ms is 100 seconds before the search is treated as timed out.
	 */
	public static final long			WAIT_TIME_INTERVAL = 100000L;

	protected String					mTxtSSID;

	protected String					mTxtPwd;

	protected TextView					mTvFindTip;

	protected AnimateImage				mPlayView;

	protected IntervalTimer				mTimer		= null;

	protected ArrayList<LanDevInfo>		mFoundList	= null;

	/**
	 * A tick is handled as a timeout, but only while isFragmentValid returns true.
	 */
	final IntervalTimer.OnTimerListener onTimerListener = new IntervalTimer.OnTimerListener() {

		@Override
		public void onTimer(int times) {
			if (isFragmentValid()) {
				onRespondResult(true);
			}
		}

	};

	/**
	 * A success code stores the reported list and checks it without the timeout flag; any other
	 * code goes down the timeout path.
	 */
	final SmartLink.OnRespondListener onRespondListener = new SmartLink.OnRespondListener() {
		@Override
		public void onResult(int code, List<com.cydedex.data.device.AddDevInfo> lst) {
			if (isFragmentValid()) {
				if (NetUtil.IsSuccess(code)) {
					mFoundList = (ArrayList) lst;

					onRespondResult(false);
				} else {
					onRespondResult(true);
				}
			}
		}
	};

	/**
	 * Credentials and status travel in the arguments bundle, and onCreate reads them back from
	 * there.
	 */
	public static WifiConnectFragment getInstance(StatusInfo status, String txtSsid, String txtPwd)
	{
		WifiConnectFragment fragment = new WifiConnectFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("status_info", status);
		bundle.putString(EXTRA_SSID, txtSsid);
		bundle.putString(EXTRA_PWD, txtPwd);
        fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		mTxtSSID = stringFromArguments(EXTRA_SSID);
		mTxtPwd = stringFromArguments(EXTRA_PWD);
	}

	@Override
	protected View onCreateView(LayoutInflater layoutInflater, ViewGroup container) {
		return layoutInflater.inflate(R.layout.fragment_add_wifi_connect, null);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		mTvFindTip = view.findViewById(R.id.tv_device_found);
		mPlayView = view.findViewById(R.id.piv_content);
		mPlayView.setImageResources(Resource.IDS_WIFI_WAVE);
		mPlayView.startAnimation(PLAY_TIME_INTERVAL);
	}

	@Override
	protected void initFragment(Bundle args) {
		mTimer = new IntervalTimer();
		// The timeout is scheduled before SmartLink starts, so it fires even if no response ever
		// comes.
		mTimer.postTimer(onTimerListener, WAIT_TIME_INTERVAL);

		SmartLink.start(mTxtSSID, mTxtPwd, onRespondListener);
	}

	@Override
	public void onDestroy(){
		if (mTimer != null)
			mTimer.removeTimer(onTimerListener);
		mTimer = null;
		// The timer is removed and SmartLink stopped here, so neither can call back into a
		// destroyed fragment.
		SmartLink.stop();
		mPlayView.stopAnimation();

		super.onDestroy();
	}

	protected void onAddDeviceFailed() {
		JSONArray info = new JSONArray();
		JSONObject descInfo = new JSONObject();
		try {
			descInfo.put("desc", "Smart link Timeout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		info.put(descInfo);
		AppRequest.reportAppErrorInfo("ADD_DEV_FAILED", null, null, info, "SML", false);

		// The try count sits on the status object that is passed between screens. When it reaches
		// 2, the failure screen opens with errorCode 1 instead of the retry dialog.
		mStatus.wifiTryTimes++;
		if (2 <= mStatus.wifiTryTimes) {
			mStatus.errorCode = 1;
			startFragment(WifiConnectFailedFragment.getInstance(mStatus), true);
		} else {
			DlgHelper.show(mContext, R.string.dlg_adddev_wifi_config_failed, R.string.try_again, false, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button returns to the Wi-Fi config screen for another
					// attempt.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						startFragment(WifiConfigFragment.getInstance(mStatus), true);
					}
				}
			});
		}
	}

	/**
	 * With no devices, a timeout fails the step and any other call does nothing. With devices, the
	 * tip is always updated, and the flow moves on only at timeout or once the expected count is
	 * reached.
	 */
	protected void onRespondResult(boolean isTimeout) {
		if (Utils.isEmpty(mFoundList)) {
			if (isTimeout) {
				SmartLink.stop();
				mTimer.removeTimer(onTimerListener);

				onAddDeviceFailed();
			}
		} else {
			String strText = getString(R.string.txt_adddev_device_found_tip, mFoundList.size());
			// singular wording when only one device was found
			if (mFoundList.size() <= 1) {
				// This only changes the text if the formatted resource contains that exact phrase.
				strText = strText.replace("devices are", "device is");
			}

			mTvFindTip.setText(strText);

			// For example, with ipcCount 2 and one device found, only the tip changes and the
			// search goes on. A second device, or the timeout, moves to naming.
			if (isTimeout || mStatus.ipcCount <= mFoundList.size()) {
				SmartLink.stop();
				mTimer.removeTimer(onTimerListener);

				startFragment(NameDevicesFragment.getInstance(mStatus, mFoundList), true);
			}
		}

	}

}
