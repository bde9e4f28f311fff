/*
 * Result handler for an upgrade started by UpgradeConfirmListener. On success it dismisses and
 * clears the fragment's confirmDialog and opens the update screen for the device; otherwise it
 * shows a toast with the error message for the code.
 */
package app.playback;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.AppUtils;

class UpgradeResultListener implements MomentCallbacks.ResultListener {
    final UpgradeConfirmListener list;

    UpgradeResultListener(UpgradeConfirmListener parent) {
        list = parent;
    }

    @Override
    public void onResult(int err) {
        if (ErrorCodes.isSuccess(err)) {
            if (list.fragment.confirmDialog != null) {
                list.fragment.confirmDialog.dismiss();
                list.fragment.confirmDialog = null;
            }
            list.fragment.openUpdateActivity(list.device);
        } else {
            AppUtils.showShortToast(ErrorCodes.getErrorMessage(err));
        }
    }
}
