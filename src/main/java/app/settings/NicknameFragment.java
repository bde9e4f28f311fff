/*
 * Lets the user edit the profile nickname. The field is prefilled from LoginManager's user info,
 * and a text watcher enables the title bar's right button only for non-blank text. The right
 * button or the keyboard's Done action sends a UserInfo carrying only the trimmed nickname. A
 * loading dialog covers the request; on success the nickname goes back to the caller under the
 * extra "result" with RESULT_OK, and on failure a toast is shown and the screen stays open.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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
import com.cydedex.support.widget.InputEditTextView;

import account.LoginManager;

import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.DialogUtils;

public class NicknameFragment extends com.cydedex.library.base.TitleBarActivity {

    private InputEditTextView nicknameEdit;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInput();
        }
    };

    /**
     * Trims first, so whitespace-only input counts as empty.
     */
    private boolean isTextEmpty(EditText text) {
        return TextUtils.isEmpty(text.getText().toString().trim());
    }

    private void bindNicknameViews() {
        nicknameEdit = findViewById(AppResources.id.nicename_username);

        UserInfo info = LoginManager.getUserInfo();
        if (info != null && !TextUtils.isEmpty(info.nickname)) {
            // Set before the watcher is attached, so the prefill does not run validateInput and
            // the right button stays disabled until the user edits.
            nicknameEdit.setText(info.nickname);
        }

        nicknameEdit.addTextChangedListener(textWatcher);
        nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done submits only when the text passes validateInput; otherwise returning false
                // leaves the default action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateInput()) {
                        submitNickname();
                        return true;
                    }
                }

                return false;
            }
        });
        setRightEnabled(false);
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        submitNickname();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.nickname);
        setRightEnabled(false);
        bindNicknameViews();
    }

    @Override
    public boolean handleBack() {
        finish();
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_reset_nickname, null);
    }

    public boolean validateInput() {
        // Checks the inner EditText of the InputEditTextView, while submitNickname reads the text
        // from the wrapper itself.
        if (isTextEmpty(nicknameEdit.getEditText())) {
            setRightEnabled(false);
            return false;
        }

        setRightEnabled(true);

        return true;
    }

    /**
     * Kept across submissions so a repeat tap does not stack a second dialog while one is showing.
     */
    Dialog loadingDialog = null;
    protected void submitNickname() {
        final String nickname = nicknameEdit.getText().toString().trim();
        UserInfo info = new UserInfo();
        info.nickname = nickname;
        // The dialog appears only when updateUserInfo returns true; the callback dismisses it
        // before reporting the outcome.
        if (LoginManager.updateUserInfo(info, new LoginManager.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (ErrorCodes.isSuccess(result)) {
                    AppUtils.showShortToastRes(AppResources.string.usererr_nice_success);
                    Intent intent = new Intent();
                    // Trimmed nickname, the same value that was sent.
                    intent.putExtra("result", nickname);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    AppUtils.showShortToastRes(AppResources.string.usererr_nice_filed);
                }
            }
        })) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }
    }
}
