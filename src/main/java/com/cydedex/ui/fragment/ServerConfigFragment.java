/*
 * Lets the user change the web service host. It shows NetDef.Url.AppHost, and the edit box is
 * filled either by typing or from a radio choice. Save first tests the new host with a login
 * request, and only on success writes it to Profile under "server_host". The label showing the
 * current host is not updated after a save.
 */
package com.cydedex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.UIHelper;

/**
 * 网络服务地址
 */
public class ServerConfigFragment extends StandardFragment {

    private Button mBtnSave;
    private EditText mEtNewHost;
    private RadioGroup mRgChoice;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_server_config, null);
    }

    @Override
    protected void initView(View container, Bundle savedInstanceState)
    {
        TextView tvCurHost = container.findViewById(R.id.tv_cur_websrv_addr);
        // Shows the value as it is when the view is built.
        tvCurHost.setText(NetDef.Url.AppHost);

        mEtNewHost = container.findViewById(R.id.et_new_websrv_addr);
        mRgChoice = container.findViewById(R.id.rg_choices);
        mRgChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Picking a radio option overwrites anything typed in the box.
                RadioButton rbChoice = mRgChoice.findViewById(checkedId);
                mEtNewHost.setText(rbChoice.getText());
            }
        });

        mBtnSave = container.findViewById(R.id.btn_save_set);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSetting(v);
            }
        });

    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        setTitle(R.string.title_more_set_webserver);
    }

    protected void saveSetting(View v)
    {
        final String newHost = mEtNewHost.getText().toString();
        // Empty input is ignored without a message. The text is not trimmed, so a single space
        // passes this check.
        if(newHost.length() == 0)
        {
            return;
        }

        mBtnSave.setEnabled(false);// 避免重复点击
        // The path is joined straight onto the host, so the host must end with "/"; without it,
        // "user" is glued onto the host's last segment.
        String testApi = newHost + "user/usrlogin";
        UserManager.tryLoginServer(testApi, new UserManager.OnUserListener() {
            @Override
            public void onResult(int result) {
                if(NetUtil.IsSuccess(result)) {
                    // The host is saved only after the test request succeeds; the toast reuses the
                    // tip_save_image_success string.
                    Profile.writeString("server_host", newHost);
                    UIHelper.showToast(mContext, R.string.tip_save_image_success);
                } else {
                    UIHelper.showToast(mContext, "Invalid address!");
                }

                // The button is enabled again after either outcome, so a second save can start
                // only once the first reply has arrived.
                mBtnSave.setEnabled(true);// 重新允许点击
            }
        });
    }

}
