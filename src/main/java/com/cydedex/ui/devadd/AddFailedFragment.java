/*
 * Shows the page for a failed add, choosing between a failure view and an empty view from the
 * status error code, and for accessories sets the tip text and button labels. Cancel goes to the
 * main activity, and retry either closes the activity or restarts the add flow from its first
 * page.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;

/**
 * 添加连接失败界面
 */
@SuppressLint("ValidFragment")
public class AddFailedFragment extends CustomFragment {

    protected View mFailedView;
    protected View mEmptyView;
    protected TextView mBtnCancel;
    protected TextView mBtnRetry;

    public static AddFailedFragment getInstance(StatusInfo status) {
        AddFailedFragment fragment = new AddFailedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_failed,null);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        setTitle(R.string.title_adddev_add_accessory);
        mFailedView = view.findViewById(R.id.ll_failed_content);
        mEmptyView = view.findViewById(R.id.ll_empty_content);
        mBtnCancel = view.findViewById(R.id.btn_cancel);
        mBtnRetry = view.findViewById(R.id.btn_retry);
        mBtnCancel.setOnClickListener(onClickListener);
        mBtnRetry.setOnClickListener(onClickListener);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // Only error code 1 shows the failure view; every other code, including 2 and 3, shows the
        // empty view.
        if (mStatus.errorCode == 1) {
            mFailedView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mFailedView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }

        // set tips for accessory
        if (mStatus.isAccessory()) {
            TextView tvTips1 = mEmptyView.findViewById(R.id.tv_empty_tip_1);
            TextView tvTips2 = mEmptyView.findViewById(R.id.tv_empty_tip_2);
            tvTips2.setVisibility(View.INVISIBLE);

            if (mStatus.errorCode == 2) {
                tvTips1.setText(R.string.txt_adddev_failed_no_avail_dev);
                mBtnCancel.setVisibility(View.GONE);
                mBtnRetry.setText(R.string.ok);
            } else if (mStatus.errorCode == 3){
                tvTips1.setText(R.string.txt_adddev_failed_no_accessory);
            }
        }

    }

    final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    gotoMainActivity();
                    break;
                case R.id.btn_retry:
                    // Retry closes the activity when an accessory add started from device
                    // settings; otherwise it opens a new AddDeviceFragment that is created without
                    // arguments.
                    if (mStatus.isAccessory() && mStatus.isOperationFromDevset) {
                        finishActivity();
                    } else {
                        startFragment(new AddDeviceFragment(),true);
                    }
                    break;
            }
        }
    };

}
