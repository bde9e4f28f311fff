/*
 * Shows the Google Assistant integration screen, whose button opens a fixed linking address in
 * whatever app handles ACTION_VIEW.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity2;

public class GoogleHomeActivity extends BaseActivity2 {
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_google);

        setTitle(getResources().getString(AppResources.string.txt_interation_google_assistant));

        findViewById(AppResources.id.btn_link).setOnClickListener(v -> {

            // The address is constant, so the same link opens on every click, whatever the account
            // state.
            Uri uri = Uri.parse("https://madeby.google.com/home-app/?deeplink=setup/ha_linking?agent_id=YOUR_AGENT_ID");
            Intent it = new Intent( Intent.ACTION_VIEW, uri);
            startActivity(it);
        });
    }
}
