/*
 * Handles the confirmation dialog for turning off two-factor authentication. The positive button
 * sends the given UserInfo update. Any other button sets ignoreSwitchChange and toggles the switch
 * back, so that AuthFragment's listener skips that toggle.
 */
package app.me;

import android.content.DialogInterface;

import com.cydedex.data.UserInfo;

class AuthDialogListener implements DialogInterface.OnClickListener {

    final AuthFragment fragment;
    final UserInfo info;

    AuthDialogListener(AuthFragment fragment, UserInfo info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.updateUserInfo(info);
        } else {
            fragment.ignoreSwitchChange = true;
            fragment.loadingSwitch.toggle();
        }

    }
}
