/*
 * Resets a password through an SMS code, reusing the register form but replacing both submission
 * and the code request. The country and phone prefix are prefilled and the protocol text hidden.
 * The code response supplies resetVerifyId, and the reset call sends it together with phone, code
 * and new password. Success and back press both just finish the activity.
 */
package com.cydedex.ui.login;

import android.os.Bundle;

import com.cydedex.AppResources;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.PermissionHelper;

public class PhoneResetPwdActivity extends PhoneRegisterActivity
{
    private String resetVerifyId = "";

    @Override
    protected void initViews()
    {
        super.initViews();
        // Shows the phone number as "+<country code> ", e.g. code 86 gives "+86 ".
        phoneInput.setPreString("+" + selectedCountry.mCode + " ");
        countryInput.setText(selectedCountry.mCountry);
        countryInput.getEditText().setTextColor(getResources().getColor(AppResources.color.text_color_black));
        hideView(protocolText);
        passwordInput.setHint(AppResources.string.txt_editpwd_hint_new_pwd);

        // Asks through PermissionHelper for the permissions passed as 8, with request code 0, only
        // when they are missing.
        if (!PermissionHelper.hasPermissions(this, 8))
        {
            PermissionHelper.requestMissingPermissions(this, 8, 0);
        }
    }

    @Override
    protected void onSubmit()
    {
        String strPass = passwordInput.getEditText().getText().toString();
        // A weak password stops submission with a toast before any loading or request starts.
        if(!CommonUtils.isStrongPassword(strPass))
        {
            AppUtils.showShortToastRes(AppResources.string.txt_account_error_psd);
            return;
        }
        submitButton.startLoading();
        // Sends resetVerifyId, the id from this class's own code request, not the inherited
        // verifyId.
        LoginManager.resetPassword(resetVerifyId, selectedCountry.mCode, phoneNum, verifyCode, password, new LoginManager.ResultCallback() {
            @Override
            public void onResult(int result) {
                submitButton.stopLoading();
                if(ErrorCodes.isSuccess(result)) {
                    AppUtils.showShortToastRes(AppResources.string.tip_start_reset_pwd_success);
                    closePage();
                } else {
                    showMessage(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes directly instead of using the inherited back behaviour.
        closePage();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setTitle(AppResources.string.title_start_forgetpwd);
    }

    private void closePage()
    {
        finish();
    }

    @Override
    protected void onVerifyCodeClick()
    {
        // super is not called, so neither the register request (purpose 1) nor the base click
        // handling runs; only this request with purpose 2 is sent.
        LoginManager.requestPhoneVerifyCode("" + selectedCountry.mCode, phoneNum, 2, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject data) {
                if(ErrorCodes.isSuccess(result)) {
                    startCountdown();
                    try {
                        // Here verify_id sits inside a nested "data" object. If it is absent,
                        // resetVerifyId stays as it was, while the countdown has already started.
                        JSONObject j = data.getJSONObject("data");
                        resetVerifyId = j.getString("verify_id");
                    } catch (Exception e) {

                    }
                }
            }
        });
    }
}
