/*
 * Base class for the registration steps. onCreate restores the shared AccountData and the verify
 * id from the fragment arguments, so each step keeps working on the data passed from the step
 * before it. The content hooks do nothing here, and createContentView returns null.
 */
package com.cydedex.ui.login.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.data.AccountData;
import com.cydedex.library.base.BaseFragment;

public class RegisterFormFragment extends BaseFragment
{
	protected String verifyId;
	protected AccountData registerData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Stays null when the arguments lack "register_account_data". Subclasses read and change
		// this object before passing it on.
		registerData = (AccountData)serializeFromArguments("register_account_data");
		verifyId = stringFromArguments("register_verify_id");
	}
	
	@Override
	protected void initContent() {
		
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}
	@Override
	protected void initData(Bundle savedInstanceState) {
		
	}
}
