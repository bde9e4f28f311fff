/*
 * Shows power-up instructions for the current add type and advances the flow when Next is pressed.
 * Wireless adds go to the camera count step. Smart-kit adds first run seekLanNvr and branch on
 * what it finds.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.LanDevInfo;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.SearchHelper;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class PowerUpFragment extends CustomFragment {

	protected ImageView mIvImage;
	protected TextView mTvText;
	protected View mBtnNext;
	
	protected SearchHelper mSeekHelper = null;

	public static PowerUpFragment getInstance(StatusInfo info) {
		PowerUpFragment result = new PowerUpFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_STATUS_INFO, info);
		result.setArguments(bundle);
		return result;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_add_power_up, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		mBtnNext = root.findViewById(R.id.btn_submit);
		mTvText = root.findViewById(R.id.tv_content);
		mIvImage = root.findViewById(R.id.iv_power_up);

		// Only wireless and smart-kit types set a title and picture here; any other addType keeps
		// the layout defaults, and Next then does nothing.
		if (mStatus.isWireless()) {
			setTitle(R.string.title_adddev_add_wireless);
			mIvImage.setImageResource(R.drawable.adddev_wireless_power);
			mTvText.setText(R.string.txt_adddev_wireless_power_up);
		}
		else if (mStatus.isSmartkit()) {
			setTitle(R.string.title_adddev_add_smart_kit);
			mIvImage.setImageResource(R.drawable.adddev_smart_kit_power);
			mTvText.setText(R.string.txt_adddev_smart_kit_power_up);
		}

		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mStatus.isWireless()) {
					startFragment(IpcCountFragment.getInstance(mStatus), true);
				}
				else if (mStatus.isSmartkit()) {
					startScanLanNvr();
				}
			}
		});
	}

	protected void startScanLanNvr() {
		mSeekHelper = new SearchHelper();
		// Next is disabled and a loading dialog is shown while the scan runs, so the button cannot
		// start a second scan.
		mBtnNext.setEnabled(false);
		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
		mSeekHelper.seekLanNvr(new SearchHelper.OnSeekListener() {

			@Override
			public void onResult(List<LanDevInfo> lst) {
				// Results that arrive after the fragment is no longer valid are dropped. An empty
				// list records ERR_DEV_EMPTY and opens the failure step; otherwise the found
				// devices go to the selection step.
				if (isFragmentValid()) {
					dlg.dismiss();
					if (Utils.isEmpty(lst)) {
						mStatus.errorCode = StatusInfo.ERR_DEV_EMPTY;
						startFragment(AddFailedFragment.getInstance(mStatus), true);
					}
					else {
						startFragment(SelectDeviceFragment.getInstance(mStatus, (ArrayList<LanDevInfo>) lst), true);
					}
				}
			}
		});
	}
}
