/*
 * Logs a user in with phone number and password, reusing the phone form of the base activity but
 * hiding the verify-code, protocol and first password fields, so the password comes from the
 * confirm-password field. onSubmit also runs from the keyboard Done action. It calls the phone
 * login, and the callback picks one outcome: the two-factor screen, a forced password reset, the
 * main or introduce page, a retry, a forced-offline dialog, or an error message. retryCount limits
 * resubmissions when the server reports success but no login info is stored.
 */
package com.cydedex.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.ui.settings.AuthPhoneLoginActivity;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;

import app.prefs.DecodePrefs;

import app.util2.DialogUtils;
import app.util2.FileNameUtil;

public class PhoneLoginActivity extends PhoneLoginBaseActivity implements TextView.OnEditorActionListener
{
    /**
     * Counts the resubmissions left when login succeeds but getLoginInfo() is still null. Nothing
     * here resets it, and the check uses post-decrement: 2>0 and then 1>0 pass and 0>0 fails, so
     * the request runs at most three times over the activity's life.
     */
    private int retryCount = 2;

    @Override
    protected void initViews()
    {
        super.initViews();
        // Only the confirm-password field stays visible for the password, and confirmPassword is
        // the value that login sends.
        hideView(verifyCodeContainer);
        hideView(protocolText);
        hideView(passwordInput);
        emailLoginText.setVisibility(View.VISIBLE);
        // Done on the confirm field routes to onEditorAction, which validates the inputs and
        // submits.
        confirmPasswordInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordInput.setOnEditorActionListener(this);
        submitButton.setText(AppResources.string.title_start_login);
    }

    @Override
    protected void onSubmit()
    {
        submitButton.startLoading();
        // Writes the first 16 characters of the phone-number hash before the request, so the value
        // is stored even when login fails.
        DecodePrefs.getStore().putString("key_userid", FileNameUtil.hash(phoneNum).substring(0, 16));
        LoginManager.loginByPhoneVerify(selectedCountry.mCode, phoneNum, confirmPassword, "", "", new LoginManager.LoginCallback()
        {
            @Override
            public void onLoginResult(int result, JSONObject d)
            {
                // Result 401 hands the phone, password and server-issued verify_id and
                // security_email to AuthPhoneLoginActivity.
                if(result == 401)
                {
                    // 显示需要双层验证密码的界面
                    Intent intent = new Intent(PhoneLoginActivity.this, AuthPhoneLoginActivity.class);
                    // Both getString calls come before any putExtra, so if d is null or lacks
                    // either key, the exception is swallowed and the activity starts with no
                    // extras at all.
                    try
                    {
                        String mailbox = d.getString("security_email");
                        String verify_id = d.getString("verify_id");
                        intent.putExtra("phonecode", selectedCountry.mCode);
                        intent.putExtra("phonenumb", phoneNum);
                        intent.putExtra("password", confirmPassword);
                        intent.putExtra("verify_id", verify_id);
                        intent.putExtra("security_email", mailbox);
                    }
                    catch (Exception e)
                    {
                    }

                    submitButton.stopLoading();
                    startActivity(intent);
                }
                else if(100000006 == result)
                {
                    //需要强制输入密码
                    submitButton.stopLoading();
                    // The dialog's button opens PhoneResetPwdActivity with request code 1.
                    // onActivityResult only delegates to super, so nothing here acts on the
                    // result.
                    DialogUtils.showTwoFactorForceDialog(mContext, false, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(PhoneLoginActivity.this, PhoneResetPwdActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });
                }
                else if(ErrorCodes.isSuccess(result))
                {
                    // A success code alone does not mean the user is logged in: stored login info
                    // must also exist before leaving.
                    if(LoginManager.getLoginInfo() != null)
                    {
                        submitButton.stopLoading();
                        gotoMainOrIntroduce();
                    }
                    else
                    {
                        // A retry calls onSubmit again, which restarts loading, rewrites
                        // key_userid and sends a new request.
                        if(retryCount-- > 0)
                        {
                            onSubmit();
                        }
                        else
                        {
                            submitButton.stopLoading();
                            showToast(ErrorCodes.getErrorMessage(-1));
                        }
                    }
                }
                else if (ErrorCodes.isCode1003(result))
                {
                    submitButton.startLoading();
                    // The dialog's OK button resubmits with the same inputs after the logout done
                    // in showForceOfflineDialog.
                    showForceOfflineDialog();
                }
                else
                {
                    submitButton.stopLoading();
                    showMessage(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    private void showForceOfflineDialog()
    {
        // The logout comes first, so a resubmission from this dialog starts from a logged-out
        // state.
        LoginManager.logout(this);
        DialogUtils.showAlertDialogResDefault(this, AppResources.string.title_dlg_force_offline, AppResources.string.cancel, AppResources.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the positive button resubmits; any other button closes the activity.
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    onSubmit();
                }
                else
                {
                    finish();
                }
            }
        });
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode()
    {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    /**
     * Calls the base readInputs directly, not the override below, then applies the same rule:
     * submit is enabled only when both phone and password are non-empty.
     */
    protected boolean isInputValid()
    {
        super.readInputs();
        if(TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(confirmPassword))
        {
            submitButton.setEnabled(false);
            return false;
        }
        else
        {
            submitButton.setEnabled(true);
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Drops login work that is still pending before this screen starts its own login.
        LoginManager.clearPendingLogins();
        setTitle(AppResources.string.title_start_login);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        // Other IME actions return false and fall through to the default handling.
        if ( actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                // The keyboard is hidden before validation. If the inputs are invalid, the method
                // returns false without submitting.
                imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
            }
            if(isInputValid()) {
                onSubmit();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void readInputs() {
        super.readInputs();
        // Keeps the submit button in step with the fields each time they are read.
        if(TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(confirmPassword)) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }
}
