/*
 * Confirms that two-factor setup worked. Its only button leaves registration through goToMain,
 * which works the same way as in RegisterAuthActivity.
 */
package com.cydedex.ui.login.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

public class RegisterAuthOkActivity extends BaseActivity  {


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bb);
        findViewById(R.id.next).setOnClickListener(view -> goToMain());
    }

    protected void goToMain()
    {
        // The EventMessage is sent before the next screen starts. The guide is picked only when
        // shouldShowAppGuide is true and isImportBrand is false.
        NavigationHelper.openPlayer(new EventMessage(321));

        setResult(Activity.RESULT_OK);

        if (BrandConfig.shouldShowAppGuide() && !BrandConfig.isImportBrand())
        {
            startActivity(new Intent(mContext, IntroduceActivity.class));
        }
        else
        {
            startActivity(new Intent(mContext, MainActivity.class));
        }
        finish();
    }
}
