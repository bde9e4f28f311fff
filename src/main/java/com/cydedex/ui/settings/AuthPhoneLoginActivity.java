package com.cydedex.ui.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.smartz.HomeActivity;
import com.cydedex.ui.smartz.vertify.CodeView;

import org.json.JSONObject;

import account.LoginManager;
import account.LoginManager.LoginCallback;

import app.http.ErrorCodes;

import app.prefs.UserPrefs;

import app.util2.AppUtils;

import cydedex.storage.StorageConfig;

/**
 * Phone variant of the same flow. Login goes through loginByPhoneVerify with phone code and
 * number, and the screen still shows the masked security email.
 */
public class AuthPhoneLoginActivity extends com.cydedex.library.base.BaseActivity implements View.OnClickListener {

    private LoadingBtn   submitButton;
    private InputEditTextView verifyCodeInput;
    private TextView         resendText;
    private CountDownTimer   countDownTimer;
    private TextView emailText;
    private String password;
    private String phoneCode;
    private String phoneNumber;
    private String verifyId;
    private String securityEmail;
    private String loginPrefix = "";
    private String loginSuffix = "";
    private CodeView codeView;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(verifyCodeInput.getEditText().getText().toString().trim())) {
                submitButton.setEnabled(true);
            }
        }
    };
    /**
     * Needs both a verify id and a code; otherwise a toast appears and nothing is sent.
     */
    private void loginWithCode(String vertifyId, String code) {
        if (TextUtils.isEmpty(vertifyId) || TextUtils.isEmpty(code)) {
            AppUtils.showShortToast("param cannot be empty");
            return;
        }
        LoginManager.loginByPhoneVerify(phoneCode, phoneNumber, password, vertifyId, code, new LoginCallback() {
            @Override
            public void onLoginResult(int error, JSONObject data) {
                Log.e("aaa", "登陆结果2   " + error + "   " + data.toString());
                if (ErrorCodes.isSuccess(error)) {
                    // Unlike the email screen, this success path does not rewrite the stored
                    // profile or account prefs.
                    if (LoginManager.getLoginInfo() != null) {
                        boolean shouldShowAppGuide = BrandConfig.shouldShowAppGuide();
                        if (BrandConfig.isSmartzBrand()) {
                            StorageConfig.cancelled = false;
                            UserInfo userInfo = LoginManager.getLoginInfo().user;
                            if (userInfo != null) {
                                if (!TextUtils.isEmpty(userInfo.username)) {
                                    String username = userInfo.username;
                                    // Stores false under "key_user_frist" plus the username, only
                                    // when the username is non-empty.
                                    UserPrefs.userPrefs().putUserBoolean("key_user_frist" + username, false);
                                }
                            }
                            if (shouldShowAppGuide) {
                                startActivity(new Intent(AuthPhoneLoginActivity.this, IntroduceActivity.class));
                            } else {
                                startActivity(new Intent(AuthPhoneLoginActivity.this, HomeActivity.class));
                            }
                            LoginManager.requestCloudStatus(null);
                        } else {
                            // For other brands the guide appears only when it is not an import
                            // brand; otherwise MainActivity opens.
                            if (shouldShowAppGuide && !BrandConfig.isImportBrand()) {
                                startActivity(new Intent(AuthPhoneLoginActivity.this, IntroduceActivity.class));
                            } else {
                                startActivity(new Intent(AuthPhoneLoginActivity.this, MainActivity.class));
                            }
                        }
                        finish();
                    } else {
                        // A success with no login info shows the message for -1 and keeps this
                        // screen open.
                        showToast(ErrorCodes.getErrorMessage(-1));
                    }
                } else {
                    showToast(ErrorCodes.getErrorMessage(error));
                }
            }
        });
    }

    /**
     * 获取验证码
     */
    private void requestVerifyCode() {
        Log.e("aaa", "发送验证码   " + "003");
        // Empty verify id and code request a fresh code, answered like the first step (401 with a
        // verify_id). A response without verify_id shows the error and keeps the old id.
        LoginManager.loginByPhoneVerify(this.phoneCode, this.phoneNumber, this.password, "", "", new LoginCallback() {
            @Override
            public void onLoginResult(int error, JSONObject data) {
                try {

                    verifyId = data.getString("verify_id");
                    showToast(getResources().getString(R.string.tip_people_add_friend_has_post));
                } catch (Exception e) {
                    showToast(ErrorCodes.getErrorMessage(ErrorCodes.isSuccess(error) ? -1 : error));
                }
            }
        });
    }

    public String maskEmail(String e) {
        String[] emailParts = e.split("@");
        String name = emailParts[0];
        String domain = emailParts[1];
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < name.length(); i++) {
            if (i != 0) {
                sb.setCharAt(i, '*');
            }
        }
        sb.append("@");
        sb.append(domain);
        return sb.toString();
    }
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_secretemail_login);
        // A trailing space separates the prefix from the masked email.
        loginPrefix = getResources().getString(R.string.txt_2_factor_loginpre) + " ";
        loginSuffix =  getResources().getString(R.string.txt_2_factor_loginend);
        setTitle(getResources().getString(R.string.txt_2_factor_authentication));
        // The keys "phonecode" and "phonenumb" must match what the launching screen puts in the
        // intent.
        phoneCode = getStringFromExtra("phonecode");
        phoneNumber = getStringFromExtra("phonenumb");
        password = getStringFromExtra("password");
        verifyId = getStringFromExtra("verify_id");
        securityEmail = getStringFromExtra("security_email");
        if (TextUtils.isEmpty(securityEmail)) {
            // This placeholder has an '@', so maskEmail can split it.
            securityEmail = "***@***.com";
        }
        resendText = findViewById(R.id.bt_resend);
        verifyCodeInput = findViewById(R.id.it_verify_code);
        verifyCodeInput.setTypeface(Typeface.SANS_SERIF);
        verifyCodeInput.addTextChangedListener(textWatcher);
        submitButton = findViewById(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        findViewById(R.id.mIv_back).setOnClickListener(this);
        submitButton.setEnabled(false);
        emailText = findViewById(R.id.mTvEmail);
        String e = maskEmail(securityEmail);
        SpannableString ss = new SpannableString(loginPrefix +e+ loginSuffix);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_accent)), loginPrefix.length(), loginPrefix.length() + e.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        emailText.setText(ss);
        final AuthPhoneLoginActivity activity = this;
        codeView = findViewById(R.id.mCodeView);
        // Reads the verifyId field when the code is complete, so an id from a resend replaces the
        // one from the intent.
        codeView.setOnAllFilledListener(code -> activity.loginWithCode(AuthPhoneLoginActivity.this.verifyId, code));
        // One-minute countdown with one-second ticks; onFinish enables the button that requests a
        // new code.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendText.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                resendText.setText("0s");
                submitButton.setEnabled(true);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.verify_submit) {
            // Disables the resend button and restarts the countdown that enables it again.
            submitButton.setEnabled(false);
            requestVerifyCode();
            if (countDownTimer != null) {
                countDownTimer.start();
                return;
            }
            return;
        } else if (id == R.id.mIv_back) {
            finish();
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops timer callbacks from reaching views after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
