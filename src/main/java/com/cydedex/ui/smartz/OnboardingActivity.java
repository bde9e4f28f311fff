/*
 * Shows an intro screen that forwards to HomeActivity on "next" and closes on back.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.AppResources;

import com.cydedex.library.base.BaseActivity;

public class OnboardingActivity extends BaseActivity  {


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_j);

        findViewById(AppResources.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This activity is not finished here, so pressing back from HomeActivity returns
                // to this screen.
                startActivity(new Intent(OnboardingActivity.this, HomeActivity.class));

            }
        });
        findViewById(AppResources.id.mIv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen, so the previous screen in the stack reappears.
                finish();
            }
        });
    }
}
