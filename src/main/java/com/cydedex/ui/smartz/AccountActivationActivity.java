/*
 * Acts on the shared AccountHolder.account when opened. With type 0 it sends an activation request
 * using verify_id and verify_code; otherwise it logs in with the stored email and password. Both
 * results are only written to the log. The next button opens TwoFactorTipActivity whatever they
 * were and finishes this screen, so back does not return here.
 */
package com.cydedex.ui.smartz;

import register.AccountHolder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.AccountData;
import com.cydedex.library.base.BaseActivity;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

public class AccountActivationActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_b);

        AccountData data = AccountHolder.account;
        // VerifyCodeActivity sets type 0 before opening this screen from its polling login, and
        // VerifyLoginCallback sets type 1 after a successful login, so the branch follows
        // whichever of them opened it.
        if (data.type == 0) {
            LoginManager.activateAccount(data.verify_id, data.verify_code, new HttpRequestManager.OnHttpResultListener() {
                @Override
                public void onHttpResult(int result, JSONObject response) {
                    Log.e("aaa","激活账号   "+response.toString());

                }
            });
        } else {
            Log.e("aaa","登陆账号   ");
            LoginManager.loginByEmail(data.email, data.password, "", "", new LoginManager.LoginCallback() {
                @Override
                public void onLoginResult(int error, JSONObject response) {
                    Log.e("aaa","登陆账号A   "+response.toString());
                    if (ErrorCodes.isSuccess(error)) {
                        Log.e("aaa","登陆账号   "+response.toString());
                        // A success code alone is not enough for the inner branch; LoginManager
                        // must also hold login info.
                        if (LoginManager.getLoginInfo() != null) {
                            Log.e("aaa","===============  reqLogin");
                        }
                    }
                }
            });
        }
        findViewById(R.id.next).setOnClickListener(v -> {
            startActivity(new Intent(AccountActivationActivity.this, TwoFactorTipActivity.class));
            finish();
        });

    }
}
