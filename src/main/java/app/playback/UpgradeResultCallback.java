/*
 * Handles the result of starting an upgrade from CruiseUpgradeConfirmListener. On success it
 * dismisses and clears the fragment's confirmDialog, if one is open, and opens the update screen
 * for the listener's device; otherwise it toasts the error text for the code.
 */
package app.playback;

import app.http.ErrorCodes;
import app.util2.AppUtils;

import app.api.MomentCallbacks;

final class UpgradeResultCallback implements MomentCallbacks.ResultListener {
    final CruiseUpgradeConfirmListener confirmListener;
    UpgradeResultCallback(CruiseUpgradeConfirmListener confirmListener) {
        this.confirmListener  = confirmListener;
    }

    @Override
    public void onResult(int resultCode) {
        if (ErrorCodes.isSuccess(resultCode)) {
            if (confirmListener.fragment.confirmDialog != null) {
                confirmListener.fragment.confirmDialog.dismiss();
                confirmListener.fragment.confirmDialog = null;
            }
            confirmListener.fragment.openUpdateActivity(confirmListener.device);
        } else {
            AppUtils.showShortToast(ErrorCodes.getErrorMessage(resultCode));
        }
    }

}
