/*
 * Waits for the user to confirm a newly registered email and then moves the shared account on to
 * AccountActivationActivity. There are two routes. Filling every box in the code view activates
 * the account with verify_id and the code, then logs in through VerifyLoginCallback. Meanwhile,
 * while the screen is started, a timer tries a login with the stored email and password every
 * second and, on success, opens the activation screen with type 0. A 60-second countdown on the
 * resend label controls the submit button, which repeats the registration request to get a new
 * verify_id.
 */
package com.cydedex.ui.smartz;

import register.AccountHolder;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AccountData;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.smartz.vertify.CodeView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.util2.JsonUtil;
import util.RequestParams;
import app.util2.ToastUtils;

public class VerifyCodeActivity extends BaseActivity implements View.OnClickListener {

    private LoadingBtn submitButton;
    private InputEditTextView codeInput;
    private TextView emailView;
    private TextView resendView;
    /**
     * Counts down 60 seconds in 1-second ticks. It is set to null once cancelled, which is also
     * how pollLogin tells that it has already navigated.
     */
    private CountDownTimer countDownTimer;

    private CodeView codeView;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_a);
        resendView = findViewById(R.id.bt_resend);
        codeInput = findViewById(R.id.it_verify_code);
        codeInput.setTypeface(Typeface.SANS_SERIF);
        codeInput.addTextChangedListener(codeTextWatcher);
        submitButton = findViewById(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        findViewById(R.id.mIv_back).setOnClickListener(this);
        emailView = findViewById(R.id.mTvEmail);
        // A null email leaves the label with its layout text.
        if (AccountHolder.account.email != null) {
            emailView.setText(AccountHolder.account.email);
        }
        codeView=findViewById(R.id.mCodeView);
        // The full code from the code view goes straight to activation; the watcher on codeInput
        // only affects the submit button.
        codeView.setOnAllFilledListener(code -> {
            submitVerifyCode(AccountHolder.account.verify_id, code);
        });
        // Shows the remaining whole seconds on the resend label at each tick, then 0s at the end,
        // when submit becomes enabled again.
        countDownTimer=new CountDownTimer(1000*60L, 1000){

            @Override
            public void onTick(long millisUntilFinished) {
                resendView.setText(millisUntilFinished/1000+"s");
            }

            @Override
            public void onFinish() {
                resendView.setText("0s");
                submitButton.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    private void sendVerifyCode() {
        Log.e("aaa","发送验证码   003");
        AccountData data = AccountHolder.account;
        // The password goes through RequestParams.encodePassword here, while the login calls pass
        // data.password as stored.
        LoginManager.tryRegister(data.email, RequestParams.encodePassword(data.password), (code, response) -> {
            Log.e("aaa","预先注册  "+response.toString());
            if (ErrorCodes.isSuccess(code)) {

                try {
                    // A new verify_id replaces the stored one only when it is present and
                    // non-empty. A missing key makes getString throw, which shows the failure
                    // toast.
                    String verify_id = response.getString("verify_id");
                    if (!TextUtils.isEmpty(verify_id)) {
                        AccountHolder.account.verify_id = verify_id;
                    }
                } catch (Exception e) {
                    showToast(getResources().getString(R.string.tip_failed));
                }
            }else{
                showToast(ErrorCodes.getErrorMessage(code));
            }
        });
    }

    Timer resendTimer;
    TimerTask resendTask;

    @Override
    protected void onStart() {
        super.onStart();
        // A new Timer and task are created on each start when the old ones were cleared, because a
        // cancelled Timer or TimerTask cannot be scheduled again. The task runs pollLogin after 1
        // second and then every second, and onStop cancels and clears both.
        if (resendTimer == null) {
            resendTimer = new Timer();
        }
        if (resendTask == null) {
            resendTask = new TimerTask() {
                @Override
                public void run() {
                    pollLogin();
                }
            };
        }
        resendTimer.schedule(resendTask, 1000, 1000);
    }

    private void pollLogin() {
        // pollLogin is called on the Timer thread. It reloads the host config from the bundled
        // default_host resource before each login attempt.
        UrlConfig.loadHosts(JsonUtil.readRawResource(this, R.raw.default_host));
        AccountData data = AccountHolder.account;
        LoginManager.loginByEmail(data.email, data.password, "", "", new	LoginManager.LoginCallback() {
            @Override
            public void onLoginResult(int error, JSONObject response) {
                Log.e("aaa","登陆结果   "+response.toString());
                // A login counts as successful only when the error code is a success and
                // LoginManager also holds login info.
                if (ErrorCodes.isSuccess(error) && LoginManager.getLoginInfo() != null) {
                    if (resendTimer != null) {
                        resendTimer.cancel();
                        resendTimer = null;
                    }
                    if (resendTask != null) {
                        resendTask.cancel();
                        resendTask = null;
                    }
                    // Navigation happens only while countDownTimer is still set. Clearing it here
                    // means a later successful poll callback does not open the activation screen
                    // again.
                    if (countDownTimer!=null){
                        countDownTimer.cancel();
                        countDownTimer=null;
                        // Type 0 tells AccountActivationActivity to activate with the stored
                        // verify_id and verify_code.
                        AccountHolder.account.type = 0;
                        startActivity(new Intent(VerifyCodeActivity.this, AccountActivationActivity.class));
                    }

                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
        if (resendTask != null) {
            resendTask.cancel();
            resendTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        if (clickId == R.id.verify_submit) {
            // Submit disables itself and restarts the countdown. It is enabled again when the
            // countdown ends or when text is typed into codeInput.
            submitButton.setEnabled(false);
            sendVerifyCode();
            if (countDownTimer!=null){
                countDownTimer.start();
            }
        }else if (clickId==R.id.mIv_back){
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is cancelled here rather than in onStop, so it keeps running while the
        // screen is stopped.
        if (countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer=null;
        }
    }

    private TextWatcher codeTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            String code = codeInput.getEditText().getText().toString().trim();
            // This only ever enables the button; clearing the text does not disable it again.
            if (!TextUtils.isEmpty(code)) {
                submitButton.setEnabled(true);
            }
        }
    };

    private void submitVerifyCode(String verify_id, String code) {
        // Both values must be non-empty. verify_id comes from AccountHolder.account and may have
        // been replaced by a resend.
        if (TextUtils.isEmpty(verify_id) || TextUtils.isEmpty(code)) {
            ToastUtils.showToast("param cannot be empty");
            return;
        }
        LoginManager.activateAccount(verify_id, code, (resultCode, response) -> {
            Log.e("aaa","onHttpResult  "+response.toString());
            if (ErrorCodes.isSuccess(resultCode)) {
                // After activation, the hosts are reloaded and a login is made with the stored
                // credentials. VerifyLoginCallback records the code and verify_id only if that
                // login succeeds.
                UrlConfig.loadHosts(JsonUtil.readRawResource(this, R.raw.default_host));
                AccountData data = AccountHolder.account;
                LoginManager.loginByEmail(data.email, data.password, "", "", new VerifyLoginCallback(this,code,verify_id));
            }else{
                showToast(ErrorCodes.getErrorMessage(resultCode));
            }
        });
    }
}
