/*
 * Asks for an email address, requests a verification id for it through
 * LoginManager.requestEmailVerifyId, and on success opens ForgotPwdEnterCodeActivity with the
 * address and id, then closes itself. The text watcher and the Done key both go through
 * updateNextButton, which enables the next button only for non-blank input. The button click and
 * the Done key both lead to attemptSubmit, which checks the address before sending the request.
 * The loading spinner runs from an accepted request until its callback arrives.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

import account.LoginManager;

import app.http.ErrorCodes;

import app.util2.CommonUtils;

public class ForceModifyPwdActivity extends BaseActivity2 implements View.OnClickListener {
    private TextView tipsView;
    private InputEditTextView emailInput;
    private LoadingBtn nextButton;

    /**
     * True when the field holds nothing or only whitespace, because the text is trimmed before the
     * check; for example "   " counts as empty.
     */
    private boolean isInputEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private void bindViews() {
        tipsView = findViewById(AppResources.id.tv_forget_tips);
        emailInput = findViewById(AppResources.id.itv_forget_username);
        // textWatcher is an instance field initializer, so it is already assigned by the time
        // initViewsAndEvents calls bindViews.
        emailInput.addTextChangedListener(textWatcher);
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled here; returning false for any other action
                // leaves it to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // Submits only when the button would be enabled, so pressing Done on blank
                    // input just hides the keyboard.
                    if (updateNextButton()) {
                        attemptSubmit();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        nextButton = findViewById(AppResources.id.forget_next);
        nextButton.setOnClickListener(this);
        // Sets the starting button state; with the field empty the button begins disabled.
        updateNextButton();
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.login_fragment_forgetpwd_enter_email);
        setTitle(AppResources.string.txt_home_device_set_pwd);
        bindViews();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton();
        }
    };


    /**
     * Checks for blank input first, then the address format, each with its own toast, and only
     * then requests a verification id.
     */
    protected void attemptSubmit() {
        if (isInputEmpty(emailInput.getEditText())) {
            Log.e("aaa", "error  000");
            showToast(getString(AppResources.string.txt_start_register_email_not_null));
            return;
        }
        if (!CommonUtils.isValidEmail(emailInput.getText().toString())) {
            Log.e("aaa", "error  001");
            showToast(getString(AppResources.string.txt_start_account_error_email_addr));
            return;
        }
        // The request call returns a boolean; the spinner starts only when it returns true, and
        // the callback stops it whatever the result.
        if (LoginManager.requestEmailVerifyId(emailInput.getText().toString(), new LoginManager.VerifyIdCallback() {
            @Override
            public void onVerifyIdResult(int error, String verifyId) {
                nextButton.stopLoading();
                // On success the address and the returned verifyId go to the code screen, which
                // sends that id with the reset request; finishing here means Back does not return
                // to this screen.
                if (ErrorCodes.isSuccess(error)) {
                    // 进入下一步
                    ForgotPwdEnterCodeActivity.launch(ForceModifyPwdActivity.this, emailInput.getText().toString(),verifyId);
                    ForceModifyPwdActivity.this.finish();// 结束当前界面
                } else {
                    Log.e("aaa", "error  002");
                    showToast(ErrorCodes.getErrorMessage(error));
                }
            }
        })) {
            nextButton.startLoading();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.id.forget_next) {
            attemptSubmit();
        }
    }


    /**
     * Also makes the tips view visible on every call, and returns the enabled state it sets so the
     * Done handler can decide whether to submit.
     */
    public boolean updateNextButton() {
        tipsView.setVisibility(View.VISIBLE);
        if (isInputEmpty(emailInput.getEditText())) {
            nextButton.setEnabled(false);
            return false;
        } else {
            nextButton.setEnabled(true);
            return true;
        }
    }
}
