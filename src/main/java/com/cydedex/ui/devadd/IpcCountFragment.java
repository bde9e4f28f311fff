/*
 * Lets the user pick how many cameras to add with plus and minus buttons, then stores the count in
 * StatusInfo.ipcCount and opens the Wi-Fi configuration step, keeping this step on the back stack.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends CustomFragment {
	public static final int MIN_COUNT = 1;
	public static final int MAX_COUNT = 255;
	
	protected View mBtnSubmit;
	protected View mIvPlus;
	protected View mIvMinus;
	protected TextView mTvCount;
	
	/**
	 * Kept within MIN_COUNT..MAX_COUNT (1 to 255) by the click handler, and the text view is
	 * refreshed on each change.
	 */
	private int mCurrCount = MIN_COUNT;

	public static IpcCountFragment getInstance(StatusInfo info) {
		IpcCountFragment result = new IpcCountFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable( EXTRA_STATUS_INFO, info);
		result.setArguments(bundle);
		return result;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_add_ipc_count, null);
	}

	@Override
	protected void initView( View root, Bundle savedInstanceState ) {
		mBtnSubmit = root.findViewById(R.id.btn_submit);
		mIvPlus = root.findViewById(R.id.iv_plus);
		mIvMinus = root.findViewById(R.id.iv_minus);
		mTvCount = root.findViewById(R.id.tv_count);
		mTvCount.setText("" + mCurrCount);
		mBtnSubmit.setOnClickListener(onClickListener);
		mIvPlus.setOnClickListener(onClickListener);
		mIvMinus.setOnClickListener(onClickListener);
	}

	final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_submit:
				mStatus.ipcCount = mCurrCount;
				startFragment(WifiConfigFragment.getInstance(mStatus), true);
				break;
			case R.id.iv_plus:
				// Clamped at both ends: at 255 plus is ignored and at 1 minus is ignored, so minus
				// at 1 stays 1 and plus at 254 gives 255.
				if (mCurrCount < MAX_COUNT) {
					mTvCount.setText("" + (++mCurrCount));
				}
				break;
			case R.id.iv_minus:
				if (MIN_COUNT < mCurrCount) {
					mTvCount.setText("" + (--mCurrCount));
				}
				break;
			default:
				break;
			}
		}
	};
}
