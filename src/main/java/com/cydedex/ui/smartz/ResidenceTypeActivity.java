/*
 * Sends the chosen residence type to the server through LoginManager.setUserRole, then moves on to
 * OnboardingActivity. Each of the four blocks passes an empty user type with a different
 * residence-type string from resources, so only the residence field carries a value in these
 * calls. The request is not awaited: the next screen starts and this one finishes right after the
 * call is issued, whatever the server replies.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.AppResources;

import org.json.JSONObject;

import account.LoginManager;

import app.http.HttpRequestManager;

import com.cydedex.library.base.BaseActivity;

public class ResidenceTypeActivity extends BaseActivity {


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_gg);
        findViewById(AppResources.id.block_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Block 0 sends the primary-residence string. Blocks 1 to 3 send the
                // secondary-residence, vacation-home and investment-property strings in turn.
                setResidenceRole("", getResources().getString(AppResources.string.txt_activitygg_primaryresidence));
                startActivity(new Intent(ResidenceTypeActivity.this, OnboardingActivity.class));
                // Finishing removes this screen from the stack, so back from OnboardingActivity
                // goes straight to the role screen.
                finish();
            }
        });
        findViewById(AppResources.id.block_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResidenceRole("", getResources().getString(AppResources.string.txt_activitygg_secondaryresidence));
                startActivity(new Intent(ResidenceTypeActivity.this, OnboardingActivity.class));
                finish();
            }
        });
        findViewById(AppResources.id.block_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResidenceRole("", getResources().getString(AppResources.string.txt_activitygg_vacationhome));
                startActivity(new Intent(ResidenceTypeActivity.this, OnboardingActivity.class));
                finish();
            }
        });
        findViewById(AppResources.id.block_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResidenceRole("", getResources().getString(AppResources.string.txt_activitygg_investmentproperty));
                startActivity(new Intent(ResidenceTypeActivity.this, OnboardingActivity.class));
                finish();
            }
        });
        findViewById(AppResources.id.mIv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This returns to the role screen that is still open below this one.
                finish();
            }
        });
    }

    /**
     * Passes userType and residenceType through as given. The listener only logs the response at
     * error level and shows the user nothing.
     */
    public void setResidenceRole(String userType, String residenceType) {
        LoginManager.setUserRole(userType, residenceType, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject rspObj) {
                Log.e("aaa", "设置角色   " + rspObj.toString());

            }
        });


    }
}
