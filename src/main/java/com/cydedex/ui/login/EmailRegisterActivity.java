/*
 * Drives an email sign-up screen. A shared text watcher and the checkbox listener re-check the
 * password fields on every change, and keep the submit button enabled only when both passwords
 * match and are non-empty, the box is checked and no password error is showing. Submitting asks
 * LoginManager for an email verification id, then opens StandardActivity hosting
 * RegisterVerifyFragment with an AccountData that carries the email, the password and that id.
 * initViewsAndEvents must run first, because every listener reads the views that initViews looks
 * up, and the screen closes itself on a bus event whose what is 321.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.R.id;
import com.cydedex.R.layout;
import com.cydedex.R.string;
import com.cydedex.data.AccountData;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.register.RegisterVerifyFragment;

import account.LoginManager;

import app.http.ErrorCodes;

import app.io.StringUtils;

import app.navigation.EventMessage;

import app.util2.CommonUtils;

public class EmailRegisterActivity extends BaseActivity2 implements View.OnClickListener {

    protected InputEditTextView email;
    protected InputEditTextView password;
    protected InputEditTextView repassword;
    protected LoadingBtn submitButton;
    private TextView pwdWrong, repwdWrong;
    protected TextView privacyPolicy;
    private CheckBox agreeCheckBox;
    /**
     * HTML placed in the policy TextView only when BrandConfig.showAgreementLinks() is true;
     * Html.fromHtml turns its anchor tags into spans, and LinkMovementMethod makes them clickable.
     */
    String agreementText = "By continuing, I agree to EXAMPLECAM's<br>" +
            "<u><a href=\"http://www.examplecam.example/index.php?c=wap&id=67\">Terms of Service</a></u> " +
            "and <u><a href=\"http://www.examplecam.example/index.php?c=wap&id=66\">Privacy Notice</a></u>.";
    /**
     * Recomputes the button from the current text rather than from stored flags. For example,
     * "abc1" and "abc1" with the box checked enable it only if pwdWrong is GONE, while "abc1" and
     * "abc" always disable it. The check on pwd + repwd rejects only the case where both fields
     * are empty, since two equal strings with one of them empty must both be empty.
     */
    private void updateSubmitState() {
        String pwd = password.getEditText().getText().toString();
        String repwd  = repassword.getEditText().getText().toString();
        if (StringUtils.contentEquals(pwd, repwd) && !StringUtils.isEmpty(pwd + repwd)
                && agreeCheckBox.isChecked()) {
            // Depends on pwdWrong already showing the verdict for the current password, so the
            // watcher calls this again after it changes that visibility.
            submitButton.setEnabled(pwdWrong.getVisibility() == View.GONE);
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

        // Runs after an edit in the email, password or confirmation field. The first
        // updateSubmitState still sees the error visibility left by the previous edit; the calls
        // inside the branches refresh the button once pwdWrong matches the new text.
        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
            String pwd = password.getEditText().getText().toString();
            // An empty password skips these checks and leaves pwdWrong as it was; the button still
            // ends disabled, because updateSubmitState needs a non-empty matching pair.
            if (!TextUtils.isEmpty(pwd)) {
                if (CommonUtils.isStrongPassword(pwd)) {
                    // Order of checks: a strong password passes without an error when
                    // isOnlySeparators holds, or when it has special characters and
                    // isEmptyAfterFilter accepts them; otherwise the invalid-symbol message shows.
                    // A password that fails isStrongPassword shows the requirement message
                    // instead.
                    if (CommonUtils.isOnlySeparators(pwd)) {
                        pwdWrong.setVisibility(View.GONE);
                        updateSubmitState();
                    } else if (CommonUtils.isPasswordWithSpecialChar(pwd)) {
                        if (CommonUtils.isEmptyAfterFilter(pwd)) {
                            // Hides the error without refreshing the button here; the confirmation
                            // block below refreshes it through allFieldsFilled or its else branch.
                            pwdWrong.setVisibility(View.GONE);
                        } else {
                            pwdWrong.setVisibility(View.VISIBLE);
                            pwdWrong.setText(string.txt_pwd_invalid_symbol);
                            updateSubmitState();
                        }
                    } else {
                        pwdWrong.setVisibility(View.VISIBLE);
                        pwdWrong.setText(string.txt_pwd_invalid_symbol);
                        updateSubmitState();
                    }
                } else {
                    pwdWrong.setVisibility(View.VISIBLE);
                    pwdWrong.setText(string.txt_start_register_repwd_require);
                    updateSubmitState();
                }
            }
            String repwd = repassword.getEditText().getText().toString();
            // The confirmation is judged only against a strong password; otherwise repwdWrong
            // keeps its last visibility and only the button is refreshed.
            if (!TextUtils.isEmpty(repwd) && CommonUtils.isStrongPassword(pwd)) {
                if (repwd.equals(pwd)) {
                    repwdWrong.setVisibility(View.GONE);
                    // Called for its side effect: when all three fields are non-blank it refreshes
                    // the button. The returned value is ignored.
                    allFieldsFilled();
                } else {
                    repwdWrong.setVisibility(View.VISIBLE);
                }
            } else {
                updateSubmitState();
            }

            String pwdValue = password.getEditText().getText().toString();
            String repwdValue = repassword.getEditText().getText().toString();
            // Final guard: whatever the branches above set, any difference between the two
            // passwords leaves the button disabled.
            if (null != pwdValue && null != repwdValue) {
                if (!StringUtils.contentEquals(pwdValue, repwdValue)) {
                    submitButton.setEnabled(false);
                }
            }
        }
    };

    /**
     * Builds the AccountData for the verification step, with login_type 1, the trimmed email and
     * password, and the verify id, which also goes in as its own extra. StandardActivity receives
     * the fragment class through extra_fragment. This screen stays open and closes on the bus
     * event handled in onEventComming.
     */
    private void navigateToVerify(String verify_id) {
        AccountData accountData = new AccountData();
        accountData.login_type = 1;
        accountData.email = email.getText().toString().trim();
        accountData.password = password.getText().toString().trim();
        accountData.verify_id = verify_id;
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("register_account_data", accountData);
        intent.putExtra("register_verify_id", verify_id);
        intent.putExtra("extra_fragment", RegisterVerifyFragment.class);
        startActivity(intent);
    }

    /**
     * Looks up the views and attaches the shared watcher to the three text fields. Submit starts
     * disabled until a listener enables it. Checkbox clicks also reach onClick, which ignores
     * them; the checked-change listener handles the box state.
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
        // With agreement links on, the HTML text replaces the layout's policy text; otherwise the
        // layout text stays and only link handling is set.
        if (BrandConfig.showAgreementLinks()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    privacyPolicy.setText(Html.fromHtml(agreementText));
                    privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
        } else {
            privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Both branches run the same refresh. allFieldsFilled is evaluated only when the box is
        // checked, and it refreshes the button itself if all fields are non-blank.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && allFieldsFilled()) {
                    updateSubmitState();
                } else {
                    updateSubmitState();
                }
                String pwdValue = password.getEditText().getText().toString();
                String repwdValue = repassword.getEditText().getText().toString();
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
     * Rechecks the match before any request, showing a toast and returning on a mismatch. The
     * button shows loading until the callback arrives. Only the email is sent here, and the
     * password travels on inside AccountData. A success with an empty verify id does nothing, and
     * a failure shows the message ErrorCodes gives for the code.
     */
    public void submitRegister() {
        if (!password.getText().toString().contentEquals(repassword.getText().toString())) {
            Toast.makeText(this, R.string.txt_more_modify_pwd_confirm_pwd_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        submitButton.startLoading();
        LoginManager.requestEmailVerify(email.getEditText().getText().toString().trim(), new LoginManager.VerifyCallback() {
            @Override
            public void onVerifyResult(int errorCode, String verifyId) {
                submitButton.stopLoading();
                if (ErrorCodes.isSuccess(errorCode)) {
                    //noinspection ConstantConditions
                    if (!TextUtils.isEmpty(verifyId)) {
                        navigateToVerify(verifyId);
                    }
                } else {
                    showToast(ErrorCodes.getErrorMessage(errorCode));
                }
            }

        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(layout.login_activity_register_email);
        setTitle(string.title_start_register);
        initViews();

    }

    /**
     * Returns true only when the email, password and confirmation are all non-blank after
     * trimming, and refreshes the button in that case; if any field is blank it returns false and
     * leaves the button as it is.
     */
    public boolean allFieldsFilled() {
        if (isNotEmpty(email.getEditText()) && isNotEmpty(password.getEditText()) && isNotEmpty(repassword.getEditText())) {
            updateSubmitState();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == id.register_submit) {
            submitRegister();
        }
    }

    @Override
    protected void onEventComming(EventMessage message) {
        super.onEventComming(message);
        // Any other event is only passed on to the base class.
        if (message.what == 321) {
            finish();
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

}
