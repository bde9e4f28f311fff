/*
 * Registers an account by phone number. The form hides the confirm-password and forgot-password
 * views, so the user enters phone, password and SMS code. A boolean resource selects one of two
 * flows. The new flow checks the phone's status and, for status 0, forwards the collected data to
 * RegisterBaseInfoFragment inside StandardActivity. The old flow registers directly and goes to
 * the main or introduce page. verifyId is filled by a successful code request and carried into the
 * new flow. Event 321 on the bus finishes the activity.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cydedex.AppResources;
import com.cydedex.data.AccountData;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.register.RegisterBaseInfoFragment;

import org.json.JSONObject;

import account.LoginManager;

import app.navigation.EventMessage;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.prefs.DecodePrefs;

import app.util2.AppUtils;

public class PhoneRegisterActivity extends PhoneLoginBaseActivity {

    /**
     * Starts as "" and stays "" until a code request succeeds with a verify_id in its response. It
     * is package-private, so subclasses in this package can read it.
     */
    String verifyId = "";

    @Override
    protected void initViews() {
        super.initViews();
        hideView(confirmPasswordInput);
        hideView(forgotPasswordText);
    }

    @Override
    protected void onSubmit() {
        // The resource flag is read on every submit and decides which of the two flows runs.
        if (AppUtils.getBooleanResource(AppResources.bool.is_use_new_register_page)) {
            submitButton.startLoading();
            LoginManager.checkPhoneStatus(selectedCountry.mCode, phoneNum, new LoginManager.StatusCallback() {
                @Override
                public void onStatusResult(int result, int status) {
                    // Loading is stopped before branching, so every status and error path leaves
                    // the button usable.
                    PhoneRegisterActivity.this.submitButton.stopLoading();
                    if(ErrorCodes.isSuccess(result)) {
                        // Status 0 continues to the info page, 1 shows the "account has been used"
                        // toast, and any other value shows a generic failure toast.
                        if(status == 0) {
                            // 保存所选国家/地区
                            DecodePrefs.putValue("key_country_id", selectedCountry.mRegion);
                            // The country region is saved only when the flow continues, not on any
                            // failure.
                            openRegisterInfoPage();
                        } else if (1 == status) {
                            showToast(getString(AppResources.string.txt_start_register_the_account_has_been_used));
                        } else {
                            showToast(getString(AppResources.string.tip_operation_failed));
                        }

                    } else {
                        showToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        } else {
            // 老流程
            submitButton.startLoading();
            // The old flow sends password and verify code together and treats a success result as
            // both registered and logged in.
            LoginManager.registerByPhone(selectedCountry.mCode, phoneNum, password, verifyCode, true,
                    new LoginManager.LoginCallback() {
                        @Override
                        public void onLoginResult(int result, JSONObject d) {
                            submitButton.stopLoading();
                            if (ErrorCodes.isSuccess(result)) {
                                // 保存所选国家/地区
                                DecodePrefs.putValue("key_country_id", selectedCountry.mRegion);
                                AppUtils.showShortToastRes(AppResources.string.tip_start_account_register_success);
                                gotoMainOrIntroduce();
                            } else {
                                showMessage(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    });
        }
    }

    /**
     * Bundles the form data into AccountData with login_type 2 for the next page. This activity is
     * not finished here; the 321 event handler closes it later.
     */
    private void openRegisterInfoPage() {
        AccountData accountData = new AccountData();
        accountData.login_type = 2;
        accountData.phone_region = selectedCountry.mCode;
        accountData.phone_number = phoneNum;
        accountData.password = password;
        accountData.verify_id = verifyId;
        accountData.verify_code = verifyCode;
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("register_account_data", accountData);
        intent.putExtra("extra_fragment", RegisterBaseInfoFragment.class);
        startActivity(intent);
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    @Override
    protected boolean isBindEventBusHere() {
        // Returning true subscribes this activity to the event bus, which is what delivers events
        // to onEventComming.
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(AppResources.string.title_start_register);
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        switch (event.what) {
            case 321: {
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void readInputs() {
        super.readInputs();
        if(TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(password)) {
            // The code button needs phone and password and no running countdown. Submit also needs
            // a non-empty verify code.
            getCodeButton.setEnabled(false);
            submitButton.setEnabled(false);
        } else {
            getCodeButton.setEnabled(!isTimerRunning());
            if(!TextUtils.isEmpty(verifyCode))
                submitButton.setEnabled(true);
            else
                submitButton.setEnabled(false);
        }
    }

    @Override
    protected void onVerifyCodeClick() {
        super.onVerifyCodeClick();
        // Requests an SMS code with purpose 1 and reads verify_id from the top level of the
        // response.
        LoginManager.requestPhoneVerifyCode("" + selectedCountry.mCode, phoneNum, 1, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject data) {
                if(ErrorCodes.isSuccess(result)) {
                    try {
                        // If verify_id is missing, verifyId keeps its previous value and the
                        // countdown still starts.
                        verifyId = data.getString("verify_id");
                    } catch (Exception e) {

                    }
                    startCountdown();
                }
            }
        });
    }

}
