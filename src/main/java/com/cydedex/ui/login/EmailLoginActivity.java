/*
 * Signs a user in with an account string and password through LoginManager.loginByEmail and routes
 * to the next screen by result code. The submit button, enabled only while both fields hold
 * non-blank text, or the keyboard Done action calls login(). login() first loads the default host
 * table into UrlConfig. The callback sends 401 to a security-check screen with the credentials,
 * and 100000006 to a forced password reset. Success opens a guide, home or main screen by brand; a
 * code for which ErrorCodes.isCode1003 is true opens a forced-offline dialog. Any other code shows
 * the error as a toast.
 */
package com.cydedex.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.forgotpwd.ForceModifyPwdActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;
import com.cydedex.ui.settings.AuthLoginActivity;
import com.cydedex.ui.smartz.HomeActivity;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.UrlConfig;

import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;

import cydedex.storage.StorageConfig;

import app.util2.DialogUtils;
import app.util2.FileNameUtil;
import app.util2.JsonUtil;

public class EmailLoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private InputEditTextView emailInput;
    private InputEditTextView passwordInput;
    private TextView forgotPasswordView;
    private LoadingBtn submitButton;
    private TextView phoneLoginView;
    /**
     * Extra attempts allowed when the server reports success but no login info is stored. Starting
     * at 2, login runs at most three times per activity instance, since the count is never reset.
     */
    private int retryCount = 2;

    /**
     * Logs the session out before asking. The positive button retries login with the values still
     * in the fields; any other button closes the screen.
     */
    private void showForceOfflineDialog() {
        LoginManager.logout(this);
        DialogUtils.showAlertDialogResDefault(this, R.string.title_dlg_force_offline, R.string.txt_logout, R.string.txt_login_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    login();
                } else {
                    finish();
                }
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };

    private boolean hasText(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        LoginManager.clearPendingLogins();
        setContentView(R.layout.login_activity_email);
        setTitle(R.string.title_start_login);

        emailInput = findViewById(R.id.login_edit_email);
        passwordInput = findViewById(R.id.login_edit_password);
        // Pre-fills the account field with the account LoginManager saved.
        emailInput.setText(LoginManager.getSavedAccount());
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        forgotPasswordView = findViewById(R.id.login_text_forgetpwd);
        submitButton = findViewById(R.id.login_btn_submit);
        phoneLoginView = findViewById(R.id.login_with_phone);

        passwordInput.setOnEditorActionListener(this);
        forgotPasswordView.setOnClickListener(this);
        emailInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);
        phoneLoginView.setOnClickListener(this);
        // Focuses the account field and keeps the soft keyboard visible, so typing can start at
        // once.
        View focusView = emailInput.getEditText();
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The phone-login entry is hidden for these five brand checks and shown for every other
        // brand.
        if (BrandConfig.isImportBrand() || BrandConfig.isNativeBrand() || BrandConfig.isPartnerBrand()
                || BrandConfig.isResellerBrand() || BrandConfig.isOemBrand()) {
            phoneLoginView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_text_forgetpwd) {
            Intent it = new Intent(this, ForgotPwdEnterEmailActivity.class);
            // Passes the trimmed email as "currentEmail" only when it is non-blank, so the next
            // screen gets no extra for an empty field.
            if (!TextUtils.isEmpty(emailInput.getText().toString().trim())) {
                it.putExtra ("currentEmail", emailInput.getText().toString().trim());
            }
            startActivity(it);
        } else if (v.getId() == R.id.login_btn_submit) {
            String account = emailInput.getText().toString();
            // Stores the first 16 characters of the md5 of the untrimmed account under key_userid.
            // This happens only on a button tap; the Done action logs in without it.
            DecodePrefs.getStore().putString("key_userid", FileNameUtil.md5(account).substring(0,16));
            login();
        } else if (v.getId() == R.id.login_with_phone) {
            readyGoThenKill(PhoneLoginActivity.class);
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        // On Done, hides the keyboard and logs in only if both fields are filled. It returns true
        // to consume the action in that case; otherwise it returns false to let default handling
        // run.
        if (i == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
            if (updateSubmitState()) {
                login();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether both fields hold non-blank text and enables or disables the button to match.
     * The Done action reuses this result as its guard.
     */
    public boolean updateSubmitState() {
        if (hasText(emailInput.getEditText()) && hasText(passwordInput.getEditText())) {
            submitButton.setEnabled(true);
            return true;
        } else {
            submitButton.setEnabled(false);
            return false;
        }
    }

    /**
     * Logs in with the entered account and password.
     * On success the next screen is opened; on failure a dialog or an error Toast is shown.
     */
    protected void login() {
        // Both values are read untrimmed and kept final, because the callback and the dialog
        // listener below use them later.
        final String account = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();
        submitButton.startLoading();

        // The host table from the raw resource is loaded into UrlConfig before each attempt,
        // retries included, so the request uses the bundled hosts.
        JSONObject objHosts = JsonUtil.readJsonResource(this, R.raw.default_host);
        Log.e("bbb", "initHostMaps 0");
        UrlConfig.loadHosts(objHosts);

        LoginManager.loginByEmail(account, password, "", "", new LoginManager.LoginCallback() {
            @Override
            public void onLoginResult(int errCode, JSONObject loginInfo) {
                Log.e("aaa", "登陆结果1   "+errCode + "   "+loginInfo);
                    // The account, password and ids are put only after both getString calls
                    // succeed. If either key is missing, the screen opens with none of these four
                    // extras.
                    if (errCode == 401) {
                       // show security view
                        final Intent it = new Intent(EmailLoginActivity.this, AuthLoginActivity.class);
                        try {
                            String email = loginInfo.getString("security_email");
                            String verifyId = loginInfo.getString("verify_id");
                            it.putExtra("account", account);
                            it.putExtra("password", password);
                            it.putExtra("verify_id", verifyId);
                            it.putExtra("security_email", email);

                        } catch (Exception e) {

                        }

                        submitButton.stopLoading();
                        startActivity(it);
                    } else if (errCode == 100000006) {
                        submitButton.stopLoading();
                        // The dialog's button opens ForceModifyPwdActivity when the account
                        // contains "@". Otherwise it opens PhoneResetPwdActivity for a result,
                        // with request code 1.
                        DialogUtils.showTwoFactorForceDialog(mContext, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Forget Password form
                                if (account.contains("@")){
                                    Intent forgotIntent = new Intent(EmailLoginActivity.this, ForceModifyPwdActivity.class);
                                    startActivity(forgotIntent);
                                }else {

                                    Intent forgotIntent = new Intent(EmailLoginActivity.this, PhoneResetPwdActivity.class);
                                    startActivityForResult(forgotIntent, 1);
                                }
                            }
                        });
                    } else {
                        if (ErrorCodes.isSuccess(errCode)) {
                            // A success code alone is not enough: login info must also be stored,
                            // or the retry path below runs.
                            if (LoginManager.getLoginInfo() != null){
                                // Clears the cached profile and records the account for this user
                                // before the next screen opens.
                                UserPrefs.putUserString("key_user_profile", "");
                                UserPrefs.putUserString("key_user_account", account);

                                boolean bShowGuide = BrandConfig.shouldShowAppGuide();
                                // For the Smartz brand, this resets StorageConfig.cancelled and
                                // sets the per-username first flag to false. It then opens the
                                // guide or HomeActivity and requests cloud status with no
                                // callback.
                                if (BrandConfig.isSmartzBrand()) {
                                    StorageConfig.cancelled = false;
                                    UserInfo userInfo = LoginManager.getLoginInfo().user;
                                    if (userInfo != null && !TextUtils.isEmpty(userInfo.username)) {
                                        String username = userInfo.username;
                                        UserPrefs.userPrefs().putUserBoolean("key_user_frist" + username, false);
                                    }
                                    if (bShowGuide) {
                                        startActivity(new Intent(EmailLoginActivity.this, IntroduceActivity.class));
                                    } else {
                                        startActivity(new Intent(EmailLoginActivity.this, HomeActivity.class));
                                    }

                                    LoginManager.requestCloudStatus(null);
                                } else {
                                    // For other brands the guide is shown only when the brand
                                    // wants it and is not the import brand; otherwise MainActivity
                                    // opens.
                                    if (bShowGuide && !BrandConfig.isImportBrand()) {
                                        startActivity(new Intent(EmailLoginActivity.this, IntroduceActivity.class));
                                    } else {
                                        startActivity(new Intent(EmailLoginActivity.this, MainActivity.class));
                                    }
                                }

                                // Finishes after every success path, so back does not return to
                                // the login form.
                                finish();
                            } else {
                                // Post-decrement means retryCount 2 retries (now 1), 1 retries
                                // (now 0), and 0 gives up (now -1). That is two retries before the
                                // generic error for code -1 is shown.
                                if (0 < retryCount--) {
                                    login();
                                } else {
                                    submitButton.stopLoading();
                                    showToast(ErrorCodes.getErrorMessage(-1));
                                }
                            }
                        } else if (ErrorCodes.isCode1003(errCode)) {
                            // Loading stops before the dialog, which logs out and offers to log in
                            // again.
                            submitButton.stopLoading();
                            showForceOfflineDialog();
                        } else {
                            submitButton.stopLoading();
                            showToast(ErrorCodes.getErrorMessage(errCode));
                        }
                    }
            }
        });
    }
}
