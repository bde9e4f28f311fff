/*
 * Shared base for the phone-number sign-up and login screens: it picks a starting country, wires
 * the inputs, and leaves the submit action, and optionally the code request, to subclasses.
 * initViewsAndEvents loads the country before initViews, because initViews reads selectedCountry
 * to fill the phone prefix and the country field. configureInputs then disables the code and
 * submit buttons, and bindTextWatchers attaches the click and text listeners. Every text change
 * copies all four inputs into the phoneNum, password, confirmPassword and verifyCode fields, so
 * subclasses read those fields instead of the views. The verification-code button counts down 60
 * ticks through a CountdownTimer held by the instance.
 */
package com.cydedex.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.PhoneNumEditText;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.CountryCodeActivity;
import com.cydedex.ui.activity.CountryCodeItem;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.DecodePrefs;

import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.JsonUtil;

public abstract class PhoneLoginBaseActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * These hold the latest trimmed input values, refreshed by readInputs after each text change.
     * They stay null until the first edit, which is why startWithPhoneNum and resetVerifyButton
     * allow for a missing phone number.
     */
    protected String                                  phoneNum;
    protected String                                  password;
    protected String                                  confirmPassword;
    protected String                                  verifyCode;
    /**
     * The country whose dialling code prefixes the phone field. loadDefaultCountry sets it before
     * the views exist, and a picker result replaces it.
     */
    protected CountryCodeItem selectedCountry;

    protected ScrollView scrollView;
    protected ViewGroup                               verifyCodeContainer;
    
    
    protected InputEditTextView countryInput;
    protected PhoneNumEditText                         phoneInput;
    protected InputEditTextView                       passwordInput;
    protected InputEditTextView                       confirmPasswordInput;
    protected InputEditTextView                       verifyCodeInput;
    protected TextView                                forgotPasswordText;
    protected TextView                                getCodeButton;
    protected LoadingBtn submitButton;
    protected TextView                                protocolText;
    protected TextView                                emailLoginText;

    /**
     * Being static, a SIM country written here by loadDefaultCountry remains the fallback for
     * later instances in the same process.
     */
    protected static String defaultCountryCode = "US";        //在拿不到Sim卡信息时的默认国家
    private CountdownTimer countdownTimer;

    /**
     * Called when the submit button is clicked. Subclasses carry out login or sign-up using the
     * fields that readInputs fills.
     */
    protected abstract void onSubmit();

    /**
     * Empty by default, so a subclass without a code step can leave the button click as a no-op.
     */
    protected void onVerifyCodeClick() {
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_phone_signup_login);
        // Must run before initViews, which dereferences selectedCountry to build the phone prefix.
        loadDefaultCountry();
        initViews();
        configureInputs();
        bindTextWatchers();
    }

    protected void initViews() {
        if(mImmersionBar != null)
        {
            mImmersionBar.statusBarDarkFont(true).init();
        }
        countryInput = findViewById(R.id.iet_country);
        phoneInput = findViewById(R.id.ce_phone_num);
        passwordInput = findViewById(R.id.pe_pwd);
        confirmPasswordInput = findViewById(R.id.ce_pwd);
        forgotPasswordText = findViewById(R.id.tv_forgetpwd);
        verifyCodeContainer = findViewById(R.id.ll_verify_code);
        verifyCodeInput = findViewById(R.id.ce_verify_code);
        getCodeButton = findViewById(R.id.btn_verify_code);
        submitButton = findViewById(R.id.btn_submit);
        protocolText = findViewById(R.id.tv_protocol);
        emailLoginText = findViewById(R.id.login_with_email);
        scrollView = findViewById(R.id.scroll_view);

        //设置国家信息
        phoneInput.setPreString("+"+ selectedCountry.mCode+" ");
        countryInput.setText(selectedCountry.mCountry);
        // The country text colour is set here and again after each picker result, so both paths
        // show the name the same way.
        countryInput.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
    }

    private void openCountryPicker() {
        // Request code 2 is the only one onActivityResult reads back as a country choice.
        startActivityForResult(new Intent(this, CountryCodeActivity.class), 2);
    }

    protected void openResetPassword() {
        startWithPhoneNum(new Intent(this, PhoneResetPwdActivity.class));
    }

    private void startWithPhoneNum(Intent launcher) {
        // The current number is passed on (an empty string if nothing has been read yet) under
        // cur_phone_num. Request code 1 is not handled by onActivityResult here.
        String phoneNumObj = phoneNum;
        launcher.putExtra("cur_phone_num", phoneNumObj == null ? "" : phoneNumObj);
        startActivityForResult(launcher, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The picker can return OK without an item; in that case the current country stays.
            if (data.hasExtra("result_country_code_item")) {
                selectedCountry = (CountryCodeItem) data.getSerializableExtra("result_country_code_item");
                // Saving the region makes loadDefaultCountry start from this country next time,
                // ahead of the SIM country.
                DecodePrefs.getStore().encode("key_country_id",selectedCountry.mRegion);
                // The prefix is '+' plus the dialling code and a space; for example, code 1 gives
                // '+1 '.
                phoneInput.setPreString("+"+ selectedCountry.mCode+" ");
                countryInput.setText(selectedCountry.mCountry);
                countryInput.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.iet_country) {
            openCountryPicker();
        }else if(id == R.id.tv_forgetpwd) {
            openResetPassword();
        }else if(id == R.id.btn_verify_code) {
            onVerifyCodeClick();
        }else if(id == R.id.btn_submit) {
            onSubmit();
        }else if(id == R.id.login_with_email) {
            readyGoThenKill(EmailLoginActivity.class);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running countdown and restores the code button when the screen is torn down.
        resetVerifyButton();
    }

    public CountryCodeItem findCountryByRegion(String region){
        // Reads the bundled country list in Chinese or English to match the locale, then searches
        // it for the given region.
        boolean isChina = CommonUtils.isChineseLocale();

        JSONObject jsonObject = isChina ? JsonUtil.readRawJson(this, R.raw.country_list_zh) : JsonUtil.readRawJson(this, R.raw.country_list_en);
        CountryCodeItem item = null;
        try {
            JSONArray dataArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject tmp = dataArray.getJSONObject(i);
                String thisRegion = tmp.getString("region");
                // There is no break, so if several entries share a region, the last one wins.
                if(thisRegion.contentEquals(region)){
                    String code = tmp.getString("code");
                    String country = tmp.getString("country");
                    item = new CountryCodeItem(thisRegion,code,country);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Falls back to US with code 1 and a localized name when no entry matches or the JSON
        // cannot be read.
        return item == null ? new CountryCodeItem("US", "1", isChina ? "美国" : "United States") : item;
    }

    /**
     * 读取页面的输入内容
     */
    protected void readInputs(){
        // All four values are trimmed, so a field holding only spaces reads as an empty string.
        phoneNum = phoneInput.getNonSeparatorText().trim();
        password = passwordInput.getText().toString().trim();
        confirmPassword = confirmPasswordInput.getText().toString().trim();
        verifyCode = verifyCodeInput.getText().toString().trim();
    }

    protected void configureInputs(){
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        // Both buttons start disabled. In this class only resetVerifyButton turns the code button
        // back on; enabling submit is not done here.
        getCodeButton.setEnabled(false);
        submitButton.setEnabled(false);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        confirmPasswordInput.setTypeface(Typeface.SANS_SERIF);
        // Not focusable, so the keyboard does not open for the country field. It stays enabled so
        // that taps still reach its click listener and open the picker.
        countryInput.getEditText().setFocusable(false);
        countryInput.getEditText().setEnabled(true);
    }

    protected void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public void showMessage(String message){
        showToast(message);
    }

    /**
     * 监听页面的输入改变
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // An edit in any of the four fields re-reads all of them, keeping every stored value
            // current.
            readInputs();
        }
    };

    /**
     * 页面控件绑定监听变化方法
     */
    public void bindTextWatchers(){
        countryInput.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        emailLoginText.setOnClickListener(this);

        phoneInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);
        verifyCodeInput.addTextChangedListener(textWatcher);

        // The inner edit text takes its own taps, so it needs its own listener to open the picker
        // as the outer row does.
        countryInput.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCountryPicker();
            }
        });
    }

    protected boolean isTimerRunning() {
        // A countdown counts as running exactly while timerCallback is registered on the timer.
        return countdownTimer != null && countdownTimer.hasCallback(timerCallback);
    }

    protected void startCountdown() {
        if (countdownTimer == null) {
            countdownTimer = new CountdownTimer();
        }

        // Removing a registered callback before adding it again restarts the count instead of
        // stacking two callbacks.
        if (countdownTimer.hasCallback(timerCallback)) {
            countdownTimer.removeCallback(timerCallback);
        }
        getCodeButton.setEnabled(false);

        // Registers with a 1000 interval; timerCallback receives the running total on each tick.
        countdownTimer.addCallback(timerCallback, 1000);
    }

    protected void resetVerifyButton() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        getCodeButton.setTextColor(getResources().getColorStateList(R.color.color_selector_orange_gray));
        getCodeButton.setText(R.string.txt_start_get_it_again);
        // Enabled only once a phone number has been read; for example, after a countdown with an
        // empty phone field, the button stays disabled.
        getCodeButton.setEnabled(!TextUtils.isEmpty(phoneNum));
    }

    private CountdownTimer.TimerCallback timerCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int total) {
            // total is the tick count so far. The button shows 60 - total, so total 15 shows "45",
            // and at 60 the button resets and the countdown is cancelled.
            if (60 <= total) {
                resetVerifyButton();
            } else {
                getCodeButton.setText("" + (60 - total));
            }
        }
    };


    protected void gotoMainOrIntroduce()
    {
        // The OK result lets the screen that launched this one react; StartActivity finishes
        // itself on any OK result.
        setResult(Activity.RESULT_OK);
        // The intro guide is shown only when the brand enables it and it has not been skipped;
        // otherwise the main screen opens.
        if (BrandConfig.shouldShowAppGuide() && !BrandConfig.isGuideSkipped())
            startActivity(new Intent(this, IntroduceActivity.class));
        else
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Sim卡的Region到默认页面国家选项的一个转换
     * */
    public void loadDefaultCountry(){
        // A non-empty SIM country replaces the static default. A region saved from the picker
        // still takes precedence over both.
        if(!TextUtils.isEmpty(CommonUtils.getSimCountryCode(this))){
            defaultCountryCode = CommonUtils.getSimCountryCode(this);
        }


        selectedCountry = findCountryByRegion(DecodePrefs.getDecodeString("key_country_id", defaultCountryCode));
    }


}
