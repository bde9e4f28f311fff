package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cydedex.AppResources;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.prefs.UserPrefs;

import app.util2.AppUtils;

import register.AccountHolder;

import com.cydedex.library.base.BaseActivity;

/**
 * Final sign-up step. It makes sure a session exists, submits the profile from
 * AccountHolder.account, then opens RoleSelectActivity.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_f);
        findViewById(AppResources.id.next).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.next) {
            if (!LoginManager.isLoggedIn()) {
                // Log in first, then submit the profile once the session exists
                LoginManager.loginByEmail(AccountHolder.account.email, AccountHolder.account.password, "", "", new LoginManager.LoginCallback() {
                    @Override
                    public void onLoginResult(int code, JSONObject jo) {
                        // A success code alone is not enough. Login info must also be present, or
                        // the profile is not submitted. A failed login shows its message.
                        if (ErrorCodes.isSuccess(code) && LoginManager.getLoginInfo() != null) {
                            registerAccount();
                        } else if (!ErrorCodes.isSuccess(code)) {
                            showToast(ErrorCodes.getErrorMessage(code));
                        }
                    }
                });
            } else {
                registerAccount();
            }
        }
    }


    /**
     * Needs a logged-in session. The caller logs in first when there is none.
     */
    public void registerAccount() {
        LoginManager.updateProfile(AccountHolder.account.firstname,AccountHolder.account.lastname,AccountHolder.account.birthday,
                AccountHolder.account.gender,AccountHolder.account.country,AccountHolder.account.location_level1,AccountHolder.account.location_level2,
                AccountHolder.account.location_level3, AccountHolder.account.zip_code,true,AccountHolder.account.keep_informed,
                new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject rspObj) {
                        // Only a success shows the success toast and moves on; a failure shows its message.
                        if (!ErrorCodes.isSuccess(code)) {
                            showToast(ErrorCodes.getErrorMessage(code));
                            return;
                        }
                        AppUtils.showShortToastRes(AppResources.string.tip_start_account_register_success);
                        // An empty email is never saved as the remembered account.
                        if (!TextUtils.isEmpty(AccountHolder.account.email)) {
                            UserPrefs.putUserString("key_user_account", AccountHolder.account.email);
                        }
                        startActivity(new Intent(RegisterActivity.this, RoleSelectActivity.class));
                    }
                });
    }


}
