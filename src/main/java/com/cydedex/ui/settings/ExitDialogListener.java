/*
 * Dialog button handler that finishes the given AuthSettingActivity only for the positive button;
 * any other button does nothing here.
 */
package com.cydedex.ui.settings;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
    final AuthSettingActivity activity;

    ExitDialogListener(AuthSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.finish();
        }
    }
}
