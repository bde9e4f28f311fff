package com.cydedex.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.R;
import com.cydedex.support.widget.InputEditTextView;

import account.LoginManager;

import app.util2.DialogUtils;

/**
 * Entry screen for a new security email. A valid address is passed to AuthSettingActivity as
 * "newEmail", and this screen closes.
 */
public class AuthLeadActivity extends com.cydedex.library.base.BaseActivity implements View.OnClickListener {

    private InputEditTextView emailInput;
    private TextView resendButton;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
    setContentView(R.layout.activity_auth_lead);
    setTitle(getResources().getString(R.string.txt_2_factor_security_email));
    resendButton = findViewById(R.id.bt_resend);
    resendButton.setOnClickListener(this);
     final AuthLeadActivity activity = this;
    emailInput = findViewById(R.id.mEtEmail);
        {
        final Toolbar toolbar = findViewById(R.id.common_toolbar);
        // Leaving through the toolbar asks for confirmation; only the positive button finishes the
        // screen.
        toolbar.setNavigationOnClickListener(v -> {
            DialogUtils.showConfirmDialog(activity, activity.getResources().getString(R.string.txt_2_factor_dialog), R.string.cancel, R.string.diag_txt_leave, new FinishOnOkListener(activity));

        });
    }
}

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_resend) {
        String trim = emailInput.getContent().trim();

        if (TextUtils.isEmpty(trim)) {
            Toast.makeText(this, "Email is empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A loose check: any trimmed text of at least three characters that contains '@' passes,
        // e.g. "a@b".
        if (trim.contains("@") && trim.length() >= 3) {

        // Exact, case-sensitive match against the current security email. The login info and its
        // user must be non-null here.
        if (trim.contentEquals(LoginManager.getLoginInfo().user.security_email)) {
            Toast.makeText(this, "Email has been taken", Toast.LENGTH_SHORT).show();
                return;
        }

            Log.e("aaa", "新邮件   " + trim);
            Intent intent = new Intent(this, AuthSettingActivity.class);
            // The key "newEmail" must match what AuthSettingActivity reads.
            intent.putExtra("newEmail", trim);
            startActivity(intent);
            finish();
            return;
            }
            // Reached for non-empty text that lacks '@' or is shorter than three characters.
            Toast.makeText(this, "Email is invalid.", Toast.LENGTH_SHORT).show();
        }
    }
}
