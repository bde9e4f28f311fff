/*
 * Failure screen for the Wi-Fi step. A cancel button returns to the main activity, and a support
 * button opens the support page in a BrowserFragment. Both buttons share one listener that
 * dispatches on the view id.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.ui.fragment.BrowserFragment;

@SuppressLint("ValidFragment")
public class WifiConnectFailedFragment extends CustomFragment {

	public static WifiConnectFailedFragment getInstance(StatusInfo status) {
		WifiConnectFailedFragment fragment = new WifiConnectFailedFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("status_info", status);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	protected View mFailedView;
	protected TextView mBtnCancel;
	protected TextView mBtnSupport;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_add_wifi_connect_failed, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		mFailedView = root.findViewById(R.id.ll_failed_content);
		mBtnCancel = root.findViewById(R.id.btn_cancel);
		mBtnSupport = root.findViewById(R.id.btn_support);
		mBtnCancel.setOnClickListener(onClickListener);
		mBtnSupport.setOnClickListener(onClickListener);
	}
	
	@Override
	protected void initFragment(Bundle savedInstanceState) {
		// The failure content is made visible only for error code 1. For any other code its
		// visibility stays as the layout defines it.
		if (mStatus.errorCode == 1) {
			mFailedView.setVisibility(View.VISIBLE);
		}
	}

	final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancel:
				gotoMainActivity();
				break;
			case R.id.btn_support:
				// The support page address carries the app version name as a query parameter.
				startFragment(BrowserFragment.newInstance(getString(R.string.txt_more_support), "https://user.vendor.example/app/support?version=" + CydedexApp.getVersionName(), 0), true);
				break;
			default:
				break;
			}
		}
	};
}
