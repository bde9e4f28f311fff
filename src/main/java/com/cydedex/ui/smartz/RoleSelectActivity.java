/*
 * Lets a signed-up user pick a role and routes to the matching setup screen, after making sure a
 * session exists. checkLoginState runs on creation: an existing session sets loggedIn at once,
 * otherwise it loads hosts and logs in with the AccountHolder credentials, setting loggedIn only
 * from the callback. Each block checks loggedIn when tapped and shows a "log in now" toast while
 * it is false. Otherwise it sends its role string via setUserRole without waiting for the reply.
 * Tenant then opens OnboardingActivity, homeowner opens ResidenceTypeActivity, and landlord or
 * property manager opens SetupCompleteActivity.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cydedex.AppResources;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;

import app.prefs.UserPrefs;

import app.util2.JsonUtil;

import register.AccountHolder;

import com.cydedex.library.base.BaseActivity;

public class RoleSelectActivity extends BaseActivity {


    /**
     * Set either synchronously in checkLoginState or later from the login callback. It stays false
     * while login is pending, after a failed login, or when login succeeds without login info.
     */
    boolean loggedIn = false;


    /**
     * Every call from this screen passes an empty residenceType, while ResidenceTypeActivity sends
     * the residence in a separate call with an empty userType. The listener only logs the
     * response.
     */
    public void setUserRole(String userType, String residenceType) {
        LoginManager.setUserRole(userType, residenceType, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject rspObj) {
                Log.e("aaa", "设置角色A   " + rspObj.toString());

            }
        });


    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_g);
        checkLoginState();
        findViewById(AppResources.id.block_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (loggedIn) {
                    String userType = getResources().getString(AppResources.string.txt_activityg_tenant);
                    setUserRole(userType, "");
                    // This screen is not finished after starting the next one, so it stays in the
                    // stack for back navigation.
                    startActivity(new Intent(RoleSelectActivity.this, OnboardingActivity.class));
                } else {
                    Toast.makeText(RoleSelectActivity.this, getResources().getString(AppResources.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(AppResources.id.block_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    String userType = getResources().getString(AppResources.string.txt_activityg_homeowner);
                    setUserRole(userType, "");


                    startActivity(new Intent(RoleSelectActivity.this, ResidenceTypeActivity.class));
                } else {
                    Toast.makeText(RoleSelectActivity.this, getResources().getString(AppResources.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }

            }
        });
        findViewById(AppResources.id.block_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (loggedIn) {
                    String userType = getResources().getString(AppResources.string.txt_activityg_landlord);
                    setUserRole(userType, "");

                    startActivity(new Intent(RoleSelectActivity.this, SetupCompleteActivity.class));
                } else {
                    Toast.makeText(RoleSelectActivity.this, getResources().getString(AppResources.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(AppResources.id.block_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    String userType = getResources().getString(AppResources.string.txt_activityg_propertymanager);
                    setUserRole(userType, "");
                    startActivity(new Intent(RoleSelectActivity.this, SetupCompleteActivity.class));
                } else {
                    Toast.makeText(RoleSelectActivity.this, getResources().getString(AppResources.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected void checkLoginState() {
        if (LoginManager.isLoggedIn()) {

            loggedIn = true;
            return;
        }
        // Load the bundled host configuration before logging in
        UrlConfig.loadHosts(JsonUtil.readRawResource(this, AppResources.raw.default_host));
        // loginByPhone is given the account's email field as its identifier, together with the
        // stored password.
        LoginManager.loginByPhone(AccountHolder.account.email, AccountHolder.account.password, new LoginManager.LoginCallback() {
            @Override
            public void onLoginResult(int code, JSONObject jo) {
                if (ErrorCodes.isSuccess(code)) {
                    if (LoginManager.getLoginInfo() != null) {
                        // On success with login info present, the cached profile is cleared and
                        // the email is saved under key_user_account before taps are allowed
                        // through.
                        UserPrefs.putUserString("key_user_profile", "");
                        UserPrefs.putUserString("key_user_account", AccountHolder.account.email);
                        loggedIn = true;
                    }
                } else {
                    // A failed code shows its message and leaves loggedIn false, so every block
                    // keeps showing the login toast.
                    showToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }
}
