/*
 * Confirmation screen whose only action is the next button, which opens RegisterInfoActivity and
 * finishes this screen so back does not return here.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

public class TwoFactorDoneActivity extends BaseActivity {
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bb);
        findViewById(R.id.next).setOnClickListener(v -> {
            startActivity(new Intent(TwoFactorDoneActivity.this, RegisterInfoActivity.class));
            finish();
        });

    }
}
