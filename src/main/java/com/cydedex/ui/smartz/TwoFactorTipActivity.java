/*
 * Asks whether to turn on two-factor sign-in for the email held in AccountHolder.account, shown
 * inside the tip text in the accent color. Next sends a user-info update with enable_2fa set to
 * "1" and opens TwoFactorDoneActivity, while cancel opens RegisterInfoActivity. Either choice
 * finishes this screen.
 */
package com.cydedex.ui.smartz;

import register.AccountHolder;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingBtn;

import account.LoginManager;
import app.http.ErrorCodes;

public class TwoFactorTipActivity extends BaseActivity implements View.OnClickListener {

    private TextView tipView;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ba);
        // The trailing space on head and the leading space on end keep the email apart from the
        // surrounding text.
        final String head = getResources().getString(R.string.txt_2_factor_pre)+" ";
        String content = AccountHolder.account.email;
        final String end = " " + getResources().getString(R.string.txt_2_factor_end);
        LoadingBtn cancel=findViewById(R.id.cancel);
        tipView=findViewById(R.id.mTv_tip);

        SpannableString builder =new SpannableString(head + content + end);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_accent));
        // The span covers exactly the email, so the email must be non-null here because its length
        // is taken. With a 10-character head and a 16-character email, it runs from 10 to 26.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at its edges.
        builder.setSpan(colorSpan, head.length(), head.length() + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(builder);

        cancel.setTextColor(getResources().getColor(R.color.color_accent));

        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next) {
            // The update is built from a fresh UserInfo with only enable_2fa assigned.
            UserInfo info = new UserInfo();
            info.enable_2fa = "1";
            // The screen moves on without waiting for this update. When the callback runs, it sets
            // the local flag to "1" only when resultCode is success.
            LoginManager.updateUserInfo(info, new LoginManager.ResultCallback() {
                @Override
                public void onResult(int resultCode) {
                    if (ErrorCodes.isSuccess(resultCode)) {
                        LoginManager.getLoggedInfo().user.enable_2fa = "1";
                    }
                }
            });
            startActivity(new Intent(TwoFactorTipActivity.this, TwoFactorDoneActivity.class));
            finish();
        } else if (id == R.id.cancel) {
            // Cancel sends no update and leaves enable_2fa as it was.
            startActivity(new Intent(TwoFactorTipActivity.this, RegisterInfoActivity.class));
            finish();
        }
    }
}
