/*
 * An account security screen with a single password entry, which opens ModifyPwdActivity.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.ui.activity.ModifyPwdActivity;

/**
 * 账户安全界面
 */
public class SecurityFragment extends StandardFragment implements View.OnClickListener {

    private View mItemPassword;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_security, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        // This uses the fragment's own findViewById rather than the root parameter.
        mItemPassword = findViewById(R.id.item_password);
        mItemPassword.setOnClickListener(this);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.txt_more_security);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_password:
                // The password screen opens as a separate activity outside this fragment stack, so
                // nothing comes back to this fragment.
                Intent intentPwd = new Intent(mContext, ModifyPwdActivity.class);
                startActivity(intentPwd);
                break;
        }
    }
}
