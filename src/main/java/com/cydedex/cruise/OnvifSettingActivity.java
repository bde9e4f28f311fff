/*
 * Lets the user set a new ONVIF password for the device whose id arrives in the intent. Tapping
 * submit first checks that the password field holds at least six characters, then compares it with
 * the confirmation field. A short entry shows the tip text, a mismatch shows a dialog, and a match
 * sends the password to the server through changePassword, which reports the outcome as a toast.
 * Editing either field hides the tip again.
 */
package com.cydedex.cruise;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import account.LoginManager;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.AppUtils;

import org.json.JSONObject;

public class OnvifSettingActivity extends BaseActivity {

    private LoadingBtn submitButton;
    private InputEditTextView passwordInput;
    private InputEditTextView confirmInput;
    private TextView tipText;
    private String deviceId;

    /**
     * The result is shown only as a toast: on success the screen stays open and the fields keep
     * their text.
     */
    public void changePassword(final String password) {
        DeviceApi.setOnvifPassword(deviceId, password, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject backData) {
                Log.e("aaa", "修改密码    " + backData.toString());
                if (ErrorCodes.isSuccess(code)) {
                    AppUtils.showShortToastRes(AppResources.string.tip_success);
                } else {
                    AppUtils.showShortToastRes(AppResources.string.tip_failed);
                }
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        LoginManager.clearPendingLogins();
        setContentView(AppResources.layout.courise_onvif_setting_activity);
        setTitle("Password");
        deviceId = getIntent().getStringExtra("extra_device_id");

        submitButton = findViewById(AppResources.id.mSubmit);
        tipText = findViewById(AppResources.id.mTv_tip);
        passwordInput = findViewById(AppResources.id.mEditText0);
        confirmInput = findViewById(AppResources.id.mEditText1);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getContent();
                String confirmPassword = confirmInput.getContent();
                // Length counts characters, so "abc12" (5) shows the tip and sends nothing, while
                // "abc123" moves on to the match check; the confirmation field is only looked at
                // after this test passes.
                if (TextUtils.isEmpty(password) || password.length() < 6) {
                    Log.e("aaa", "至少六位  ");
                    tipText.setVisibility(View.VISIBLE);
                } else {
                    if (!password.equals(confirmPassword)) {
                        showMismatchDialog();
                    } else {
                        // Reached only when both fields are equal and the password is at least six
                        // characters long.
                        changePassword(password);
                        Log.e("aaa", "ok  ");
                    }
                }
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Hides the length tip as soon as the text changes; it reappears only on the next
                // submit that fails the length check.
                tipText.setVisibility(View.GONE);
            }
        });
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same handling for the confirmation field, so editing either field clears the
                // tip.
                tipText.setVisibility(View.GONE);
            }
        });
    }

    public void showMismatchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Two passwords do not match,\nplease re-enter.");
        builder.setCancelable(true);
        View view = LayoutInflater.from(this).inflate(AppResources.layout.dialog_force_upgrade, null);
        // The inflated layout is hidden, so the dialog shows only its message and the OK button.
        view.setVisibility(View.GONE);
        builder.setView(view);
        // This later call overrides the earlier setCancelable(true), so the dialog closes only
        // through OK; the null listener on that button simply dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton(AppResources.string.ok, null);
        builder.create().show();
    }
}
