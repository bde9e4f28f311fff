/*
 * Shows a placeholder screen whose back icon closes it. The class's own click handler is empty, so
 * only the back icon responds to taps.
 */
package com.cydedex.ui.smartz;

import android.os.Bundle;
import android.view.View;

import com.cydedex.AppResources;

import com.cydedex.library.base.BaseActivity;

public class ComingSoonActivity extends BaseActivity  implements View.OnClickListener {


    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.fragment_come_soon);
        // finish() removes only this screen, so whichever activity launched it reappears.
        findViewById(AppResources.id.mIv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
