/*
 * Password-recovery screen for an email account. A text watcher re-runs checkSubmit after every
 * edit, which enables the submit button only while the account field holds non-blank text. Both
 * the button and the keyboard's Done action lead to onSubmit. onSubmit validates that the field is
 * non-empty and a valid email, showing a toast on failure, then calls UserManager.reqForgetPwd.
 * The button shows a loading state only when that call reports the request was made, and the
 * result listener stops the loading state and toasts success or the server's error detail.
 */
package com.cydedex.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class EmailForgotPwdActivity extends BaseSwipeBackActivity implements View.OnClickListener{
	private InputEditTextView mEditText;
    private LoadingBtn mSubmitBtn;
	private TextView forget_show_text;
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_forgetpwd);
		setTitle(R.string.title_start_forgetpwd);
		initViews();
	}
 
	private void initViews() {

		forget_show_text= findViewById(R.id.forget_show_text);
		mEditText=findViewById(R.id.forget_username);
		mEditText.addTextChangedListener(myWatcher);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;  
                // Done hides the keyboard if it is showing, then submits only when checkSubmit
                // passes. Returning true consumes the action; false leaves it to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {  
                        Context context = v.getContext();  
				        InputMethodManager inputMethodManager = (InputMethodManager) context  
				                .getSystemService(Context.INPUT_METHOD_SERVICE);  
				        if (inputMethodManager.isActive()) {  
				              inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);  
				        }  
					        if(checkSubmit()){
					        onSubmit();
					        handled=true;
					        }
                    }  
	                return handled; 
			}
		});
		// 提交按钮
		mSubmitBtn = findViewById(R.id.forget_sumbit);
		mSubmitBtn.setOnClickListener(this);

		// Sets the initial button state, so an empty field starts with submit disabled.
		checkSubmit();
	}

	public boolean checkSubmit() {
		// Returns true only when the trimmed account text is non-empty, and mirrors that result in
		// the submit button's enabled state.
		boolean result = true;

			// The hint text is made visible on every check, whatever the result.
			forget_show_text.setVisibility(View.VISIBLE);
			// 账号为空，按钮无效
			if (checkEditIsNull(mEditText.getEditText())) {
				result = false;
				mSubmitBtn.setEnabled(false);
			} else {
				mSubmitBtn.setEnabled(true);
			}
		
		return result;
	}

	// 提交找回密码请求
	protected void onSubmit() {
		// 验证账号格式
		if (checkEditIsNull(mEditText.getEditText())) {
			showToast(getString(R.string.txt_start_register_email_not_null));
			return;
		} else {
			// The empty check trims the text, but the email format check receives the text
			// untrimmed.
			if (!Utils.isEmail(mEditText.getText().toString())) {
				showToast(getString(R.string.txt_start_account_error_email_addr));
				return;
			}
		}

		boolean bRet = UserManager.reqForgetPwd(mEditText.getText().toString(), new UserManager.OnUserListener() {
			@Override
			public void onResult(int result) {
				// Runs for both success and failure, so the loading state started below is always
				// ended here.
				mSubmitBtn.stopLoading();
				if (NetUtil.IsSuccess(result)) {
					showToast(getString(R.string.txt_start_login_forget_success));	
				} else {
					showToast(NetUtil.errorDetail(result));
				}
			}
		});
		// Loading starts only when reqForgetPwd returns true.
		if (bRet)
			mSubmitBtn.startLoading();
	}

	private TextWatcher myWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			checkSubmit();
		}
	};

	private boolean checkEditIsNull(EditText editText) {
		// Whitespace-only input counts as empty.
		String strText = editText.getText().toString().trim();
		return TextUtils.isEmpty(strText);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Only the submit button registers this activity as its click listener.
		case R.id.forget_sumbit:
			onSubmit();
			break;
		default:
				break; 
		}
		
	}

}
