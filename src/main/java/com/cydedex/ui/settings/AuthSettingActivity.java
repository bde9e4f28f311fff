/*
 * Lets the user set or change the security email used for two-factor sign-in. The user types an
 * email and taps resend to request a code, which stores the returned token and the email. The user
 * then types the code and submits; submit sends the token and code for verification. On success
 * the screen writes the email into the login info and returns it to the caller. An empty stored
 * email at start selects the first-setup path, which also turns two-factor on and makes leaving
 * ask for confirmation. A 60-second timer locks resend between requests and is cancelled when the
 * screen is destroyed.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import account.LoginManager;

import app.http.ErrorCodes;

import app.util2.AppUtils;
import app.util2.DialogUtils;

import com.cydedex.AppResources;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class AuthSettingActivity extends BaseActivity implements View.OnClickListener {
    private InputEditTextView codeInput;
    private InputEditTextView emailInput;
    private TextView errorText;
    private LoadingBtn submitButton;
    private TextView tipText;
    private TextView resendButton;
    private CountDownTimer resendTimer;
    private TextView countdownText;
    /**
     * Read from the login info at start; empty means no security email is set yet, which decides
     * the first-setup path and the back-button dialog.
     */
    private String securityEmail = "";
    /**
     * Set only when a code request succeeds, so the saved and returned email is the one the code
     * went to, not whatever the field holds at submit time.
     */
    private String sentEmail = "";
    /**
     * Token from the last successful code request, sent with the typed code on submit; stays empty
     * until a request succeeds.
     */
    String verifyToken = "";
    /**
     * Prefix and suffix are loaded in initViewsAndEvents and wrap the email in the tip; the prefix
     * length sets where the colored span starts.
     */
    String prefixText = "";
    String suffixText = "";
    /**
     * True when no security email existed at start; a successful verification then also switches
     * two-factor on.
     */
    boolean firstSetup = false;

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Only ever enables submit: a non-blank code turns it on, whitespace alone does not, and
        // clearing the field afterwards does not turn it off.
        @Override
        public void afterTextChanged(Editable s) {
            String code = codeInput.getEditText().getText().toString().trim();

            if (!TextUtils.isEmpty(code)) {
                submitButton.setEnabled(true);
            }
        }
    };

    /**
     * Sends the changed user fields and, only on success, shows the tip when two-factor is "0" and
     * hides it otherwise, then copies the value into the logged-in user.
     */
    public void updateTwoFactorState(final UserInfo userInfo) {
        LoginManager.updateUserInfo(userInfo, result -> {
            if (ErrorCodes.isSuccess(result)) {
                Log.e("aaa", "用户设置   " + userInfo.enable_2fa);
                tipText.setVisibility(userInfo.enable_2fa.contentEquals("0") ? View.VISIBLE : View.GONE);
                LoginManager.getLoggedInfo().user.enable_2fa = userInfo.enable_2fa;
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_auth_setting);
        setTitle(getResources().getString(AppResources.string.txt_2_factor_security_email));

        resendButton = findViewById(AppResources.id.bt_resend);
        resendButton.setOnClickListener(this);
        errorText = findViewById(AppResources.id.mTvError);
        emailInput = findViewById(AppResources.id.mEtEmail);
        codeInput = findViewById(AppResources.id.mEtCode);
        codeInput.setTypeface(Typeface.SANS_SERIF);
        codeInput.addTextChangedListener(codeWatcher);
        tipText = findViewById(AppResources.id.mTvTip);
        countdownText = findViewById(AppResources.id.mTv_min);
        submitButton = findViewById(AppResources.id.verify_submit);
        submitButton.setOnClickListener(this);
        // Submit starts disabled; typing a code or the resend countdown ending enables it.
        submitButton.setEnabled(false);

        prefixText = getString(AppResources.string.txt_2_factor_epre);
        suffixText = getString(AppResources.string.txt_2_factor_eend);
        // Any exception here, such as null login info, leaves the email empty and so selects the
        // first-setup path.
        try {
            securityEmail = LoginManager.getLoginInfo().user.security_email;
        } catch (Exception E) {

        }
        if (!TextUtils.isEmpty(securityEmail)) {
            submitButton.setText(getResources().getString(AppResources.string.txt_update_flag_default));
        } else {
            Log.e("aaa", "第一次设置 =======  ");
            firstSetup = true;
        }

        Toolbar toolbar = findViewById(AppResources.id.common_toolbar);
        // Without a security email, back opens a confirm dialog and only its positive button
        // closes the screen; otherwise back finishes at once.
        toolbar.setNavigationOnClickListener(v -> {
            if (TextUtils.isEmpty(securityEmail)) {
                DialogUtils.showConfirmDialog(this,
                        getResources().getString(AppResources.string.txt_2_factor_dialog),
                    AppResources.string.cancel,
                        AppResources.string.diag_txt_leave,
                        new ExitDialogListener(this));
                return;
            }
            finish();
        });

        String newEmail = getIntent().getStringExtra("newEmail");
        Log.e("aaa", "新设置的邮箱    " + newEmail);
        emailInput.setText(newEmail);
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == AppResources.id.bt_resend) {
            final String email = emailInput.getText().toString();
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(this, "Email is empty.", Toast.LENGTH_SHORT).show();
                return;
            } else if (email.contains("@") && email.length() >= 3) {
                tipText.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);

                LoginManager.requestSecurityEmailVerify(email, new LoginManager.VerifyCallback() {
                    @Override
                    public void onVerifyResult(int code, String token) {
                        Log.e("aaa", "发送验证码  " + code);
                        // A success code alone is not enough; it also needs a non-empty token, and
                        // a success code with no token is reported with the message for -1.
                        if (ErrorCodes.isSuccess(code) && !TextUtils.isEmpty(token)) {
                            verifyToken = token;
                            sentEmail = email;
                        } else {
                            tipText.setVisibility(View.GONE);
                            AppUtils.showCenteredToast(ErrorCodes.getErrorMessage(ErrorCodes.isSuccess(code) ? -1 : code));
                            return;
                        }
                        // 格式化显示的邮箱
                        SpannableString spannableString = new SpannableString(prefixText + email + suffixText);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(AppResources.color.color_accent)), prefixText.length(), prefixText.length() + email.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tipText.setText(spannableString);
                        tipText.setVisibility(View.VISIBLE);
                        countdownText.setVisibility(View.VISIBLE);

                    }
                });
                // 按钮防止点击
                resendButton.setEnabled(false);
                // 开始倒计时
                resendTimer = new CountDownTimer(60000, 1000) {
                    // Ticks once a second for 60 s, and the seconds come from integer division, so
                    // 59999 ms left shows "59s". Resend was disabled before the request returned,
                    // whatever its outcome.
                    @Override
                    public void onTick(long millisUntilFinished) {
                        resendButton.setText(getString(AppResources.string.txt_edit_verification_resend) + " " + millisUntilFinished / 1000 + "s");
                        resendButton.setTextColor(getResources().getColor(AppResources.color.gray));
                    }

                    // Re-enables resend and also enables submit, even if no code has been typed.
                    @Override
                    public void onFinish() {
                        resendButton.setTextColor(getResources().getColor(AppResources.color.color_accent));
                        resendButton.setText(AppResources.string.txt_edit_verification_resend);
                        // 重新点击
                        resendButton.setEnabled(true);
                        submitButton.setEnabled(true);
                    }
                };
                // Each tap replaces the timer field, but resend stays disabled until onFinish, so
                // only one countdown runs at a time.
                resendTimer.start();
            } else {
                Toast.makeText(this, "Email is invalid.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (i == AppResources.id.verify_submit) {
            String verifyCode = codeInput.getText().toString();
            if (TextUtils.isEmpty(verifyCode)) {
                Toast.makeText(this, "verify code is empty", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The stored token goes with the code; it is still empty if no request has
                // succeeded.
                LoginManager.verifyCode(verifyToken, verifyCode, new LoginManager.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        if (ErrorCodes.isSuccess(result)) {
                            Logger.logErrorTagged("aaa", "verifyEmail---ok");
                            // Only on first setup is two-factor enabled here; that update runs
                            // through its own callback.
                            if (firstSetup) {
                                // 设置 enable_2fa
                                UserInfo userInfo = new UserInfo();
                                userInfo.enable_2fa = "1";
                                updateTwoFactorState(userInfo);
                            }
                            // 设置 security_email
                            LoginManager.getLoginInfo().user.security_email = sentEmail;
                            AppUtils.showCenteredToast(getResources().getString(AppResources.string.tip_success));
                            // The verified email goes back to the caller under "data" with
                            // RESULT_OK, right after it is stored in the login info.
                            Intent intent = new Intent();
                            intent.putExtra("data", sentEmail);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            AppUtils.showCenteredToast(getResources().getString(AppResources.string.txt_email_vertify_error_tip));
                            Logger.logErrorTagged("aaa", "verifyEmail---fail");
                            // On failure the tip gives way to the error text; token and email are
                            // kept, so another code can be tried.
                            tipText.setVisibility(View.GONE);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its ticks no longer touch this screen's views; the field is null
        // if resend was never tapped.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }
}
