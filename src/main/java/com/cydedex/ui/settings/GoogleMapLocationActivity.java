/*
 * Shows the map location layout and closes itself when a result for request code 153 comes back.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity;

public class GoogleMapLocationActivity extends BaseActivity {

    private void initMap() {
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_google_map_location);
        initMap();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches finish, so the returned data is never read; other request codes only reach
        // the superclass.
        if (requestCode == 153) {
            if (data == null) {
                finish();
                return;
            } else {
                finish();
            }
        }
    }

}
