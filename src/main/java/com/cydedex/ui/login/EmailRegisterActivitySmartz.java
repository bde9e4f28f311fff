/*
 * Runs an alternate email sign-up screen. The shared text watcher and the checkbox listener
 * maintain two flags, passwordValid and agreed; updateSubmitState enables submit only when both
 * are true, and a last step disables it whenever the passwords differ. Submitting checks the pair
 * and the email locally, then calls LoginManager.tryRegister with the email and an encoded
 * password. On success the account goes into AccountHolder and VerifyCodeActivity replaces this
 * screen. A layout listener hides the policy row and the submit button while the visible window
 * shrinks, and the screen closes on back or on a bus event whose what is 321.
 */
package com.cydedex.ui.login;

import register.AccountHolder;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.R.id;
import com.cydedex.R.layout;
import com.cydedex.R.string;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.smartz.VerifyCodeActivity;

import account.LoginManager;

import app.http.ErrorCodes;

import app.io.StringUtils;

import app.navigation.EventMessage;

import app.util2.CommonUtils;
import util.RequestParams;

public class EmailRegisterActivitySmartz extends BaseActivity implements View.OnClickListener {

    protected EditText email;
    protected EditText password;
    protected EditText repassword;
    protected LoadingBtn submitButton;
    private TextView pwdWrong, repwdWrong;
    protected TextView privacyPolicy;
    private CheckBox agreeCheckBox;
    /**
     * Written only by the text watcher. Submit also needs agreed, and the watcher's last step
     * turns the button off on a mismatch even when this flag is true.
     */
    private boolean passwordValid;
    /**
     * True only when the box is checked and all three fields are non-blank, as computed by the
     * watcher or the checkbox listener.
     */
    private boolean agreed;
    /**
     * Depends only on the two flags and never reads the text, so callers must update the flags
     * before calling it.
     */
    private void updateSubmitState() {
        if(passwordValid && agreed) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // The first updateSubmitState uses the flags left by the previous edit. allFieldsFilled,
        // called while agreed is recomputed, also refreshes with the old passwordValid; the
        // password checks below then recompute passwordValid and refresh again.
        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
            agreed = agreeCheckBox.isChecked() && allFieldsFilled();
            String pwd = password.getText().toString();
            if (!TextUtils.isEmpty(pwd)) {
                if (CommonUtils.isStrongPassword(pwd)) {
                    // A strong password made only of separators is marked invalid, yet no error
                    // text is shown.
                    if (CommonUtils.isOnlySeparators(pwd)) {
                        passwordValid = false;
                        pwdWrong.setVisibility(View.GONE);
                        updateSubmitState();
                    } else if (CommonUtils.isPasswordWithSpecialChar(pwd)) {
                        // Special characters are accepted only when isEmptyAfterFilter holds;
                        // otherwise the invalid-symbol message shows and the flag drops.
                        if (CommonUtils.isEmptyAfterFilter(pwd)) {
                            passwordValid = true;
                            pwdWrong.setVisibility(View.GONE);
                        } else {
                            passwordValid = false;
                            pwdWrong.setVisibility(View.VISIBLE);
                            pwdWrong.setText(string.txt_pwd_invalid_symbol);
                            submitButton.setEnabled(false);
                            updateSubmitState();
                        }
                    } else {
                        passwordValid = false;
                        pwdWrong.setVisibility(View.VISIBLE);
                        pwdWrong.setText(string.txt_pwd_invalid_symbol);
                        submitButton.setEnabled(false);
                        updateSubmitState();
                    }
                } else {
                    // A non-empty password that fails isStrongPassword shows the requirement
                    // message instead of the symbol message.
                    passwordValid = false;
                    pwdWrong.setVisibility(View.VISIBLE);
                    pwdWrong.setText(string.txt_start_register_repwd_require);
                    submitButton.setEnabled(false);
                    updateSubmitState();
                }
            }
            String repwd = repassword.getText().toString();
            // When the confirmation matches a strong password, passwordValid is true unless the
            // symbol checks above rejected it. It is false when the confirmation is empty or the
            // password is not strong. On a mismatch it keeps whatever the checks above set.
            if (!TextUtils.isEmpty(repwd) && CommonUtils.isStrongPassword(pwd)) {
                if (repwd.equals(pwd)) {
                    repwdWrong.setVisibility(View.GONE);
                    // Only a password with no disallowed symbol becomes valid.
                    passwordValid = CommonUtils.isEmptyAfterFilter(pwd);
                    updateSubmitState();
                    // Run only for its refresh when all fields are non-blank; the result is
                    // unused, so agreed is not changed here.
                    allFieldsFilled();
                } else {
                    repwdWrong.setVisibility(View.VISIBLE);
                }
            } else {
                passwordValid = false;
                updateSubmitState();
            }
            String pwdValue = password.getText().toString();
            String repwdValue = repassword.getText().toString();
            if (null != pwdValue && null != repwdValue) {
                // Final guard that overrides the flags: any mismatch leaves submit disabled after
                // this edit.
                if (!StringUtils.contentEquals(pwdValue, repwdValue)) {
                    submitButton.setEnabled(false);
                }
            }
        }
    };

    /**
     * Writes login_type 1, the trimmed email and password, and the verify id into the shared
     * AccountHolder.account after ensureAccount. It then opens VerifyCodeActivity with no extras
     * and finishes this screen.
     */
    private void navigateToNext(String verify_id) {
        AccountHolder.ensureAccount();
        AccountHolder.account.login_type = 1;
        AccountHolder.account.email = email.getText().toString().trim();
        AccountHolder.account.password = password.getText().toString().trim();
        AccountHolder.account.verify_id = verify_id;

        startActivity(new Intent(this, VerifyCodeActivity.class));
        finish();

    }

    /**
     * The back view and the checkbox also send their clicks to onClick, where only the submit and
     * back ids cause an action.
     */
    private void initViews() {
        email = findViewById(id.register_edit_email);
        email.addTextChangedListener(textWatcher);
        agreeCheckBox = findViewById(id.mCheckBox);
        password = findViewById(id.register_edit_password);
        password.setTypeface(Typeface.SANS_SERIF);
        password.addTextChangedListener(textWatcher);
        repassword = findViewById(id.register_edit_repassword);
        repassword.setTypeface(Typeface.SANS_SERIF);
        repassword.addTextChangedListener(textWatcher);
        agreeCheckBox.addTextChangedListener(textWatcher);
        pwdWrong = findViewById(id.txt_pwd_wrong);
        repwdWrong = findViewById(id.txt_repwd_wrong);
        privacyPolicy = findViewById(id.tv_privacy_policy);
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        submitButton = findViewById(id.register_submit);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);
        agreeCheckBox.setOnClickListener(this);
        findViewById(id.mIv_back).setOnClickListener(this);
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // agreed becomes true only if the fields are filled while the box is checked. If the box
        // is checked first, the text watcher sets agreed once the fields are filled afterwards.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && allFieldsFilled()) {
                    agreed = true;
                    updateSubmitState();
                } else {
                    agreed = false;
                    updateSubmitState();
                }

                // Same mismatch guard as in the watcher, because checking the box can set agreed
                // while the two passwords differ.
                String pwdValue = password.getText().toString();
                String repwdValue = repassword.getText().toString();
                if (null != pwdValue && null != repwdValue) {
                    if (!StringUtils.contentEquals(pwdValue, repwdValue)) {
                        submitButton.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * True when the field holds anything besides whitespace; "  " counts as empty.
     */
    private boolean isNotEmpty(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }
    /**
     * Kept so the layout listener can measure the visible frame again on each pass.
     */
    View decorView;
    /**
     * Visible frame height captured once during setup; it is the baseline for measuring how far
     * the keyboard shrinks the window.
     */
    private int initialHeight;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(layout.login_activity_register_email_smartz);
        initViews();

        decorView = getWindow().getDecorView();

        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        initialHeight = rect.height();

        // Hide the policy row and submit button while the soft keyboard shrinks the window.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Any exception in the measurement or the view lookup is swallowed, and visibility
                // stays as it was.
                try {
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);
                    int currentHeight = rect.height();

                    // A drop of more than 240 pixels below the initial height counts as the
                    // keyboard being open. With 1800 initially, 1500 hides both views because it
                    // is below 1560, while 1600 shows them.
                    if (currentHeight < initialHeight - 240) {
                        findViewById(id.mRl_policy).setVisibility(View.GONE);
                        findViewById(id.register_submit).setVisibility(View.GONE);
                    } else {
                        findViewById(id.mRl_policy).setVisibility(View.VISIBLE);
                        findViewById(id.register_submit).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == id.register_submit) {
            sendVerifyCode();
        }else if (v.getId() == id.mIv_back) {
             finish();
        }
    }

    @Override
    protected void onEventComming(EventMessage message) {
        super.onEventComming(message);
        if (message.what == 321) {
            finish();
        }
    }

    public void sendVerifyCode() {
        if (!password.getText().toString().contentEquals(repassword.getText().toString())) {
            Toast.makeText(this, R.string.txt_more_modify_pwd_confirm_pwd_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        if (email.getText() != null) {
            String email1 = email.getText().toString().trim();
            if (TextUtils.isEmpty(email1)) {
                Toast.makeText(this, getResources().getString(string.txt_activity_regist_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!email1.contains("@") || email1.length() < 5) {
                Toast.makeText(this, getResources().getString(string.txt_activity_regist_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        submitButton.startLoading();
        Log.e("aaa","发送验证码   000a");
        LoginManager.tryRegister(email.getText().toString().trim(), RequestParams.encodePassword(repassword.getText().toString().trim()),(errorCode, content) -> {
            Log.e("aaa","预先注册  "+errorCode+"    "+content.toString());
            submitButton.stopLoading();
            if (ErrorCodes.isSuccess(errorCode)) {
                try {
                    // If reading verify_id throws, the generic failure toast shows; an empty value
                    // does nothing.
                    String verify = content.getString("verify_id");
                    if (!TextUtils.isEmpty(verify)) {
                        navigateToNext(verify);
                    }
                } catch (Exception E) {
                    showToast(getString(string.tip_failed));
                }
            } else {
                // The listed failure codes each show their own string resource. Any code not
                // listed shows no message, although loading has already stopped.
                if(errorCode == 100000024) {
                    showToast(getResources().getString(string.txt_activity_regist_email_not_exist));
                } else {
                    switch (errorCode) {
                        case 100000009:
                            showToast(getResources().getString(string.txt_activity_regist_email_invalid));
                            return;
                        case 100000010:
                            showToast(getResources().getString(string.txt_activity_regist_pwd_rule3));
                            return;
                        case 100000011:
                            showToast(getResources().getString(string.txt_activity_regist_email_register));
                            return;
                        case 100000034:
                            showToast(getResources().getString(string.txt_activity_regist_email_send_failed));
                            return;
                    }
                }
            }
        });
    }

    /**
     * Returns true only when all three fields are non-blank after trimming, refreshing the button
     * in that case; otherwise it returns false without touching the button.
     */
    public boolean allFieldsFilled() {
        if (isNotEmpty(email) && isNotEmpty(password) && isNotEmpty(repassword)) {
            updateSubmitState();
            return true;
        }
        return false;
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

}
