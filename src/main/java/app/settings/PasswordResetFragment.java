/*
 * Lets the user change the account password through three fields: current, new and confirm. A
 * shared text watcher keeps the title bar's right button enabled only while all three fields are
 * non-empty, and it caches their text in fields. The right button, or Done on the confirm field,
 * checks format, match and reuse; submitPasswordReset then runs a second format check, sets a
 * reset flag in UserPrefs and calls LoginManager.changePassword. On success the returned token
 * replaces the stored one and the encoded new password is saved; on failure the error is shown and
 * the flag is cleared.
 */
package app.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.support.widget.InputEditTextView;

import account.LoginManager;

import app.http.ErrorCodes;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.FileNameUtil;

public class PasswordResetFragment extends com.cydedex.library.base.TitleBarActivity {
    private InputEditTextView currentPwdEdit;
    private InputEditTextView newPwdEdit;
    private InputEditTextView confirmPwdEdit;

    /**
     * Local codes passed only to showError to pick a message.
     */
    private final int ERROR_CURRENT_PWD_EMPTY = 0x1001;
    private final int ERROR_NEW_PWD_EMPTY = 0x1002;
    private final int ERROR_CONFIRM_PWD_EMPTY = 0x1003;
    private final int ERROR_CURRENT_PWD_MISMATCH = 0x1004;
    private final int ERROR_CONFIRM_PWD_MISMATCH = 0x1005;
    private final int ERROR_PWD_FORMAT = 0x1006;
    private final int ERROR_SAME_PWD = 0x1007;

    /**
     * Cached text of the three fields, refreshed by hasEmptyField on each edit and by the Done
     * listener; onRightClick reads these caches instead of the views, which works because the
     * right button is enabled only after the watcher has filled them.
     */
    private String currentPwd;
    private String newPwd;
    private String confirmPwd;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any one empty field disables submit; all three non-empty enable it.
            if (hasEmptyField()) {
                setRightEnabled(false);
            } else {
                setRightEnabled(true);
            }
        }
    };

    private boolean hasEmptyField() {
        currentPwd = currentPwdEdit.getText().toString();
        newPwd = newPwdEdit.getText().toString();
        confirmPwd = confirmPwdEdit.getText().toString();
        return TextUtils.isEmpty(currentPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd);
    }

    Dialog loadingDialog = null;
    /**
     * Uses CommonUtils.isValidPassword, a different check from the isStrongPassword test the
     * callers apply, so a password must pass both to be sent.
     */
    private void submitPasswordReset(final String curretPwd, final String newPwd) {
        boolean rightFormat = CommonUtils.isValidPassword(newPwd);
        if (!rightFormat) {
            AppUtils.showShortToastRes(AppResources.string.txt_account_error_psd);
            return;
        }
        //更新重置密码flag
        UserPrefs.putUserBoolean("key_app_reset_pwd",true);
        // The loading dialog appears only when changePassword returns true. The flag set just
        // above is reset to false in the failure branch, so it stays true only after a successful
        // change or while the request is pending.
        if (LoginManager.changePassword(curretPwd, newPwd, new LoginManager.VerifyIdCallback() {
            @Override
            public void onVerifyIdResult(int result, String mTokenID) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Success also needs a non-empty token; a success code with no token goes to the
                // failure branch.
                if (ErrorCodes.isSuccess(result) && TextUtils.isEmpty(mTokenID) == false) {
                    AppUtils.showShortToastRes(AppResources.string.tip_more_modify_pwd_success);
                    // Puts the new token on the login info before saving it, then keeps an encoded
                    // copy of the new password under "key_user_pwd".
                    LoginManager.getLoginInfo().mTokenID = mTokenID;
                    LoginManager.saveLoginInfo(null);
                    DecodePrefs.putDecodeString("key_user_pwd", FileNameUtil.encode(newPwd));
                    finish();
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                    //更新重置密码flag
                    UserPrefs.putUserBoolean("key_app_reset_pwd",false);
                }
            }
        })) {
            // An existing hidden dialog is shown again instead of being replaced.
            if (loadingDialog == null) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            } else if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * An unknown code leaves str empty, so an empty toast is shown.
     */
    private void showError(int error) {
        String str = "";
        switch (error) {
            case ERROR_CURRENT_PWD_EMPTY:
                str = getResources().getString(AppResources.string.txt_more_modify_pwd_current_pwd_empty);
                break;
            case ERROR_NEW_PWD_EMPTY:
                str = getResources().getString(AppResources.string.txt_more_modify_pwd_new_pwd_empty);
                break;
            case ERROR_CONFIRM_PWD_EMPTY:
                str = getResources().getString(AppResources.string.txt_more_modify_pwd_confirm_pwd_empty);
                break;
            case ERROR_CURRENT_PWD_MISMATCH:
                str = getResources().getString(AppResources.string.txt_more_modify_pwd_current_pwd_not_match);
                break;
            case ERROR_CONFIRM_PWD_MISMATCH:
                str = getResources().getString(AppResources.string.txt_more_modify_pwd_confirm_pwd_not_match);
                break;
            case ERROR_PWD_FORMAT:
                str = getResources().getString(AppResources.string.txt_more_modify_pwd_pwd_error);
                break;
            case ERROR_SAME_PWD:
                str = getResources().getString(AppResources.string.errcode_100000030);
                break;
            default:
                break;
        }
        AppUtils.showShortToast(str);
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        // Checks run in this order: both new entries must pass isStrongPassword, they must match,
        // the encoded current entry must equal the stored password ignoring case, and the current
        // entry must differ from the confirmation. Example: the same text typed in all three
        // fields, once it passes the format and stored-password checks, stops at ERROR_SAME_PWD.
        String oldPassword = LoginManager.getPassword();
        String enPwd = FileNameUtil.encode(currentPwd);
        boolean newPwdRightForamt = CommonUtils.isStrongPassword(newPwd);
        boolean confirmPwdRightForamt = CommonUtils.isStrongPassword(confirmPwd);

        if (newPwdRightForamt == false || confirmPwdRightForamt == false) {
            showError(ERROR_PWD_FORMAT);
            return;
        } else if (newPwd.equals(confirmPwd) == false) {
            showError(ERROR_CONFIRM_PWD_MISMATCH);
            return;
        } else if (enPwd.equalsIgnoreCase(oldPassword) == false) {
            showError(ERROR_CURRENT_PWD_MISMATCH);
            return;
        } else if(currentPwd.equals(confirmPwd)) {
            showError(ERROR_SAME_PWD);
            return;
        }
        submitPasswordReset(currentPwd, newPwd);
    }

    /**
     * Attached only to the confirm field. It hides the soft keyboard, rereads all three fields and
     * runs the same checks as onRightClick, except the comparison against the stored password.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                currentPwd = currentPwdEdit.getText().toString();
                newPwd = newPwdEdit.getText().toString();
                confirmPwd = confirmPwdEdit.getText().toString();

                // With any field empty, control falls through to return false, leaving the Done
                // key's default handling in place.
                if (TextUtils.isEmpty(currentPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
                    setRightEnabled(false);
                } else {
                    setRightEnabled(true);
                    boolean newPwdRightForamt = CommonUtils.isStrongPassword(newPwd);
                    boolean confirmPwdRightForamt = CommonUtils.isStrongPassword(confirmPwd);

                    if (newPwdRightForamt == false || confirmPwdRightForamt == false) {
                        showError(ERROR_PWD_FORMAT);
                        return false;
                    } else if (newPwd.equals(confirmPwd) == false) {
                        showError(ERROR_CONFIRM_PWD_MISMATCH);
                        return false;
                    } else if(currentPwd.equals(confirmPwd)) {
                        showError(ERROR_SAME_PWD);
                        return false;
                    }
                    submitPasswordReset(currentPwd, newPwd);
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(AppResources.string.txt_editpwd_reset);
        setRightEnabled(false);
    }

    @Override
    protected void initViews() {
        currentPwdEdit = findViewById(AppResources.id.edit_current_pwd);
        newPwdEdit = findViewById(AppResources.id.edit_new_pwd);
        confirmPwdEdit = findViewById(AppResources.id.edit_confirm_pwd);

        currentPwdEdit.addTextChangedListener(textWatcher);
        newPwdEdit.addTextChangedListener(textWatcher);
        confirmPwdEdit.addTextChangedListener(textWatcher);

        confirmPwdEdit.setOnEditorActionListener(editorActionListener);
        // Gives all three fields the same typeface so they render alike.
        currentPwdEdit.setTypeface(Typeface.SANS_SERIF);
        newPwdEdit.setTypeface(Typeface.SANS_SERIF);
        confirmPwdEdit.setTypeface(Typeface.SANS_SERIF);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_reset_account_pwd, null);
    }
}
