/*
 * First step of the password reset: takes an email address, prefilled from the "currentEmail"
 * extra, requests a verification id for it, and on success opens ForgotPwdEnterCodeActivity with
 * the address and id and closes itself. Typing and the Done key both run updateNextButton, which
 * enables the next button only for non-blank input. The button click and the Done key both reach
 * attemptSubmit, which checks the address before requesting the id. The spinner runs from an
 * accepted request until its callback.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.os.Bundle;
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

import account.LoginManager;

import app.http.ErrorCodes;

import app.util2.CommonUtils;

public class ForgotPwdEnterEmailActivity extends BaseActivity2 implements View.OnClickListener {
    private TextView tipsView;
    private InputEditTextView emailInput;
    private LoadingBtn nextButton;

    /**
     * Trims before checking, so input of only spaces counts as empty.
     */
    private boolean isInputEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private void bindViews() {
        tipsView = findViewById(AppResources.id.tv_forget_tips);
        emailInput = findViewById(AppResources.id.itv_forget_username);
        // textWatcher is set by a field initializer, so it is non-null when bindViews runs.
        emailInput.addTextChangedListener(textWatcher);
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is handled; false for any other action leaves it to the default editor
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // Submits only when the button would be enabled, so Done on blank input only
                    // hides the keyboard.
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
        // Starting state: disabled while the field is empty.
        updateNextButton();
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.login_fragment_forgetpwd_enter_email);
        setTitle(AppResources.string.title_start_forgetpwd);
        // bindViews has to come before the prefill, since setting the text fires textWatcher,
        // whose updateNextButton uses nextButton and tipsView.
        bindViews();
        // the address typed on the login screen, which it hands on as "currentEmail"
        emailInput.setText(getStringFromExtra("currentEmail"));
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
     * Blank input and a malformed address each stop here with their own toast before any request
     * is made.
     */
    protected void attemptSubmit() {
        if (isInputEmpty(emailInput.getEditText())) {
            showToast(getString(AppResources.string.txt_start_register_email_not_null));
            return;
        }
        if (!CommonUtils.isValidEmail(emailInput.getText().toString())) {
            showToast(getString(AppResources.string.txt_start_account_error_email_addr));
            return;
        }
        // The spinner starts only if the request call returns true; the callback stops it on
        // success and on failure.
        if (LoginManager.requestEmailVerifyId(emailInput.getText().toString(), new LoginManager.VerifyIdCallback() {
            @Override
            public void onVerifyIdResult(int error, String verifyId) {
                nextButton.stopLoading();
                // On success the code screen receives the address and verifyId and later sends
                // that id with the reset; finishing keeps Back from returning here.
                if (ErrorCodes.isSuccess(error)) {
                    // 进入下一步
                    ForgotPwdEnterCodeActivity.launch(ForgotPwdEnterEmailActivity.this, emailInput.getText().toString(),verifyId);
                    ForgotPwdEnterEmailActivity.this.finish();// 结束当前界面
                } else {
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
     * Shows the tips view on each call and returns the enabled state it sets, which the Done
     * handler uses to decide whether to submit.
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
