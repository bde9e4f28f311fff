package com.cydedex.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONObject;

import java.util.Locale;

import account.LoginManager;

import app.http.ErrorCodes;

/**
 * Last register step, after RegisterBaseInfoFragment: the user's country, region, city, town and
 * postcode. Submitting registers the account with everything the earlier steps collected (by
 * e-mail when login_type is 1, by phone otherwise), signs in and opens the app.
 */
public class RegisterLocationFragment extends RegisterFormFragment implements View.OnClickListener
{
	private EditText countryEdit;
	private EditText cityEdit;
	private EditText districtEdit;
	private EditText townEdit;
	private EditText postcodeEdit;
	private LoadingBtn submitButton;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_register_location, null);
	}

	@Override
	protected void initContent()
	{
		setTitle(R.string.title_start_register);
		countryEdit = (EditText) findView(R.id.register_edit_country);
		cityEdit = (EditText) findView(R.id.register_edit_city);
		districtEdit = (EditText) findView(R.id.register_edit_district);
		townEdit = (EditText) findView(R.id.register_edit_town);
		postcodeEdit = (EditText) findView(R.id.register_edit_postcode);
		submitButton = (LoadingBtn) findView(R.id.register_submit);
		submitButton.setOnClickListener(this);
		if (registerData != null && !TextUtils.isEmpty(registerData.country)) {
			countryEdit.setText(registerData.country);
		} else {
			countryEdit.setText(Locale.getDefault().getCountry());
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.register_submit) {
			submitRegister();
		}
	}

	private void submitRegister()
	{
		registerData.country = countryEdit.getText().toString().trim();
		registerData.location_level1 = cityEdit.getText().toString().trim();
		registerData.location_level2 = districtEdit.getText().toString().trim();
		registerData.location_level3 = townEdit.getText().toString().trim();
		registerData.zip_code = postcodeEdit.getText().toString().trim();
		LoginManager.LoginCallback callback = new LoginManager.LoginCallback()
		{
			@Override
			public void onLoginResult(int result, JSONObject data)
			{
				submitButton.stopLoading();
				if (ErrorCodes.isSuccess(result)) {
					openApp();
				} else {
					showToast(ErrorCodes.getErrorMessage(result));
				}
			}
		};
		boolean sent;
		if (registerData.login_type == 1) {
			sent = LoginManager.registerByEmail(registerData.email, registerData.password, registerData.verify_id,
					registerData.verify_code, registerData.firstname, registerData.lastname, registerData.birthday,
					registerData.gender, registerData.country, registerData.location_level1, registerData.location_level2,
					registerData.location_level3, registerData.zip_code, true, registerData.keep_informed, callback);
		} else {
			sent = LoginManager.registerByPhoneFull(registerData.phone_region, registerData.phone_number,
					registerData.verify_id, registerData.verify_code, registerData.password, registerData.firstname,
					registerData.lastname, registerData.birthday, registerData.gender, registerData.country,
					registerData.location_level1, registerData.location_level2, registerData.location_level3,
					registerData.zip_code, true, callback);
		}
		if (sent) {
			submitButton.startLoading();
		} else {
			showToast(ErrorCodes.getErrorMessage(-1));
		}
	}

	/** Signed in: the guide when it is due, else the main screen, with the sign-up screens closed. */
	private void openApp()
	{
		if (getActivity() == null) {
			return;
		}
		Class<?> next = BrandConfig.shouldShowAppGuide() && !BrandConfig.isGuideSkipped() ? IntroduceActivity.class : MainActivity.class;
		Intent intent = new Intent(getActivity(), next);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		getActivity().finish();
	}
}
