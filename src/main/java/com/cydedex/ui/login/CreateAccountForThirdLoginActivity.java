/*
 * Lets the user set an email and password on the current account through LoginManager.changeEmail.
 * One text watcher on both inputs keeps the submit button enabled only while each field holds
 * non-blank text. Tapping the button validates both values and shows a loading state. On a success
 * code it sets RESULT_OK and moves to MainActivity; on any other code it shows the mapped error
 * message. bindViews runs after setContentView in initViewsAndEvents because it looks up views
 * from that layout.
 */
package com.cydedex.ui.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;

import account.LoginManager;

import app.http.ErrorCodes;

import app.util2.CommonUtils;

public class CreateAccountForThirdLoginActivity extends BaseActivity2 implements View.OnClickListener {

	private Toolbar toolbar;
	protected InputEditTextView emailInput;
	protected InputEditTextView passwordInput;
	protected TextView privacyPolicyView;
	protected LoadingBtn submitButton;

	private String email;
	private String password;

	/**
	 * One watcher is shared by both inputs, so an edit in either field re-checks both before the
	 * button state changes.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateSubmitState();
		}
	};

	/**
	 * Trims first so input made only of spaces counts as empty, e.g. "   " gives false.
	 */
	private boolean hasText(EditText editText) {
		return !TextUtils.isEmpty(editText.getText().toString().trim());
	}

	/**
	 * Checks the trimmed email first, then the trimmed password, and stops at the first failure
	 * with a toast, so no request is sent with an invalid value.
	 */
	private void createAccount() {
		email = emailInput.getText().toString().trim();
		if(!CommonUtils.isValidEmail(email)){
			showToast(getString(R.string.txt_start_account_error_email_addr));
			return;
		}
		password = passwordInput.getText().toString().trim();
		if(!CommonUtils.isValidPassword(password)){
			showToast(getString(R.string.txt_account_error_psd));
			return;
		}

		// Loading starts only after both checks pass, and the callback stops it on every result
		// code, success or not.
		submitButton.startLoading();

		LoginManager.changeEmail(email, password, new LoginManager.ResultCallback() {
			@Override
			public void onResult(int code) {
				submitButton.stopLoading();
				if (ErrorCodes.isSuccess(code)) {
					finishWithSuccess();
				} else {
					showToast(ErrorCodes.getErrorMessage(code));
				}
			}
		});
	}

	/**
	 * Marks the result OK for any caller waiting on it, then opens MainActivity and closes this
	 * screen.
	 */
	private void finishWithSuccess () {
		setResult(RESULT_OK);
		readyGoThenKill(MainActivity.class);
	}

	private void bindViews() {
		emailInput = findViewById(R.id.register_edit_email);
		emailInput.addTextChangedListener(textWatcher);

		passwordInput = findViewById(R.id.register_edit_password);
		passwordInput.setTypeface(Typeface.SANS_SERIF);
		passwordInput.addTextChangedListener(textWatcher);

		privacyPolicyView = findViewById(R.id.tv_privacy_policy);
		privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());

		submitButton = findViewById(R.id.register_submit);
		// Stays disabled until the text watcher sees text in both fields.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(this);

		toolbar = findViewById(R.id.common_toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish();
			}
		});
	}

	/**
	 * Returns whether both fields hold non-blank text and enables or disables the button to match.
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

	@Override
	protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
		return BaseAppCompatActivity.TransitionMode.FADE;
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_create_account_for_third_party_login);
		setTitle(R.string.txt_create_account);
		bindViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's home item behaves like the back key.
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.register_submit:
				createAccount();
				break;

			default:
				break;
		}
	}
}
