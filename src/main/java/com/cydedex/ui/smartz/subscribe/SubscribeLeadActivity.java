/*
 * Opens a subscription web page inside BrowserFragment2, whose URL comes from
 * UrlConfig.subscribeUrl chosen by two int extras. The fragment is swapped into the
 * fragment_content container, and the toolbar home button is sent to the fragment's goBack.
 */
package com.cydedex.ui.smartz.subscribe;

import app.browser.BrowserFragment2;
import app.http.UrlConfig;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

public class SubscribeLeadActivity extends BaseActivity {

    private BrowserFragment2 leadFragment;
    /**
     * Read from the "cloud_device_key" extra; only the value 1 makes getPlanText pass 0 as the
     * second argument, and any other value passes 1.
     */
    int lowPowerFlag = 0;
    /**
     * Read from "cloud_trial_key" and passed unchanged as the first argument of
     * UrlConfig.subscribeUrl.
     */
    int trialFlag = 0;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test);
        setTitle(R.string.title_events_alert_detail);
        lowPowerFlag = getIntent().getIntExtra("cloud_device_key", 0);
        trialFlag = getIntent().getIntExtra("cloud_trial_key", 0);
        Log.e("aaa", "接受参数   是否是低功耗    " + lowPowerFlag + "    是否是试用  " + trialFlag);
        // getPlanText reads both flags, so it has to run after they are read above.
        leadFragment = BrowserFragment2.newInstance(" ", getPlanText());
        showFragment(leadFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            leadFragment.goBack();
            return false;
        }
        return true;
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }


    /**
     * With no extras both flags default to 0, so the result is UrlConfig.subscribeUrl(0, 1).
     */
    public String getPlanText() {
        String s = "";
        if (lowPowerFlag == 1) {
            //低功耗
            s = UrlConfig.subscribeUrl(trialFlag, 0);
        } else {
            s = UrlConfig.subscribeUrl(trialFlag, 1);
        }

        Log.e("aaa", "===   " + s);

        return s;
    }


}
