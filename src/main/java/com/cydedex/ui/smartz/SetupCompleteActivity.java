/*
 * Final setup screen, opened from the landlord and property-manager choices. "next" opens
 * MainActivity and the back icon closes this screen.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.AppResources;
import com.cydedex.ui.MainActivity;

import com.cydedex.library.base.BaseActivity;

public class SetupCompleteActivity extends BaseActivity {


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_k);

        findViewById(AppResources.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No flags are set and this activity is not finished, so it stays below
                // MainActivity in the task.
                startActivity(new Intent(SetupCompleteActivity.this, MainActivity.class));
            }
        });
        findViewById(AppResources.id.mIv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
