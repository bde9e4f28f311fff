/*
 * Shows the name of the current Wi-Fi network, takes its password and passes both to
 * WifiConnectFragment. initWifiInfo reads the network name into the view and keeps it in mTxtSSID.
 * While the fragment is started, a receiver registered in onStart and removed in onStop runs it
 * again on each signal-strength broadcast. When the name changes the password field is cleared,
 * while an unchanged name leaves the typed text alone.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Utils;

@SuppressLint("ValidFragment")
public class WifiConfigFragment extends CustomFragment
{	
	public static WifiConfigFragment getInstance(StatusInfo status)
	{
		WifiConfigFragment fragment = new WifiConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
	}
	
	protected TextView mTvWifiName;
	protected EditText mEtWifiPwd;
	protected View mBtnNext;
	
	protected WifiInfo mWifiInfo; 	
	private String mTxtSSID = null;
	
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_add_wifi_config, null);
	}
	@Override
	protected void initView(View root, Bundle savedInstanceState)
	{
		mTvWifiName = root.findViewById(R.id.tv_wifi_name);
		mEtWifiPwd = root.findViewById(R.id.tv_wifi_password);
		mEtWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEtWifiPwd.setTypeface(Typeface.SANS_SERIF);
		// The keyboard's Done action works like the Next button. Returning false leaves the
		// default editor handling in place.
		mEtWifiPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					gotoWifiConnectFragment();
				}
				return false;
			}
		});
		
		mBtnNext = root.findViewById(R.id.btn_submit);
		mBtnNext.setEnabled(true);
		mBtnNext.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				gotoWifiConnectFragment();
			}
		});
	}
	
	/**
	 * Does nothing while no network name is shown. The password may be empty and is passed on as
	 * typed.
	 */
	protected void gotoWifiConnectFragment() {
	    String name = mTvWifiName.getText().toString();
	    String pwd = mEtWifiPwd.getText().toString();
	    if(!TextUtils.isEmpty(name)){
	    	startFragment(WifiConnectFragment.getInstance(mStatus,name, pwd), true);
	    }
    }
	
	@Override
	protected void initFragment(Bundle savedInstanceState)
	{
		initWifiInfo();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		mContext.registerReceiver(mBroadReceiver, intentFilter);
	}
	
	@Override
	public void onStop() {
		mContext.unregisterReceiver(mBroadReceiver);
		super.onStop();
	}
	
	protected void initWifiInfo()
	{
		String ssid = null;
		// Needs mTvWifiName and mEtWifiPwd from initView, because both are written below.
		mWifiInfo = Utils.getWiFiInfo(mContext);
		if(mWifiInfo != null)
		{
			ssid = mWifiInfo.getSSID();
			// The unknown-SSID constant counts as no name. Quotes are stripped, so "\"HomeNet\""
			// becomes HomeNet, and any quote inside the name is removed too.
			if (WifiManager.UNKNOWN_SSID.equals(ssid)) {
				ssid = null;
			} else if (!TextUtils.isEmpty(ssid)) {
				ssid = ssid.replace("\"", "");
			}
		}
		
		if(ssid != null){
			// Comparing with mTxtSSID stops repeated broadcasts for the same network from wiping a
			// password being typed. After the no-name branch resets it, the next readable name
			// always counts as new.
			if (!ssid.equals(mTxtSSID)) {
				mTxtSSID = ssid;
				mTvWifiName.setText(mTxtSSID);
				mEtWifiPwd.setText(null);
			}
		}else {
			// With no Wi-Fi info or no readable name, the name is cleared and the Wi-Fi dialog is shown on every call,
			// including each RSSI broadcast.
			mTxtSSID = null;
			mTvWifiName.setText(mTxtSSID);
			showWifiDlg(false);
		}
	}
	
	final BroadcastReceiver mBroadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the signal-strength action was registered, and any other action is ignored.
			if(intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)){
				initWifiInfo();
			}
		}
	};
}
