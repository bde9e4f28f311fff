/*
 * Takes the result of a firmware upgrade request made from the upgrade dialog: on success it
 * closes the fragment's dialog and opens the update screen for the device, otherwise it shows the
 * error message as a short toast.
 */
package app.multicamera;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.AppUtils;

class UpgradeConfirmCallback implements MomentCallbacks.ResultListener {
    final SingleUpgradeClickListener upgradeClickListener;

    UpgradeConfirmCallback( SingleUpgradeClickListener upgradeClickListener ) {
        this.upgradeClickListener = upgradeClickListener;
    }

    @Override
    public void onResult( int errorCode ) {
        if ( ErrorCodes.isSuccess( errorCode ) ) {
            // The dialog field may already be null after other code has dismissed and cleared it.
            if ( upgradeClickListener.fragment.dialog != null ) {
                // dismiss Dialog
                upgradeClickListener.fragment.dialog.dismiss();
                upgradeClickListener.fragment.dialog = null;
            }
            upgradeClickListener.fragment.openUpdateActivity( upgradeClickListener.item );
        } else {
            AppUtils.showShortToast( ErrorCodes.getErrorMessage( errorCode ) );
        }
    }
}
