package com.cydedex.ui.settings;

import android.content.DialogInterface;

/**
 * Finishes the given activity only on the positive button; any other button does nothing here.
 */
class FinishOnOkListener implements DialogInterface.OnClickListener {
    final AuthLeadActivity activity;

    FinishOnOkListener(AuthLeadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            activity.finish();
        }
    }
}
