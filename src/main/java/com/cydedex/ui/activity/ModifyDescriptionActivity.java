/*
 * Lets the user edit their profile description and save it through UserManager. A length filter
 * caps the text at 60 weighted units, in which each character matched by getChineseCount counts
 * twice. A text watcher keeps the remaining-units label and the save button in step with each
 * edit. Saving sends a UserInfo carrying only the trimmed description and shows a loading dialog
 * while the request is pending. On success it returns the text under the "result" extra with
 * RESULT_OK and finishes.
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
import android.view.View;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyDescriptionActivity extends BaseSwipeSaveCancelActivity
{
    private EditText mEditText;
    private TextView mTvEnableInputCharNum;
    /**
     * Success label that checkSubmit hides again on every edit.
     */
    private TextView modify_success_text;

    /**
     * Runs after each accepted edit, so the counter and the save button follow the current text.
     */
    final TextWatcher myWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s)
        {
            setEnableInputCharNum();
            checkSubmit();
        }
    };

    Dialog mLoadingDlg = null;

    @Override
    protected void initViewsAndEvents( Bundle savedInstanceState ) {
        setContentView( R.layout.activity_modify_description );
        setTitle( R.string.txt_user_desceription);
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

    protected void initView()
    {
        modify_success_text=findViewById(R.id.description_success_text);
        mEditText = findViewById(R.id.description_username);
        mTvEnableInputCharNum = findViewById(R.id.enable_input_desc_char_num);

        UserInfo user = UserManager.currUser();
        // The current description is set before the watcher and filter are attached, so it neither
        // triggers checkSubmit nor passes through the 60-unit check; the counter is therefore
        // refreshed by hand right after.
        if (user != null && !TextUtils.isEmpty(user.about)) {
            mEditText.setText(user.about);
            mEditText.setSelection(user.about.length());
        }
        setEnableInputCharNum();
        mEditText.addTextChangedListener( myWatcher);

        InputFilter[] filters = { new NameLengthFilter(60) };
        mEditText.setFilters(filters);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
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

        // Save starts disabled even when a description was loaded, and stays off until the first
        // edit runs checkSubmit.
        setRightItemEnable( false);
    }

    public boolean checkSubmit()
    {
        // Any edit hides the success label before the save button is re-evaluated.
        modify_success_text.setVisibility(View.INVISIBLE);
        if ( checkEditIsNull( mEditText ) )
        {
            setRightItemEnable(false);
            return false;
        }
        else
        {
            setRightItemEnable( true);
            return true;
        }
    }

    private int getChineseCount(String str) {

        String regEx = "[\\u4e00-\\u9fa5]";
        int count = 0;
        // The pattern has no capture groups, so groupCount is zero and each match adds exactly
        // one.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        while (m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
                count = count + 1;
            }
        }
        return count;
    }

    class NameLengthFilter implements InputFilter {
        int MAX_EN;

        public NameLengthFilter(int mAX_EN) {
            MAX_EN = mAX_EN;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // The current text less the replaced range plus the whole insertion is weighed. When the total is too
            // large, the insertion is rejected outright, not truncated.
            int destCount = dest.toString().length() - (dend - dstart) + getChineseCount(dest.toString()) - getChineseCount(dest.subSequence(dstart, dend).toString());
            // The insertion is weighed as a whole, ignoring start and end. Example: with "abc"
            // present and "中中" typed, destCount is 3 and sourceCount is 4, so 7 is within 60 and
            // the input is kept.
            int sourceCount = source.toString().length() + getChineseCount(source.toString());
            if (destCount + sourceCount > MAX_EN) {

                return "";
            } else {
                return source;
            }
        }
    }

    private void setEnableInputCharNum() {
        int countNum = getChineseCount(mEditText.getText().toString());
        countNum+=mEditText.getText().length();
        // Uses the same weighting as the filter, so "ab中" shows 56.
        mTvEnableInputCharNum.setText("" + (60 - countNum));// 剩余可输入字符数
    }

    protected void onSubmit()
    {
        // The trimmed text is both sent and returned as the result, so surrounding spaces are
        // dropped even though the counter weighed them.
        final String newDescription = mEditText.getText().toString().trim();
        UserInfo userInfo = new UserInfo();
        userInfo.about = newDescription;
        boolean bRet = UserManager.modifyProfile( userInfo, new UserManager.OnUserListener()
        {
            @Override
            public void onResult( int ret ) {
                // The dialog is dismissed before the outcome is checked, so it closes on failure
                // too.
                if ( mLoadingDlg != null && mLoadingDlg.isShowing() )
                    mLoadingDlg.dismiss();

                if (NetUtil.IsSuccess(ret))
                {
                    //修改成功处理
                    UIHelper.showToast( ModifyDescriptionActivity.this, R.string.usererr_desceription_success);
                    Intent intent = new Intent();
                    intent.putExtra("result", newDescription);
                    ModifyDescriptionActivity.this.setResult( RESULT_OK,intent);
                    finish();
                }
                else
                {
                    // 修改失败处理
                    UIHelper.showToast( ModifyDescriptionActivity.this, R.string.usererr_desceription_failed);
                }
            }
        });
        // The loading dialog is shown only when the request was accepted and none is showing.
        if ( bRet && ( mLoadingDlg == null || !mLoadingDlg.isShowing() ) )
            mLoadingDlg = DlgHelper.showLoadingDlg( ModifyDescriptionActivity.this );
    }

    // 检查编辑框文字是否为空
    private boolean checkEditIsNull(EditText e) {
        String str;
        // Trimming makes whitespace-only text count as empty, which keeps save disabled.
        str = e.getText().toString().trim();
        return TextUtils.isEmpty(str);
    }
}
