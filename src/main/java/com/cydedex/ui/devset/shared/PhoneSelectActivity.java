/*
 * Shows the phone-select layout under the share-to-contacts title and adds no behaviour of its
 * own.
 */
package com.cydedex.ui.devset.shared;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;

public class PhoneSelectActivity extends BaseActivity2 {
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_phone_select);

        setTitle(R.string.share_to_contacts_friends);
    }
}
