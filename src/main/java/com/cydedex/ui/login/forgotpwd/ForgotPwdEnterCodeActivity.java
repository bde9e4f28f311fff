/*
 * Second step of the password reset: shows the address the code went to, takes the verification
 * code and a new password, and calls LoginManager.resetPasswordByEmail with email, code, token and
 * password, moving to EmailLoginActivity on success. The email and token arrive as intent extras
 * written by launch and must be read before bindViews, which puts the email into the tips text. A
 * 60-second CountDownTimer keeps the resend link disabled; a resend asks for a new verification
 * id, replaces the token with it and restarts the countdown. The submit button's state comes from
 * updateSubmitButton, run by the password watcher and the Done key.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.login.EmailLoginActivity;

import account.LoginManager;

import app.http.ErrorCodes;

import app.util2.CommonUtils;

public class ForgotPwdEnterCodeActivity extends BaseActivity2 implements View.OnClickListener {
    private TextView tipsView;
    private InputEditTextView codeInput;
    private InputEditTextView newPwdInput;
    private LoadingBtn submitButton;
    private TextView sendCodeView;
    private TextView msgView;
    private String email;
    /**
     * Verification id from the previous screen, replaced after each successful resend; it is the
     * value passed to resetPasswordByEmail.
     */
    private String token;
    /**
     * Counts down the resend wait; cancelled in onDestroy so it stops updating views once the
     * screen is gone.
     */
    private CountDownTimer countDownTimer;

    private void bindViews() {
        tipsView = findViewById(AppResources.id.tv_forget_tips);
        tipsView.setText(getString(AppResources.string.txt_start_login_forget_tips_2, email));
        msgView = findViewById(AppResources.id.tv_msg);
        sendCodeView = findViewById(AppResources.id.tv_sendcode);
        sendCodeView.setOnClickListener(this);
        // The resend link starts disabled because the countdown started at the end of this method
        // must run out first.
        sendCodeView.setEnabled(false);
        codeInput = findViewById(AppResources.id.iet_forget_code);
        newPwdInput = findViewById(AppResources.id.iet_forget_new_pwd);
        newPwdInput.addTextChangedListener(pwdWatcher);
        newPwdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is handled; the keyboard is hidden and submit runs only if
                // updateSubmitButton enables the button, otherwise false leaves the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    if (updateSubmitButton()) {
                        submit();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        submitButton = findViewById(AppResources.id.forget_sumbit);
        submitButton.setOnClickListener(this);
        updateSubmitButton();
        // 60 000 ms in total with a tick every 1000 ms; the seconds shown use integer division, so
        // 42 300 ms left shows as "(42s)".
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeView.setText(getString(AppResources.string.txt_edit_verification_resend) + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                sendCodeView.setText(getString(AppResources.string.txt_edit_verification_resend));
                sendCodeView.setEnabled(true);
            }
        };
        // Started right away, so the wait covers the code requested on the previous screen.
        countDownTimer.start();
    }

    private void sendVerificationCode() {
        // onClick disabled the link before calling here, so the blank-email path must enable it
        // again or it would stay unusable.
        if (TextUtils.isEmpty(email)) {
            sendCodeView.setEnabled(true);
            return;
        }
        LoginManager.requestEmailVerifyId(email, new LoginManager.VerifyIdCallback() {
            @Override
            public void onVerifyIdResult(int code, String token) {
                submitButton.stopLoading();
                if (ErrorCodes.isSuccess(code)) {
                    // The new id replaces the one from the intent, so a later submit sends the
                    // latest id.
                    ForgotPwdEnterCodeActivity.this.token = token;
                    if (countDownTimer != null) {
                        // start() on a CountDownTimer that already ran begins again from the full
                        // 60 seconds.
                        countDownTimer.start();
                    }
                } else {
                    // On failure the link is enabled again at once so another resend can be tried.
                    sendCodeView.setEnabled(true);
                    showToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The extras are keyed "extra_email" and "extra_token"; initViewsAndEvents reads back the same
     * keys.
     */
    public static void launch(Context context, String email, String token) {
        Intent intent = new Intent(context, ForgotPwdEnterCodeActivity.class);
        intent.putExtra("extra_email", email);
        intent.putExtra("extra_token", token);
        context.startActivity(intent);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.login_fragment_forgetpwd_enter_code);
        setTitle(AppResources.string.title_start_forgetpwd);
        // Read before bindViews, which formats the email into the tips text.
        email = getIntent().getStringExtra("extra_email");
        token = getIntent().getStringExtra("extra_token");
        bindViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.forget_sumbit) {
            submit();
        } else if (id == AppResources.id.tv_sendcode) {
            // Disabled before the request so repeated taps do not send several requests; it is
            // enabled again on failure or when the countdown ends.
            sendCodeView.setEnabled(false);
            sendVerificationCode();
        }
    }

    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only the new-password field is watched. A strong password hides the warning and
            // recomputes the button; otherwise the warning shows and the button keeps whatever
            // state it had.
            if (CommonUtils.isStrongPassword(newPwdInput.getEditText().getText().toString())) {
                updateSubmitButton();
                msgView.setVisibility(View.GONE);
            } else {
                msgView.setVisibility(View.VISIBLE);
            }
        }
    };

    public boolean updateSubmitButton() {
        tipsView.setVisibility(View.VISIBLE);
        // Disabled by this branch only when both fields are blank; a blank code with a filled
        // password passes and is caught in submit. Next the trimmed password must be 8 to 15
        // characters long: "abcdefgh" (8) enables the button, a 16-character one disables it.
        if (isFieldEmpty(codeInput.getEditText()) && isFieldEmpty(newPwdInput.getEditText())) {
            submitButton.setEnabled(false);
            return false;
        } else if (!isPasswordValid(newPwdInput.getEditText())) {
            submitButton.setEnabled(false);
            return false;
        } else {
            submitButton.setEnabled(true);
            return true;
        }
    }

    private boolean isFieldEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private boolean isPasswordValid(EditText editText) {
        // Trims before counting, so " abcdefgh " counts as 8 characters.
        String password = editText.getText().toString().trim();
        return password.length() >= 8 && password.length() <= 15;
    }

    /**
     * Checks the code and the password strength again, since updateSubmitButton only looks at
     * length and lets a blank code through.
     */
    protected void submit() {
        if (isFieldEmpty(codeInput.getEditText())) {
            showToast(getString(AppResources.string.txt_verification_code_not_null));
            return;
        }

        if (!CommonUtils.isStrongPassword(newPwdInput.getEditText().getText().toString())) {
            showToast(getString(AppResources.string.txt_account_error_psd));
            return;
        }

        // Sends the new password text untrimmed; the spinner starts only when the call returns
        // true, and the callback stops it on either result.
        if (LoginManager.resetPasswordByEmail(email, codeInput.getText().toString(), token, newPwdInput.getText().toString(), new LoginManager.ResultCallback() {
            @Override
            public void onResult(int error) {
                submitButton.stopLoading();
                // After a successful reset, readyGoThenKill is given EmailLoginActivity.
                if (ErrorCodes.isSuccess(error)) {
                    // 进入下一步
                    ForgotPwdEnterCodeActivity.this.readyGoThenKill(EmailLoginActivity.class);
                } else {
                    showToast(ErrorCodes.getErrorMessage(error));
                }
            }
        })) {
            submitButton.startLoading();
        }
    }
}
