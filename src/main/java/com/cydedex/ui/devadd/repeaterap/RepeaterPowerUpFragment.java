/*
 * Shows one instruction screen asking the user to power up the wireless device, with a fixed
 * picture and text, and its submit button moves on to RepeaterIpcCountFragment with the same
 * StatusInfo so the settings gathered so far carry into the count step.
 */
package com.cydedex.ui.devadd.repeaterap;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ui.devadd.CustomFragment;

@SuppressLint("ValidFragment")
public class RepeaterPowerUpFragment extends CustomFragment {

	protected ImageView mIvImage;
	protected TextView mTvText;
	protected View mBtnNext;
	
	public static RepeaterPowerUpFragment getInstance(StatusInfo statusInfo)
	{
		RepeaterPowerUpFragment f = new RepeaterPowerUpFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("status_info", statusInfo);
		f.setArguments(bundle);
		
		return f;
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_add_power_up, null);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		
		setTitle(R.string.title_add_device_mode_one_key);
		
		mBtnNext = view.findViewById(R.id.btn_submit);
		mTvText = view.findViewById(R.id.tv_content);
		mIvImage = view.findViewById(R.id.iv_power_up);
		
		mIvImage.setImageResource(R.drawable.adddev_wireless_power);
		mTvText.setText(R.string.txt_adddev_wireless_power_up);
		
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Also reached from the retry dialog in RepeaterWifiConnectFragment after
				// firstTimeWifiConnect is set to 1, so a retry runs the power-up and count steps
				// again.
				startFragment(RepeaterIpcCountFragment.getInstance(mStatus), true);
			}
		});
	}
}
