/*
 * Shared base for phone-number screens built on the SMSSDK library. It wires a country picker and
 * fields for the phone number, password, confirm-password and verification code, and a text
 * watcher copies their trimmed text into fields on every edit. Requesting a code first fetches the
 * SDK's supported-country rules if none are cached. The SDK's event handler, registered only
 * between onResume and onPause, relays results to the UI thread. There the rules are stored, the
 * number is checked against the current country's regex and the password is validated before a
 * code is sent and a 60-tick countdown runs on the code button. Here onSubmit only checks the
 * password.
 */
package com.cydedex.ui.login;

import android.app.Dialog;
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

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.UserInterruptException;
import cn.smssdk.gui.CommonDialog;
import cn.smssdk.gui.CountryPage;
import cn.smssdk.gui.RegisterPage;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.PhoneNumEditText;
import com.cydedex.ui.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PhoneBaseActivity extends BaseSwipeBackActivity
		implements View.OnClickListener, CountryPage.OnCountryPageListener {
	protected static final String CUR_COUNTRY_ID = "cur_country_id";
	protected static final String CUR_COUNTRY_RULES = "cur_country_rules";
	protected static final String CUR_PHONE_NUM = "cur_phone_num";

	/**
	 * Request code used when launching PhoneResetPwdActivity for a result.
	 */
	private static final int GOTO_RESET_PWD_ACTIVITY = 1;

	protected ScrollView mScrollView;

	private InputEditTextView mIetCountry;
	protected PhoneNumEditText mEtPhoneNum;
	protected InputEditTextView mEtPassword;
	protected InputEditTextView mCtPassword;
	protected TextView mTvForgetPwd;
	protected TextView mTvLoginWithEmail;
	protected ViewGroup mContainerVerifyCode;
	protected InputEditTextView mEtVerifyCode;
	protected TextView mTvVerifyCode;
	protected LoadingBtn mLbSubmit;
	protected TextView mTvProtocol;

	private static final String DEFAULT_COUNTRY_ID = "42";
	/**
	 * Country id handed to CountryPage as its preselection until OnChooseResult replaces it.
	 */
	protected String mCountryId = DEFAULT_COUNTRY_ID;
	protected HashMap<String, String> mCountryRules;
	protected String mCountryCode;
	protected String mPhoneNum;
	protected String mPassword;
	protected String mCePassword;
	protected String mVerifyCode;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// The SDK is initialised before the views exist and before updateCountry asks RegisterPage
		// for the current country.
		CydedexApp.initSMSSDK();
		setContentView(R.layout.activity_phone_signup_login);
		initViews();
		initData();
		updateCountry(RegisterPage.getCurrentCountry(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SDK events are handled only while the screen is in the foreground, because the handler
		// is removed again in onPause.
		SMSSDK.registerEventHandler(mEventHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SMSSDK.unregisterEventHandler(mEventHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears any running countdown so the timer stops calling the listener after the screen is
		// gone.
		stopTimer();
	}

	protected void initViews() {
		mIetCountry = findViewById(R.id.iet_country);
		mEtPhoneNum = findViewById(R.id.ce_phone_num);
		mEtPassword = findViewById(R.id.pe_pwd);
		mCtPassword = findViewById(R.id.ce_pwd);
		mTvForgetPwd = findViewById(R.id.tv_forgetpwd);
		mContainerVerifyCode = findViewById(R.id.ll_verify_code);
		mEtVerifyCode = findViewById(R.id.ce_verify_code);
		mTvVerifyCode = findViewById(R.id.btn_verify_code);
		mLbSubmit = findViewById(R.id.btn_submit);
		mTvProtocol = findViewById(R.id.tv_protocol);
		mTvLoginWithEmail = findViewById(R.id.login_with_email);
		mScrollView = findViewById(R.id.scroll_view);
	}

	protected void initData() {
		mTvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
		// Both buttons start disabled; in this class only stopTimer re-enables the code button.
		mTvVerifyCode.setEnabled(false);
		mLbSubmit.setEnabled(false);
		mEtPassword.setTypeface(Typeface.SANS_SERIF);
		mCtPassword.setTypeface(Typeface.SANS_SERIF);
		// The country field cannot take focus, so a tap opens the picker instead of the keyboard.
		// Both the wrapper and the inner EditText open it.
		mIetCountry.getEditText().setFocusable(false);
		mIetCountry.getEditText().setEnabled(true);
		mIetCountry.setOnClickListener(this);
		mIetCountry.getEditText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseCountry();
			}
		});

		mTvForgetPwd.setOnClickListener(this);
		mTvVerifyCode.setOnClickListener(this);
		mLbSubmit.setOnClickListener(this);
		mTvLoginWithEmail.setOnClickListener(this);
		mEtPhoneNum.addTextChangedListener(watcher);
		mEtPassword.addTextChangedListener(watcher);
		mCtPassword.addTextChangedListener(watcher);
		mEtVerifyCode.addTextChangedListener(watcher);
	}

	protected void hideView(View v) {
		v.setVisibility(View.GONE);
	}

	protected void onSmsSdkCallback(int event, int result, Object data) {
		// Closes the progress dialog opened by getVerifyCode on any SDK callback, whether it
		// succeeded or failed.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		// -1: 回调完成
		if (result == -1) {
			// 1: 返回支持发送验证码的国家列表
			if (event == 1) {
				// Unchecked cast: the SDK data for this event is treated as a list of maps
				// carrying "zone" and "rule" entries.
				onCountryListGot((List<HashMap<String, Object>>) data);
			}
		} else {
			// 2: 获取验证码事件，用户中断时不提示
			if (event == 2 && data != null
					&& data instanceof UserInterruptException) {
				// A user interruption is ignored silently, and the countdown keeps running.
				return;
			}
			// Any other failure ends the countdown so the user can ask for a code again.
			if (isTimerRunning()) {
				stopTimer();
			}
			
			try {
				((Throwable) data).printStackTrace();
				// The error message is parsed as JSON for a "detail" field. A parse error or an
				// empty detail falls through to the generic network error below.
				String des = new JSONObject(((Throwable) data).getMessage()).optString("detail");
				if (!TextUtils.isEmpty(des)) {
					setError(des);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			setError(R.string.smssdk_network_error);
		}
	}

	private void onCountryListGot(List<HashMap<String, Object>> countries) {
		// 解析国家列表 获取支持验证码的国家号码
		for (HashMap<String, Object> country : countries) {
			String code = (String) country.get("zone");
			String rule = (String) country.get("rule");
			// Entries lacking a zone or a rule are skipped. A repeated zone overwrites the earlier
			// rule, and the map is created lazily on the first usable entry.
			if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(rule)) {
				if (mCountryRules == null) {
					mCountryRules = new HashMap<>();
				}
				mCountryRules.put(code, rule);
			}
		}
		// Resumes the code request that triggered the country-list fetch, using the number and
		// code cached before it.
		checkPhoneNum(mCountryCode, mPhoneNum);
	}

	/**
	 * 根据国家码和电话号码验证手机号码是否合法
	 * @param countryCode 国家码
	 * @param phone 电话号码
	 */
	private void checkPhoneNum(String countryCode, String phone) {
		// Rules are keyed by the country code that updateCountry stored from country[1].
		String rule = mCountryRules.get(countryCode);
		if (TextUtils.isEmpty(rule) || phone == null) {
			setError(R.string.smssdk_write_right_mobile_phone);
			return;
		}
		// matches() needs the whole number to fit the rule. For example, a rule of \d{11} accepts
		// 13800000000 but rejects 1380000.
		Pattern p = Pattern.compile(rule);
		Matcher m = p.matcher(phone);
		if (!m.matches()) {
			setError(R.string.smssdk_write_right_mobile_phone);
			return;
		}

		// A code is only requested when the password is also valid, so both errors can reach the
		// user before any SMS is sent.
		if (checkPassword()) {
			requestSendVerifyCode(countryCode, phone);
		}
	}

	private void requestSendVerifyCode(String countryCode, String phone) {
		SMSSDK.getVerificationCode(countryCode, phone);
		String prompt = getString(R.string.sent_text_verification_code);
		String fullPhoneNum = phone;
		// The prompt shows the bare number, without the country prefix.
		prompt = String.format(prompt, fullPhoneNum);
		DlgHelper.show(this, prompt, R.string.ok);

		// The countdown starts as soon as the request is issued, not when the SDK confirms
		// delivery.
		startTimer();
	}

	/**
	 * 判断当前是否正在获取验证码，如果正在获取验证码，就返回true，否则返回false
	 */
	protected boolean isTimerRunning() {
		// A countdown is running only if the timer exists and still holds this screen's listener.
		return mTimer != null && mTimer.hasTimer(mTimerListener);
	}

	private IntervalTimer mTimer;
	private Dialog mDialog;

	protected void startTimer() {
		if (mTimer == null) {
			mTimer = new IntervalTimer();
		}
		// Removing the old listener first means a restart begins counting from zero instead of
		// adding a second listener.
		if (mTimer.hasTimer(mTimerListener)) {
			mTimer.removeTimer(mTimerListener);
		}
		// The code button stays disabled until stopTimer runs, at the 60th tick or on an SDK
		// error.
		mTvVerifyCode.setEnabled(false);
		mTimer.addTimer(mTimerListener, 1000);
	}

	private IntervalTimer.OnTimerListener mTimerListener = new IntervalTimer.OnTimerListener() {
		@Override
		public void onTimer(int times) {
			// times is the tick count. Tick 1 shows "59" and tick 59 shows "1"; at tick 60 the
			// label resets and the button is enabled again.
			if (60 <= times) {
				stopTimer();
			} else {
				mTvVerifyCode.setText("" + (60 - times));
			}
		}
	};

	protected void stopTimer() {
		if (mTimer != null){
			// clearTimer removes every registered timer, not only this listener.
			mTimer.clearTimer();
		}
		mTvVerifyCode.setTextColor(getResources()
				.getColorStateList(R.color.color_selector_orange_gray));
		mTvVerifyCode.setText(R.string.txt_start_get_it_again);
		mTvVerifyCode.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iet_country:
				chooseCountry();
				break;
			case R.id.btn_verify_code:
				getVerifyCode();
				break;
			case R.id.tv_forgetpwd:
				gotoResetPwdActivity();
				break;
			case R.id.btn_submit:
				onSubmit();
				break;
			case R.id.login_with_email:
				readyGoThenKill(EmailLoginActivity.class);
				break;
			default:
				break;
		}
	}

	/**
	 * 更新国家名字
	 */
	private void updateCountry(String[] country) {
		if (country != null) {
			// The array holds the display name at index 0 and the dialling code at index 1. The
			// code becomes the "+code " prefix on the phone field and the key into the rules.
			mCountryCode = country[1];
			mEtPhoneNum.setPreString("+" + mCountryCode + " ");
			mIetCountry.setText(country[0]);
			mIetCountry.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
		}
	}

	private CountryPage mCountryPage;

	private void chooseCountry() {
		// The page is built once; later opens reuse it with the id and rules it was given at
		// creation.
		if (mCountryPage == null) {
			mCountryPage = new CountryPage();
			mCountryPage.setListener(this);
			mCountryPage.setCountryId(mCountryId);
			mCountryPage.setCountryRuls(mCountryRules);
		}
		mCountryPage.show(this, null);
	}

	protected void gotoResetPwdActivity() {
		gotoResetPwdActivity(new Intent(this, PhoneResetPwdActivity.class));
	}

	private void gotoResetPwdActivity(Intent intent) {
		// Passes an empty string rather than null when no number has been typed.
		intent.putExtra(CUR_PHONE_NUM, mPhoneNum == null ? "" : mPhoneNum);
		startActivityForResult(intent, GOTO_RESET_PWD_ACTIVITY);
	}

	protected void gotoMainActivity() {
		// The caller gets RESULT_OK before this screen is replaced by MainActivity.
		setResult(RESULT_OK);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 获取验证码：国家规则已加载时校验手机号，否则先请求支持的国家列表
	 */
	private void getVerifyCode() {
		// Cached rules count only when the map is non-empty; otherwise the supported list is
		// fetched and checkPhoneNum runs from onCountryListGot.
		if (mCountryRules != null && mCountryRules.size() > 0) {
			checkPhoneNum(mCountryCode, mPhoneNum);
		} else {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// The SDK helper may return null, so the dialog is shown only when one was created.
			mDialog = CommonDialog.ProgressDialog(this);
			if (mDialog != null) {
				mDialog.show();
			}
			SMSSDK.getSupportedCountries();
		}
	}

	protected boolean onSubmit() {
		// Only validates the password here.
		return checkPassword();
	}

	protected boolean checkPassword() {
		boolean result = true;
		if (!Utils.pswIsAvailable(mPassword)) {
			setError(R.string.txt_account_error_psd);
			result = false;
		}
		return result;
	}

	protected void checkSubmit() {
		// The phone number is cached without its display separators, so regex checks see digits
		// only.
		mPhoneNum = mEtPhoneNum.getNonSeparatorText();
		mPassword = mEtPassword.getText().toString().trim();
		mCePassword = mCtPassword.getText().toString().trim();
		mVerifyCode = mEtVerifyCode.getText().toString().trim();
	}

	public void setError(int resid) {
		setError(getString(resid));
	}

	public void setError(String str) {
		showToast(str);
	}

	@Override
	public void OnChooseResult(String id, HashMap<String, String> countryRules) {
		mCountryId = id;
		// Rules returned by the picker replace the cached set, which affects later checkPhoneNum
		// lookups.
		mCountryRules = countryRules;
		// getCountry returns the same name and code array that updateCountry expects.
		String[] country = SMSSDK.getCountry(mCountryId);
		updateCountry(country);
	}

	/**短信验证回调接口*/
	EventHandler mEventHandler = new EventHandler() {
		@Override
		public void afterEvent(final int event, final int result, final Object data) {
			// Relays to the UI thread because onSmsSdkCallback updates views, dialogs and the
			// timer.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onSmsSdkCallback(event, result, data);
				}
			});
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any edit in any of the four watched fields refreshes all the cached strings at once.
			checkSubmit();
		}
	};
}
