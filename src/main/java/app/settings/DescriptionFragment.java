/*
 * Lets the user edit the profile description, weighting each character in the range U+4E00–U+9FA5
 * as two units against a 60-unit budget. A text watcher refreshes the remaining-count label and
 * enables the title bar's right button only for non-blank text. An input filter rejects any edit
 * that would exceed the budget. Submission, from the right button or the keyboard's Done action,
 * sends a UserInfo carrying only the trimmed description through LoginManager and shows a loading
 * dialog while waiting; on success the text goes back to the caller under the extra "result".
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.TitleBarActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import account.LoginManager;

import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.DialogUtils;

public class DescriptionFragment extends TitleBarActivity {

    private TextView successText;
    private EditText descriptionEdit;
    private TextView charCountText;

    /**
     * Runs after every edit that gets past the filter, so the counter and the right button follow
     * the current text.
     */
    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCharCount();
            validateInput();
        }
    };

    /**
     * Trims before testing, so whitespace-only input counts as empty.
     */
    private boolean isTextEmpty(EditText text) {
        return TextUtils.isEmpty(text.getText().toString().trim());
    }

    /**
     * The pattern has no capture groups, so groupCount() is 0 and the inner loop adds exactly one
     * per match; "ab中文" yields 2.
     */
    private int countChineseChars(String input) {
        String regx = "[\\u4e00-\\u9fa5]";
        Pattern pattern = Pattern.compile(regx);
        Matcher matcher = pattern.matcher(input);
        int chineseCount = 0;
        while (matcher.find()) {
            for (int i = 0; i <= matcher.groupCount(); i++) {
                chineseCount++;
            }
        }

        return chineseCount;
    }

    // Chinese characters count twice toward the 60-character limit
    private void updateCharCount() {
        // Example: "ab中文" has length 4 and 2 matched characters, so the label shows 60 - (2 + 4) =
        // 54.
        int charNum = 60 - (countChineseChars(descriptionEdit.getText().toString()) + descriptionEdit.getText().length());
        charCountText.setText("" + charNum);
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        submitDescription();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.txt_user_desceription);
        // Starts disabled; only validateInput turns it on.
        setRightEnabled(false);
        initPageViews();
    }

    @Override
    public boolean handleBack() {
        finish();
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_reset_desc, null);
    }

    public boolean validateInput() {
        // Hides the success label on every edit.
        successText.setVisibility(View.INVISIBLE);

        if (isTextEmpty(descriptionEdit)) {
            setRightEnabled(false);
            return false;
        }

        setRightEnabled(true);

        return true;
    }

    protected void initPageViews() {
        successText = findViewById(AppResources.id.description_success_text);
        descriptionEdit = findViewById(AppResources.id.description_username);
        charCountText = findViewById(AppResources.id.enable_input_desc_char_num);

        // The saved description prefills the field with the cursor at the end; when the user info
        // is null or its description is empty, the box starts blank.
        UserInfo info = LoginManager.getUserInfo();
        if (info != null && !TextUtils.isEmpty(info.about)) {
            descriptionEdit.setText(info.about);
            descriptionEdit.setSelection(info.about.length());
        }

        // Called directly because the prefill happened before the watcher was attached, so the
        // watcher did not fire for it; for the same reason the right button stays disabled until
        // the user edits.
        updateCharCount();
        descriptionEdit.addTextChangedListener(textWatcher);
        // Installed after the prefill, so it limits only later edits and not the stored text
        // already shown.
        InputFilter[] filters = {new MaxLengthFilter(60)};
        descriptionEdit.setFilters(filters);
        descriptionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done submits only when validateInput accepts the text; returning false otherwise
                // leaves the default editor action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateInput()) {
                        submitDescription();
                        return true;
                    }
                }
                return false;
            }
        });
        setRightEnabled(false);
    }

    /**
     * Weights text the same way as updateCharCount and, rather than truncating, drops the whole
     * incoming text when the result would exceed maxLength.
     */
    class MaxLengthFilter implements InputFilter {
        int maxLength;

        public MaxLengthFilter(int maxLength) {
            this.maxLength = maxLength;

        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String dstr = dest.toString();// 这是目前输入框中的字符串
            String sstr = source.toString();//这是即将输入的字符串
            // Weighted length of what remains once the replaced range dest[dstart, dend) is
            // removed: its character count plus one extra per matched character outside that
            // range.
            int dlen = dest.toString().length() - (dend - dstart) + countChineseChars(dstr) - countChineseChars(dest.subSequence(dstart, dend).toString());// 目前不加中文将会有误差
            int slen = source.toString().length() + countChineseChars(sstr);// 目前不加中文将会有误差
            // Example with maxLength 60: remaining text weighing 58 accepts one matched character
            // (58 + 2 = 60) but rejects two (62), returning "" so nothing is inserted.
            if (dlen + slen > maxLength) {
                return "";
            }
            return source;
        }
    }

    /**
     * Kept across submissions so a repeat tap reuses the visible dialog; the callback dismisses
     * it.
     */
    Dialog loadingDialog = null;

    protected void submitDescription() {
        final String description = descriptionEdit.getText().toString().trim();
        UserInfo info = new UserInfo();
        info.about = description;
        // Only the description is set on the new UserInfo. The dialog is shown only when
        // updateUserInfo returns true; when it returns false nothing is shown.
        if (LoginManager.updateUserInfo(info, new LoginManager.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (ErrorCodes.isSuccess(result)) {
                    AppUtils.showShortToastRes(AppResources.string.usererr_desceription_success);
                    Intent intent = new Intent();
                    // The caller receives the trimmed text, the same value that was sent, along
                    // with RESULT_OK.
                    intent.putExtra("result", description);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    AppUtils.showShortToastRes(AppResources.string.usererr_desceription_failed);
                }
            }
        })) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }
    }
}
