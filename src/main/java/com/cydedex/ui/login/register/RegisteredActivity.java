/*
 * Shows a screen with two actions. One button opens EmailLoginActivity and finishes this screen. A
 * forgot-password link opens the reset flow and passes along the email from the intent when there
 * is one.
 */
package com.cydedex.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;

public class RegisteredActivity extends BaseActivity
{

	private String email;
	private LoadingBtn submitButton;
	private TextView forgotPwdText;
	
	private void initListeners()
	{
		submitButton = findViewById(R.id.register_submit);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Finishes itself, so going back from the login screen does not return here.
				startActivity(new Intent(RegisteredActivity.this, EmailLoginActivity.class));
				finish();
			}
		});

		forgotPwdText = findViewById(R.id.login_text_forgetpwd);
		forgotPwdText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(RegisteredActivity.this, ForgotPwdEnterEmailActivity.class);
				// The "currentEmail" extra is added only for a non-empty email, so the reset
				// screen gets no extra otherwise.
				if (!TextUtils.isEmpty(email)) {
					intent.putExtra("currentEmail", email);
				}
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_registered);

		// Reads the extra under the key "Email" with a capital E. It may be null, and the
		// forgot-password listener handles that case.
		email = getIntent().getStringExtra("Email");
		Logger.logDebugTagged("tester", "mEmail:" + email);

		initListeners();
	}
}
