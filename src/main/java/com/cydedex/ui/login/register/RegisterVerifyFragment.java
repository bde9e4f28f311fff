/*
 * Verifies the emailed code for registration. Submit checks the typed code against
 * registerData.verify_id. On success it stores the code and the keep-informed choice in
 * registerData and opens RegisterBaseInfoFragment. A resend button, locked by a 60-second
 * countdown, asks for a new verify id for registerData.email and restarts the countdown.
 */
package com.cydedex.ui.login.register;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import account.LoginManager;

import app.http.ErrorCodes;

import app.util2.AppUtils;

public class RegisterVerifyFragment extends RegisterFormFragment implements View.OnClickListener
{
	
	private CountDownTimer resendTimer;
	private InputEditTextView verifyCodeEdit;
	private LoadingBtn submitButton;
	private Button resendButton;
	private CheckBox keepInformedCheck;
	
	/**
	 * Enables submit once the trimmed code is non-empty. It does not disable submit again when the
	 * field is cleared, so requestVerifyCode does its own empty check.
	 */
	private TextWatcher verifyCodeWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			String verifyCode = verifyCodeEdit.getEditText().getText().toString().trim();
			if (!TextUtils.isEmpty(verifyCode))
			{
				submitButton.setEnabled(true);
			}
		}
	};

	private void requestVerifyCode(String verifyId, final String verifyCode)
	{
		// Both the verify id and the code must be non-empty. Otherwise a toast is shown and no
		// request is sent.
		if (!TextUtils.isEmpty(verifyId) && !TextUtils.isEmpty(verifyCode))
		{
			LoginManager.verifyPhoneCode(verifyId, verifyCode, new LoginManager.ResultCallback()
			{
				@Override
				public void onResult(int result)
				{
					if (ErrorCodes.isSuccess(result))
					{
						Logger.logDebugMessage("result:" + result);
						// registerData is updated only on success, just before moving to the next
						// step.
						registerData.verify_code = verifyCode;
						// Checked is stored as 1, unchecked as 0.
						registerData.keep_informed = keepInformedCheck.isChecked() ? 1 : 0;
						gotoBaseInfo();
					}
					else
					{
						showToast(ErrorCodes.getErrorMessage(result));
					}
				}
			});
		}else{
			AppUtils.showShortToast("param cannot be empty");
		}
	}

	private void gotoBaseInfo()
	{
		Bundle args = new Bundle();
		// The updated registerData travels to the next fragment as its argument.
		args.putSerializable("register_account_data", registerData);
		startFragment(RegisterBaseInfoFragment.class, args);
	}
	
	private void bindFormViews()
	{
		resendButton = (Button) findView(R.id.bt_resend);
		resendButton.setOnClickListener(this);

		verifyCodeEdit = (InputEditTextView) findView(R.id.it_verify_code);
		verifyCodeEdit.setTypeface(Typeface.SANS_SERIF);
		verifyCodeEdit.addTextChangedListener(verifyCodeWatcher);

		submitButton = (LoadingBtn) findView(R.id.verify_submit);
		submitButton.setOnClickListener(this);
		submitButton.setEnabled(false);

		// Resend starts disabled and is enabled only in onFinish, after a full countdown.
		resendButton.setEnabled(false);
		keepInformedCheck = (CheckBox) findView(R.id.cb);

		// Runs for 60000 ms and ticks every 1000 ms.
		resendTimer = new CountDownTimer(60000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				// Integer division truncates, so for example 45500 ms left shows "(45s)".
				resendButton.setText(getString(R.string.txt_edit_verification_resend) + "(" + millisUntilFinished/1000 + "s)");
			}

			@Override
			public void onFinish()
			{
				resendButton.setText(R.string.txt_edit_verification_resend);
				resendButton.setEnabled(true);
			}

		};
		resendTimer.start();
	}

	private void requestVerifyId()
	{
		LoginManager.requestEmailVerify(registerData.email, new LoginManager.VerifyCallback()
		{
			@Override
			public void onVerifyResult(int result, String verifyId)
			{
				if (ErrorCodes.isSuccess(result))
				{
					Logger.logDebugMessage("verify_id:" + verifyId);
					// Replaces the verify id that submit checks. A code requested earlier will
					// then be checked against the new id.
					registerData.verify_id = verifyId;
				}
				else
				{
					showToast(ErrorCodes.getErrorMessage(result));
				}
			}
		});
	}

	@Override
	protected void initContent()
	{
		setTitle(R.string.title_start_register);
		bindFormViews();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_register_verification, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (resendTimer != null)
		{			
			// Cancelling stops further ticks from writing to the resend button after the view is
			// gone.
			resendTimer.cancel();
		}
	}

	@Override
	public void onClick(View v)
	{
		final int viewId = v.getId();
		if (viewId == R.id.verify_submit) {
			String verifyCode = verifyCodeEdit.getEditText().getText().toString().trim();
			// Uses the verify id held in registerData, which came from the arguments or from a
			// later resend.
			requestVerifyCode(registerData.verify_id, verifyCode);
		} else if (viewId == R.id.bt_resend) {
			// Both buttons are disabled until the countdown ends. Typing in the code field can
			// enable submit again.
			resendButton.setEnabled(false);
			submitButton.setEnabled(false);
			requestVerifyId();
			// Restarts the countdown from 60 seconds for the new request.
			if (resendTimer != null) {
				resendTimer.start();
			}
		}
	}
	
}
