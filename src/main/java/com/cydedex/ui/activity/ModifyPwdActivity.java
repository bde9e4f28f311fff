/*
 * Lets the user change their password through three fields: the current password, the new one, and
 * a confirmation. A text watcher re-reads all three fields into the cached strings on every edit
 * and enables the save item only when none is empty. Submission starts either from the save item
 * or from the keyboard's Done action on the confirm field. Both paths run similar checks and then
 * hand the pair to onSubmitModifyPwd, which calls UserManager.modifyPassword and shows a loading
 * dialog until the callback reports success (toast and close) or an error toast. Only the
 * save-item path also compares the MD5 of the entered current password with
 * UserManager.password().
 */
package com.cydedex.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FuncUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.InputEditTextView;

/**
 * 修改密码页面
 */
public class ModifyPwdActivity extends BaseSwipeSaveCancelActivity {

    // 原始密码为空
    private static final int CURRENT_PWD_EMPTY = 0x1001;
    // 新密码为空
    private static final int NEW_PWD_EMPTY = 0x1002;
    // 确认密码为空
    private static final int CONFIRM_PWD_EMPTY = 0x1003;
    // 原始密码与输入密码不匹配
    private static final int CURRENT_PWD_NOTSAME = 0x1004;
    // 密码和确认密码不匹配
    private static final int CONFIRM_PWD_NOTSAME = 0x1005;
    // 密码不可用
    private static final int PWD_ERROR = 0x1006;
    // 原始密码与新密码不能相同
    private static final int CONFIRM_PWD_NOTSAME_SAME = 0x1007;

    // 原始密码编辑框
    protected InputEditTextView mEditCurrentPwd;
    // 新密码编辑框
    protected InputEditTextView mEditNewPwd;
    // 确认密码编辑框
    protected InputEditTextView mEditConfirmPwd;

    /**
     * Loading dialog for a pending modifyPassword request. It is opened after a request is
     * accepted and dismissed in that request's callback.
     */
    Dialog mLoadingdlg = null;

    // 原始密码
    private String strCurrentPwd;
    // 新密码
    private String strPassword;
    // 确认密码
    private String strConfirmPwd;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_modify_pwd);
        setTitle(R.string.txt_start_login_edithint_pwd);
        // Save starts disabled because all three fields are empty; afterTextChanged enables it
        // once each field has text.
        setRightItemEnable(false);
        initView();
        startActionMode();
    }

    @Override
    protected void onClickLeftItem() {
        finish();
    }

    @Override
    protected void onClickRightItem() {
        // The strings read here are the ones cached by checkEditTextIsEmpty on the last edit. Save
        // is only enabled while all three are non-empty, so they hold the current field contents.
        String mMD5Pwd = UserManager.password();
        String mMD5Current = FuncUtils.MD5(strCurrentPwd);
        // Checks run in a fixed order. First the format check, then new versus confirm, then the
        // current password's hash against the stored one, then current versus new. Only the first
        // failing check produces a toast. Example: current "abc123", new "xyz789", confirm
        // "xyz788" reports CONFIRM_PWD_NOTSAME without the hash ever being compared.
        if (Utils.pswIsAvailable(strCurrentPwd) && Utils.pswIsAvailable(strPassword) && Utils.pswIsAvailable(strConfirmPwd)) {
            if (!strPassword.equals(strConfirmPwd)) {
                setError(CONFIRM_PWD_NOTSAME);
            } else if (!mMD5Current.equalsIgnoreCase(mMD5Pwd)) {
                setError(CURRENT_PWD_NOTSAME);
            } else if (strCurrentPwd.equals(strConfirmPwd)) {
                setError(CONFIRM_PWD_NOTSAME_SAME);
            } else {
                onSubmitModifyPwd(strCurrentPwd, strPassword);
            }
        } else {
            setError(PWD_ERROR);
        }
    }

    /**
     * All three fields share one watcher, so any edit re-evaluates the save item. Only the confirm
     * field gets the Done handler, so pressing Done there is the keyboard submit.
     */
    private void initView() {
        mEditCurrentPwd = findViewById(R.id.edit_current_pwd);
        mEditNewPwd = findViewById(R.id.edit_new_pwd);
        mEditConfirmPwd = findViewById(R.id.edit_confirm_pwd);
        mEditCurrentPwd.addTextChangedListener(textWatcher);
        mEditNewPwd.addTextChangedListener(textWatcher);
        mEditConfirmPwd.addTextChangedListener(textWatcher);
        mEditConfirmPwd.setOnEditorActionListener(mActionListener);
        // 密码输入框使用无衬线字体
		mEditCurrentPwd.setTypeface(Typeface.SANS_SERIF);
		mEditNewPwd.setTypeface(Typeface.SANS_SERIF);
		mEditConfirmPwd.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are required by the interface.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // checkEditTextIsEmpty also refreshes the three cached strings, so it must run on
            // every edit even though only its result is used here.
            if (checkEditTextIsEmpty()) {
                setRightItemEnable(false);
            } else {
                setRightItemEnable(true);
            }
        }
    };

    private TextView.OnEditorActionListener mActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Other IME actions fall through to return false and get default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    // Hides the soft keyboard before validating, so error toasts are not covered
                    // by it.
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                // Reads the fields again directly rather than trusting the cache, because this
                // path can run before the save item was ever enabled.
                strCurrentPwd = mEditCurrentPwd.getText().toString();
                strPassword = mEditNewPwd.getText().toString();
                strConfirmPwd = mEditConfirmPwd.getText().toString();
                if (!TextUtils.isEmpty(strCurrentPwd) && !TextUtils.isEmpty(strPassword) && !TextUtils.isEmpty(strConfirmPwd)) {
                    setRightItemEnable(true);
                    if (Utils.pswIsAvailable(strCurrentPwd) && Utils.pswIsAvailable(strPassword) && Utils.pswIsAvailable(strConfirmPwd)) {

                        if (!strPassword.equals(strConfirmPwd)) {
                            setError(CONFIRM_PWD_NOTSAME);
                        } else if (strCurrentPwd.equals(strConfirmPwd)) {
                            setError(CONFIRM_PWD_NOTSAME_SAME);
                        } else {
                            onSubmitModifyPwd(strCurrentPwd, strPassword);
                            // Returning true consumes Done only when a submit started. On any
                            // validation failure the event is left to the default handler.
                            return true;
                        }
                    } else {
                        setError(PWD_ERROR);
                    }
                } else {
                    setRightItemEnable(false);
                }

            }
            return false;
        }
    };

    /**
     * Re-checks the new password's format because the Done path and the save path both funnel
     * here. A failure shows txt_account_error_psd instead of calling the server.
     */
    private void onSubmitModifyPwd(String oldPwd, String newPwd) {
        /**
         * 更改用户密码
         */
        if (!Utils.pswIsAvailable(newPwd)) {
            setErrorHint(R.string.txt_account_error_psd);
        } else {
            // bRet reports whether UserManager accepted the request. The callback dismisses the
            // loading dialog, then either toasts success and closes the screen or toasts NetUtil's
            // description of err.
            boolean bRet = UserManager.modifyPassword(oldPwd, newPwd, new UserManager.OnUserListener() {
                @Override
                public void onResult(int err) {
                    if (mLoadingdlg != null && mLoadingdlg.isShowing()) {
                        mLoadingdlg.dismiss();
                    }

                    if (NetUtil.IsSuccess(err)) {
                        UIHelper.showToast(ModifyPwdActivity.this, R.string.tip_more_modify_pwd_success);
                        finish();
                    } else {
                        UIHelper.showToast(ModifyPwdActivity.this, NetUtil.errorDetail(err));
                    }
                }
            });
            // The dialog opens only for an accepted request, and never stacks on one that is
            // already showing.
            if (bRet && (mLoadingdlg == null || !mLoadingdlg.isShowing())) {
                mLoadingdlg = DlgHelper.showLoadingDlg(this);
            }
        }
    }

	/*
     * 显示错误信息
	 */

    public void setErrorHint(int resid) {
        // Shows a string resource as a short toast.
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps one of the error codes above to its string resource and toasts it. A code without a
     * case leaves errorInfo as "", so an empty toast appears.
     */
    private void setError(int errorid) {
        String errorInfo = "";
        switch (errorid) {
            case CURRENT_PWD_EMPTY:
                errorInfo = getResources().getString(R.string.txt_more_modify_pwd_current_pwd_empty);
                break;
            case NEW_PWD_EMPTY:
                errorInfo = getResources().getString(R.string.txt_more_modify_pwd_new_pwd_empty);
                break;
            case CONFIRM_PWD_EMPTY:
                errorInfo = getResources().getString(R.string.txt_more_modify_pwd_confirm_pwd_empty);
                break;
            case CURRENT_PWD_NOTSAME:
                errorInfo = getResources().getString(R.string.txt_more_modify_pwd_current_pwd_not_match);
                break;
            case CONFIRM_PWD_NOTSAME:
                errorInfo = getResources().getString(R.string.txt_more_modify_pwd_confirm_pwd_not_match);
                break;
            case PWD_ERROR:
                errorInfo = getResources().getString(R.string.txt_more_modify_pwd_pwd_error);
                break;
            case CONFIRM_PWD_NOTSAME_SAME:
                errorInfo = getResources().getString(R.string.errcode_100000030);
                break;
            default:
                break;
        }
        Toast.makeText(this, errorInfo, Toast.LENGTH_SHORT).show();
    }

    /**
     * Side effect: overwrites strCurrentPwd, strPassword and strConfirmPwd with the current field
     * text. It returns true if any of the three is empty.
     */
    private boolean checkEditTextIsEmpty() {

        strCurrentPwd = mEditCurrentPwd.getText().toString();
        strPassword = mEditNewPwd.getText().toString();
        strConfirmPwd = mEditConfirmPwd.getText().toString();
        if (TextUtils.isEmpty(strCurrentPwd) || TextUtils.isEmpty(strPassword) || TextUtils.isEmpty(strConfirmPwd)) {
            return true;
        }

        return false;
    }
}
