/*
 * Lets the user pick how many more cameras to add, from 1 up to the channel count of the current
 * device, and then moves to Wi-Fi setup with that count stored in the status. Finish leaves for
 * the main activity instead.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceMgr;

@SuppressLint("ValidFragment")
public class ContinueIpcFragment extends CustomFragment {

    public static final int MIN_CHANNEL = 1;
    /**
     * Upper bound for the counter, set in onCreate; it is not final because it depends on the
     * device looked up there.
     */
    public int MAX_CHANNEL;
    private int mCurrCount = MIN_CHANNEL;

    protected View mBtnFinish;
    protected View mBtnContinue;

    protected View mIvPlus;
    protected View mIvMinus;
    protected TextView mTvCount;

    public static ContinueIpcFragment getInstance(StatusInfo status) {
        ContinueIpcFragment fragment = new ContinueIpcFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceItem item =  DeviceMgr.getInstanceDevice(mStatus.devId);
        // If no device is found for mStatus.devId, the bound falls back to 16; a device with 4
        // channels allows counts from 1 to 4.
        MAX_CHANNEL = item != null ? item.channelCount() :16;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_continue_ipc,null);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mBtnFinish = view.findViewById(R.id.btn_finish);
        mBtnContinue = view.findViewById(R.id.btn_continue);
        mIvPlus = view.findViewById(R.id.iv_plus);
        mIvMinus = view.findViewById(R.id.iv_minus);
        mTvCount = view.findViewById(R.id.tv_count);
        // The counter starts at MIN_CHANNEL, so the text begins at 1.
        mTvCount.setText(""+mCurrCount);
        mBtnFinish.setOnClickListener(onClickListener);
        mBtnContinue.setOnClickListener(onClickListener);
        mIvPlus.setOnClickListener(onClickListener);
        mIvMinus.setOnClickListener(onClickListener);
    }

    final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_finish:
                    gotoMainActivity();
                    break;
                case R.id.iv_minus:
                    // Plus and minus change the count by one and stop at the bounds: at 1, minus
                    // does nothing, and with MAX_CHANNEL at 4, plus stops at 4.
                    if (MIN_CHANNEL < mCurrCount) {
                        mCurrCount --;
                        mTvCount.setText(""+mCurrCount);
                    }
                    break;
                case R.id.iv_plus:
                    if (mCurrCount < MAX_CHANNEL) {
                        mCurrCount ++;
                        mTvCount.setText(""+mCurrCount);
                    }
                    break;
                case R.id.btn_continue:
                    // The chosen count is written into the status object before that object is
                    // passed to the Wi-Fi configuration step.
                    mStatus.ipcCount = mCurrCount;
                    startFragment(WifiConfigFragment.getInstance(mStatus), true);
                    break;
            }
        }
    };
}
