/*
 * Shows a web page in BrowserFragment2, taking the address as it stands from the "trialurl" string
 * extra, and places the fragment in the fragment_content container. The toolbar home button is
 * sent to the fragment's goBack.
 */
package com.cydedex.ui.smartz.subscribe;

import app.browser.BrowserFragment2;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

public class SubscribeLeadActivityNew extends BaseActivity {

    private BrowserFragment2 leadFragment;
    String trialUrl = "";

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test);
        setTitle(R.string.title_events_alert_detail);
        // getStringExtra gives null when the extra is absent, and that null goes on to newInstance
        // as is.
        trialUrl = getIntent().getStringExtra("trialurl");
        Log.e("---", "接受参数    " + trialUrl);
        leadFragment = BrowserFragment2.newInstance(" ", trialUrl);
        showFragment(leadFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home is handed to the fragment's goBack and reported as not handled by returning
            // false; every other item returns true with no action.
            leadFragment.goBack();
            Log.e("aaa", "=================  home");
            return false;
        }
        return true;
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit schedules the replace on the main thread rather than running it at once.
        transaction.commit();
    }

}
