/*
 * Collects first name, last name, birthday and gender for the registration data in
 * RegisterFormFragment. "Next" stays enabled only while all three text fields hold non-blank text.
 * submitForm checks the values again, copies them into registerData and opens
 * RegisterLocationFragment with registerData as its argument. A "skip" menu item forwards
 * registerData without the form values. The birthday comes only from a date picker, which fills
 * both the display text and the birthday field.
 */
package com.cydedex.ui.login.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import app.util2.CommonUtils;

import callbacks.DateViewCallback;

import java.util.Calendar;
import java.util.Date;

import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.OnKeyboardListener;

import picker.DatePickerBuilder;

/**
 * The fragment of register account info
 */
public class RegisterBaseInfoFragment extends RegisterFormFragment implements View.OnClickListener
{
	/**
	 * 0 when the secret radio button (or none) is checked, 1 for male, 2 for female. initData sets
	 * the starting value to 0.
	 */
	private int gender = 0;
	/**
	 * Message code the keyboard listener posts to the handler, and the code handleMessage compares
	 * against.
	 */
	private int handlerWhat = 1;
	private String firstName;
	private String lastName;
	/**
	 * Stored in yyyy-MM-dd form and set only by the date picker. The field shows MM/dd/yyyy
	 * instead.
	 */
	private String birthday;

    private ScrollView scrollView;

	private InputEditTextView firstNameEdit;
	private InputEditTextView lastNameEdit;
	private InputEditTextView birthdayEdit;

	private RadioButton maleRadio;
	private RadioButton femaleRadio;
	private RadioButton secretRadio;
	private LoadingBtn nextButton;
	private TextView tipsView;

    /**
     * Re-checks the Next button after every edit to any of the three text fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
		@Override
		public void afterTextChanged(Editable s) {
			updateNextButton();
        }
	};

	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Gender comes from whichever button is checked, not from buttonView. So the result
			// does not depend on which button fired or whether it was checked or unchecked.
			if(maleRadio.isChecked()) {
				gender = 1;
			}else if(femaleRadio.isChecked()) {
				gender = 2;
			}else {
				gender = 0;
			}
			updateNextButton();
		}
	};

    /**
     * One Calendar is reused for every picker selection to split the chosen Date into year, month
     * and day.
     */
    private Calendar calendar = Calendar.getInstance();

	private boolean isTextFilled(EditText text)
	{
		// Whitespace-only text counts as empty, so a field holding only spaces keeps Next
		// disabled.
		return !TextUtils.isEmpty(text.getText().toString().trim());
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for both name fields' windows, so the date picker is not covered.
		imm.hideSoftInputFromWindow(lastNameEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(firstNameEdit.getWindowToken(), 0);
	}

	/**
	 * Draws text in the paint's link color but turns the underline off.
	 */
	class NoUnderlineSpan extends UnderlineSpan {
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
		}
	}

	private void bindFormViews()
	{
		scrollView = (ScrollView) findView(R.id.scroll_view);
		firstNameEdit = (InputEditTextView) findView(R.id.register_edit_first_name);
		firstNameEdit.addTextChangedListener(textWatcher);

		lastNameEdit = (InputEditTextView) findView(R.id.register_edit_last_name);
		lastNameEdit.addTextChangedListener(textWatcher);

		birthdayEdit = (InputEditTextView) findView(R.id.register_edit_birthday);
		birthdayEdit.addTextChangedListener(textWatcher);
		// The click listener goes on the wrapper view and the inner EditText is disabled. As a
		// result the birthday can only be set through the date picker.
		birthdayEdit.setOnClickListener(this);
		birthdayEdit.getEditText().setEnabled(false);
		// Keeps the disabled inner field's text black.
		birthdayEdit.getEditText().setTextColor(getColor(R.color.black));

		maleRadio = (RadioButton) findView(R.id.radio_btn_male);
		femaleRadio = (RadioButton) findView(R.id.radio_btn_female);
		secretRadio = (RadioButton) findView(R.id.radio_btn_secret);

		maleRadio.setOnCheckedChangeListener(checkedListener);
		femaleRadio.setOnCheckedChangeListener(checkedListener);
		secretRadio.setOnCheckedChangeListener(checkedListener);

		nextButton = (LoadingBtn) findView(R.id.register_next);
		// Starts disabled. Only updateNextButton enables it.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);

		tipsView = (TextView) findView(R.id.tips);
		// When the brand provides it, the tips view gets HTML link text. Either way
		// LinkMovementMethod makes any links in it clickable.
		if (BrandConfig.hasInfoTipsLink()) {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					tipsView.setText(Html.fromHtml("<u><a href=\"http://www.vendor.example/index.php?c=wap&id=66\">Why do we ask for this information?</a></u> "));
					tipsView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
		} else {
			tipsView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private void submitForm()
	{
		// Values are trimmed before both the check and storage.
		firstName = firstNameEdit.getText().toString().trim();
		if (CommonUtils.isNullOrEmpty(firstName)) {
			showToast(getString(R.string.error_enter_name));
			return;
		}

		lastName = lastNameEdit.getText().toString().trim();
		// Both name checks show the same message.
		if (CommonUtils.isNullOrEmpty(lastName)) {
			showToast(getString(R.string.error_enter_name));
			return;
		}

		// Checks the birthday field, not the edit text, so it passes only after a date has been
		// picked.
		if (CommonUtils.isNullOrEmpty(birthday)) {
			showToast(getString(R.string.error_birth_date));
			return;
		}

		// The form values are written into the shared registerData, which is then passed to the
		// next step.
		registerData.firstname = firstName;
		registerData.lastname = lastName;
		registerData.birthday = birthday;
		registerData.gender = gender;

		Bundle args = new Bundle();
		args.putSerializable("register_account_data", registerData);
		startFragment(RegisterLocationFragment.class, args);
	}

    private void showDatePicker() {
        hideKeyboard();

        new DatePickerBuilder(activity, new DateViewCallback() {
            @Override
            public void onDateSelected(Date date, View view) {
                // The Date's year, month and day are read in the device's default time zone.
                calendar.setTime(date);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1; // Note: zero based!
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                Logger.logDebugMessage("showTimeView:" + year + " " + month + "  " + day);
                // Pads month and day to two digits. For example, 5 March 2001 gives MONTH 2, so
                // month is 3 and birthday is "2001-03-05".
                birthday = year + "-" + (month < 10 ? ("0" + month) : month) + "-" + (day < 10 ? ("0" + day) : day);
                // The same date is shown as "03/05/2001". Setting this text triggers textWatcher,
                // which can enable Next.
                String format = (month < 10 ? ("0" + month) : month) + "/" + (day < 10 ? ("0" + day) : day) + "/" + year;
                birthdayEdit.setText(format);
            }
        }).setCancelText(getResources().getString(R.string.txt_dialog_date_cancel)).setSubmitText(getResources().getString(R.string.txt_dialog_date_done))
                .setCyclic(false).setSubmitColor(getColor(R.color.color_accent)).setCancelColor(getColor(R.color.color_accent)).build().show();
    }


	@Override
	protected void initContent()
	{
		setTitle(R.string.txt_register_account_info);
		// Binds the views here, so initData's use of secretRadio depends on initContent having run
		// first.
		bindFormViews();

		// The keyboard callback comes from the page's immersion bar (16: adjust-resize).
		ImmersionBar keyboardHelper = ImmersionBar.with(this);
		if (keyboardHelper != null)
		{
			keyboardHelper.keyboardEnable(true, 16).setOnKeyboardListener(new OnKeyboardListener() {
				@Override
				public void onKeyboardChange(boolean success, int event) {
					if (success)
					{
						// On a keyboard change, the handler receives handlerWhat after 100 ms.
						handler.sendEmptyMessageDelayed(handlerWhat, 100);
					}
				}
			}).init();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		// Inflated with a null parent, so no container layout params are applied.
		return inflater.inflate(R.layout.fragment_register_base_info, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		// Checking the secret radio button fires checkedListener, which sets gender to 0 and
		// refreshes Next.
		secretRadio.setChecked(true);
	}
	
	@Override
	protected void onViewReady(Bundle savedInstanceState)
	{
		super.onViewReady(savedInstanceState);
		Logger.logDebug();
	}
	
	/**
	 * Enables or disables Next and returns whether all three text fields are filled.
	 */
	public boolean updateNextButton()
	{
		if (isTextFilled(firstNameEdit.getEditText()) && isTextFilled(lastNameEdit.getEditText()) && isTextFilled(birthdayEdit.getEditText()))
		{
			nextButton.setEnabled(true);
			return true;
		}
		else
		{
			nextButton.setEnabled(false);
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId == R.id.register_edit_birthday) {
			showDatePicker();
		} else if (viewId == R.id.register_next) {
			submitForm();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so the fragment joins the options menu and
		// onCreateOptionsMenu adds "skip".
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Logger.logDebug();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// Item id 13 is the same id onOptionsItemSelected checks for.
		menu.add(0, 13, 0, getString(R.string.skip)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The skip path forwards registerData as received and does not read the form.
		if(id == 13) {
			Bundle arguments = new Bundle();
			arguments.putSerializable("register_account_data", registerData);
			startFragment(RegisterLocationFragment.class, arguments);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Logger.logDebug();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Logger.logDebug();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Logger.logDebug();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes pending keyboard messages before dropping the handler, so none are delivered
		// after destroy.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	/**
	 * A Handler built without a Looper binds to the current thread's looper, so messages are
	 * handled on the thread that creates the fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == handlerWhat)
			{
			}
		}
	};
}
