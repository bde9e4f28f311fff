/*
 * Shows a two-factor prompt with the email from the intent highlighted. On "next" it logs in again
 * with the email and password passed in the intent. On success it asks the server to turn on
 * enable_2fa and opens RegisterAuthOkActivity. "cancel" leaves for the guide or main screen, and
 * the back icon only closes this screen. initViewsAndEvents must run before any click, because it
 * fills the email and password fields that onClick reads.
 */
package com.cydedex.ui.login.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

import app.prefs.UserPrefs;

public class RegisterAuthActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Taken from the "password" intent extra and passed unchanged to loginByEmail.
     */
    private String password;
    /**
     * Taken from the "email" intent extra. It is used for the highlighted prompt text, the login
     * call, the stored account key and the security email.
     */
    private String email;
    private TextView tipView;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ba);
        String first = getResources().getString(R.string.txt_2_factor_pre) + " ";
        // The intent must carry a non-null "email" extra, because the span below calls
        // email.length().
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");

        String second = " " + getResources().getString(R.string.txt_2_factor_end);

        LoadingBtn mTvBtnCancel = findViewById(R.id.cancel);
        tipView = findViewById(R.id.mTv_tip);

        // The leading and trailing texts each carry one padding space, so the email sits between
        // two spaces in the prompt.
        SpannableString spannableString = new SpannableString(first + email + second);
        // Only the email is colored. For example, if first is 8 characters and the email is 5, the
        // span covers the range [8, 13).
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_accent)), first.length(), first.length() + email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tipView.setText(spannableString);

        mTvBtnCancel.setTextColor(getResources().getColor(R.color.color_accent));

        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.mIv_back).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // One listener serves all three views and tells them apart by view id.
        final int viewId = v.getId();
        if (viewId == R.id.next) {
            LoginManager.loginByEmail(email, password, "", "", new LoginManager.LoginCallback() {
                @Override
                public void onLoginResult(int result, final JSONObject obj) {
                    Log.e("aaa", "登陆结果3   "+result);
                    // Login info must also be present, not just a success code. With any other
                    // result nothing happens, and the screen stays open.
                    if (ErrorCodes.isSuccess(result) && LoginManager.getLoginInfo() != null) {
                        // Clears the stored profile string and records the email as the user's
                        // account key.
                        UserPrefs.putUserString("key_user_profile", "");
                        UserPrefs.putUserString("key_user_account", email);
                        UserInfo userInfo = new UserInfo();
                        // Only enable_2fa is set on the UserInfo sent to the server. The other
                        // fields stay at their defaults.
                        userInfo.enable_2fa ="1";
                        // The callback sets the local enable_2fa and security_email only when the
                        // result code is success. Navigation below does not wait for this update.
                        LoginManager.updateUserInfo(userInfo, new LoginManager.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                Log.e("aaa", "修改enable_2fa = 1");
                                if (!ErrorCodes.isSuccess(result)) {
                                    return;
                                }
                                LoginManager.getLoggedInfo().user.enable_2fa = "1";
                                LoginManager.getLoggedInfo().user.security_email = email;
                            }
                        });
                        // Runs as soon as the update request is issued, and this screen finishes
                        // right after.
                        startActivity(new Intent(RegisterAuthActivity.this, RegisterAuthOkActivity.class));
                        finish();
                    }
                }
            });
        } else if (viewId == R.id.cancel) {
            goToMain();
        } else if (viewId == R.id.mIv_back) {
            finish();
        }
    }

    /**
     * Posts an EventMessage to NavigationHelper and returns RESULT_OK to the caller. It then opens
     * the intro guide when the brand shows one and is not an import brand, and otherwise opens the
     * main screen. It finishes this activity in both cases.
     */
    protected void goToMain()
    {
        NavigationHelper.openPlayer(new EventMessage(321));

        setResult(Activity.RESULT_OK);

        if (BrandConfig.shouldShowAppGuide() && !BrandConfig.isImportBrand())
        {
            startActivity(new Intent(mContext, IntroduceActivity.class));
        }
        else
        {
            startActivity(new Intent(mContext, MainActivity.class));
        }
        finish();
    }
}
