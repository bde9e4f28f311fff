/*
 * Handles the reply to an upgrade started by UpgradeClickListener: success closes the fragment's
 * tracked dialog and opens the update screen, and failure shows the error as a toast.
 */
package app.multicamera;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.AppUtils;

class UpgradeResultCallback implements MomentCallbacks.ResultListener {
    final UpgradeClickListener listener;

    UpgradeResultCallback(UpgradeClickListener clickListener) {
        this.listener = clickListener;
    }

    @Override
    public void onResult(int result) {
        if (ErrorCodes.isSuccess(result)) {
            // The dialog may already have been cleared, so it is dismissed only if still set.
            if (listener.fragment.dialog != null) {
                listener.fragment.dialog.dismiss();
                listener.fragment.dialog = null;
            }
            listener.fragment.startUpdateActivity(listener.item);
        } else {
            AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
        }
    }
}
