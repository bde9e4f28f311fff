/*
 * Choice screen with three tap targets: next opens RegisterActivity, the underlined reset link
 * opens RegisterInfoActivity, and back finishes this screen. Both forward paths leave this screen
 * on the back stack.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

public class ResetOptionActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activty_d);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.mTv_reset).setOnClickListener(this);
        findViewById(R.id.mIv_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.mTv_reset)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next) {
            startActivity(new Intent(ResetOptionActivity.this, com.cydedex.ui.smartz.RegisterActivity.class));
        } else if (id == R.id.mTv_reset) {
            startActivity(new Intent(ResetOptionActivity.this, RegisterInfoActivity.class));
        }else if (id==R.id.mIv_back){
            finish();
        }
    }
}
