/*
 * Collects first name, last name, birthday and gender during registration and writes them into the
 * shared AccountHolder.account before opening RegisterActivity. Text watchers on the three inputs
 * and a listener on the three gender radios call updateNextButton, which enables next only when
 * every input has non-blank text. The birthday field cannot be typed into; it is filled from a
 * date picker that also sets the birthday string used on submit. A layout listener hides the
 * bottom view while the visible window shrinks, as when the soft keyboard is open.
 */
package com.cydedex.ui.smartz;

import register.AccountHolder;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AccountData;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.Calendar;

import app.dialog.DatePickerDialog;
import app.util2.CommonUtils;

public class RegisterInfoActivity extends BaseActivity implements View.OnClickListener {

    private InputEditTextView firstNameInput;
    private InputEditTextView lastNameInput;
    private InputEditTextView birthdayInput;

    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RadioButton secretRadio;
    private TextView skipView;
    private String firstName;
    private String lastName;
    /**
     * Holds 0 when neither male nor female is checked, 1 for male and 2 for female, and is copied
     * as is into AccountData.gender.
     */
    private int gender = 0;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Set only by the date picker, in year-month-day form. It stays null until a date is picked,
     * and submit then stops with the birth date error.
     */
    private String birthday;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_c);
        // The first visible frame height is taken as the baseline, and later layout passes compare
        // against it.
        decorView = getWindow().getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        visibleHeight = rect.height();
        firstNameInput = findViewById(R.id.register_edit_first_name);
        firstNameInput.addTextChangedListener(fieldWatcher);
        lastNameInput = findViewById(R.id.register_edit_last_name);
        lastNameInput.addTextChangedListener(fieldWatcher);

        birthdayInput = findViewById(R.id.register_edit_birthday);
        birthdayInput.addTextChangedListener(fieldWatcher);
        birthdayInput.setOnClickListener(this);
        // Disabling the inner EditText stops typing, so the date can only come from the picker.
        // The text color is then set to black explicitly.
        birthdayInput.getEditText().setEnabled(false);
        birthdayInput.getEditText().setTextColor(getResources().getColor(R.color.black));

        maleRadio = findViewById(R.id.radio_btn_male);
        femaleRadio = findViewById(R.id.radio_btn_female);
        secretRadio = findViewById(R.id.radio_btn_secret);
        maleRadio.setOnCheckedChangeListener(genderListener);
        femaleRadio.setOnCheckedChangeListener(genderListener);
        secretRadio.setOnCheckedChangeListener(genderListener);
        skipView = findViewById(R.id.mTv_skip);
        skipView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        skipView.setOnClickListener(this);

        nextButton = findViewById(R.id.register_next);
        // Next starts disabled because all three inputs are empty at this point.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    decorView.getWindowVisibleDisplayFrame(r);
                    int height = r.height();
                    Log.e("aaa", "监  听    " + height);
                    // A shrink of more than 240 pixels from the baseline hides mBottomView. With a
                    // 2000 baseline, a height of 1700 hides it and 1800 shows it, since the
                    // cut-off is 1760.
                    if (height < visibleHeight - 240) {
                        findViewById(R.id.mBottomView).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.mBottomView).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    View decorView;
    private int visibleHeight;

    private CompoundButton.OnCheckedChangeListener genderListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The listener reads the current state of the buttons instead of using the isChecked
            // argument, so the result is the same whichever button fired. Gender does not affect
            // whether next is enabled.
            if (maleRadio.isChecked()) {
                gender = 1;
            } else if (femaleRadio.isChecked()) {
                gender = 2;
            } else {
                gender = 0;
            }
            updateNextButton();
        }
    };

    private LoadingBtn nextButton;


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_edit_birthday) {
            showBirthdayPicker();
        } else if (id == R.id.register_next) {
            submitRegisterInfo();
        } else if (id == R.id.mTv_skip) {
            // Skip opens ResetOptionActivity without saving any of the entered values and leaves
            // this screen on the stack.
            startActivity(new Intent(RegisterInfoActivity.this, ResetOptionActivity.class));
        }
    }


    private void showBirthdayPicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this);
        datePickerDialog.setCancelable(true);
        datePickerDialog.setCallback(new DatePickerDialog.DateCallback() {
            @Override
            public void onDateSet(int month, int day, int year) {
                // Month and day are zero-padded below 10. For example, month 3, day 7, year 1990
                // gives birthday 1990-03-07 and the displayed text 03/07/1990.
                birthday = year + "-" + (month<10?"0"+month:month) + "-" + (day<10?"0"+day:day);
                String showTime = (month<10?"0"+month:month)+ "/" + (day<10?"0"+day:day) + "/" + year;
                // Setting the text fires fieldWatcher, so picking a date can enable next.
                birthdayInput.setText(showTime);
            }
        });
        datePickerDialog.show();
    }

    private TextWatcher fieldWatcher = new TextWatcher() {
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

    private boolean hasText(EditText editText) {
        // Text made only of whitespace counts as empty.
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    /**
     * Returns the enabled state as well as applying it; the listeners here ignore the returned
     * value.
     */
    public boolean updateNextButton() {
        if (hasText(firstNameInput.getEditText()) && hasText(lastNameInput.getEditText())
                && hasText(birthdayInput.getEditText())) {
            nextButton.setEnabled(true);
            return true;
        } else {
            nextButton.setEnabled(false);
            return false;
        }
    }

    private void submitRegisterInfo() {
        // Values are trimmed and checked again here. The birthday check uses the string set by the
        // picker, not the field text.
        firstName = firstNameInput.getText().toString().trim();
        if (CommonUtils.isNullOrEmpty(firstName)) {
            showToast(getString(R.string.error_enter_name));
            return;
        }
        lastName = lastNameInput.getText().toString().trim();
        if (CommonUtils.isNullOrEmpty(lastName)) {
            showToast(getString(R.string.error_enter_name));
            return;
        }
        if (CommonUtils.isNullOrEmpty(birthday)) {
            showToast(getString(R.string.error_birth_date));
            return;
        }

        // Writes into the shared account object, where later screens in the flow read these
        // values; this screen is not finished.
        AccountData data = AccountHolder.account;
        data.firstname = firstName;
        data.lastname = lastName;
        data.birthday = birthday;
        data.gender = gender;
        startActivity(new Intent(RegisterInfoActivity.this, RegisterActivity.class));
    }

}
