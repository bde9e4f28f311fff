/*
 * Lets the user edit their nickname and save it through UserManager. Input on the EditText inside
 * InputEditTextView is capped at 32 weighted units, in which each character matched by
 * getChineseCount counts twice. A text watcher re-evaluates the save button after each edit.
 * Saving sends a UserInfo carrying only the trimmed nickname and shows a loading dialog while the
 * request is pending. On success it returns the nickname under the "result" extra with RESULT_OK
 * and finishes.
 */
package com.cydedex.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.InputEditTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改昵称界面
 */
public class ModifyNicknameActivity extends BaseSwipeSaveCancelActivity
{
    private InputEditTextView mEditText;

    /**
     * Calls checkSubmit after each edit so the save button follows the text.
     */
    private TextWatcher myWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            checkSubmit();
        }
    };

    Dialog mLoadingDlg = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState ) {
        setContentView( R.layout.activity_modify_nickname );
        setTitle(R.string.nickname);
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
        onSubmit();
    }

    private void initView()
    {
        mEditText = findViewById(R.id.nicename_username);

        UserInfo user = UserManager.currUser();
        // The stored nickname is set before the watcher and filter are attached, so it is not
        // weighed against the 32-unit limit and does not enable save.
        if(user!=null&&!TextUtils.isEmpty(user.nickname))
        {
            mEditText.setText(user.nickname);
        }
        mEditText.addTextChangedListener(myWatcher);

        InputFilter[] filters = {new NameLengthFilter(32)};
        // The filter goes on the EditText that getEditText returns, the same one checkSubmit tests
        // for emptiness.
        mEditText.getEditText().setFilters(filters);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // 隐藏输入法
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive())
                    {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
                    }
                    // 调用提交函数
                    if( checkSubmit() )
                    {
                        onSubmit();
                        return true;
                    }
                }
                return false;
            }
        });

        // Save stays disabled after loading until the first edit re-runs checkSubmit.
        setRightItemEnable( false);
    }

    public boolean checkSubmit()
    {
        if ( checkEditIsNull(mEditText.getEditText()))
        {
            setRightItemEnable(false);
            return false;
        }
        else
        {
            setRightItemEnable(true);
            return true;
        }
    }

    private int getChineseCount(String str)
    {
        String regEx = "[\\u4e00-\\u9fa5]";
        int count = 0;
        // With no capture groups, groupCount is zero, so the inner loop adds exactly one per
        // match.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        while (m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
                count = count + 1;
            }
        }
        return count;
    }
    class NameLengthFilter implements InputFilter
    {
        int MAX_EN;
        public NameLengthFilter(int mAX_EN)
        {
            MAX_EN = mAX_EN;
        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend)
        {
            // The current text less the replaced range plus the whole insertion is weighed. For example, "ab中"
            // weighs 4. An insertion that would exceed the limit is dropped entirely.
            int destCount=dest.toString().length()-(dend-dstart)+getChineseCount(dest.toString())-getChineseCount(dest.subSequence(dstart,dend).toString());
            // start and end are ignored, so the whole source is weighed. Example: with 30 units
            // present, pasting "中" (weight 2) reaches 32 and is kept, while pasting "中a" (weight
            // 3) would reach 33 and is dropped.
            int sourceCount=source.toString().length()+getChineseCount(source.toString());
            if (destCount + sourceCount <= MAX_EN )
            {
                return source;
            }
            else
            {
                return "";
            }
        }
    }

    protected void onSubmit()
    {
        // The trimmed text is what gets sent and returned, so leading or trailing spaces are not
        // sent.
        final String newNicername= mEditText.getText().toString().trim();
        UserInfo userInfo = new UserInfo();
        userInfo.nickname=newNicername;
        boolean bRet = UserManager.modifyProfile( userInfo, new UserManager.OnUserListener()
        {
            @Override
            public void onResult( int ret )
            {
                // Dismissal comes first, so the dialog closes whether the update succeeded or
                // failed.
                if ( mLoadingDlg != null && mLoadingDlg.isShowing() )
                    mLoadingDlg.dismiss();
                if (NetUtil.IsSuccess(ret))
                {
                    UIHelper.showToast( ModifyNicknameActivity.this, R.string.usererr_nice_success);
                    Intent intent = new Intent();
                    intent.putExtra("result", newNicername);
                    ModifyNicknameActivity.this.setResult( RESULT_OK,intent);
                    finish();
                }
                else
                {
                    UIHelper.showToast( ModifyNicknameActivity.this, R.string.usererr_nice_filed);
                }
            }
        } );
        // The loading dialog is shown only when the request was accepted and none is showing.
        if ( bRet && ( mLoadingDlg == null || !mLoadingDlg.isShowing() ) )
            mLoadingDlg = DlgHelper.showLoadingDlg( ModifyNicknameActivity.this );
    }

    // 检查编辑框文字是否为空
    private boolean checkEditIsNull(EditText e) {
        String str;
        // Whitespace-only input counts as empty, so it cannot be submitted.
        str = e.getText().toString().trim();
        return TextUtils.isEmpty(str);
    }

}
