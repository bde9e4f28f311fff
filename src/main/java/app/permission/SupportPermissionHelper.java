/*
 * Base class for permission helpers whose host has a support FragmentManager. It shows the
 * rationale as a RationaleDialogFragmentCompat. It does not add a second one while one with its
 * tag is already present. The subclass decides which manager is used.
 */
package app.permission;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

/**
 * Base helper for hosts that provide a support FragmentManager.
 */
public abstract class SupportPermissionHelper extends PermissionHelper {

    /**
     * The host must match what the subclass's getSupportFragmentManager casts it to.
     */
    public SupportPermissionHelper(Object host) {
        super(host);
    }

    @Override
    public void showRationale(@NonNull String rationale,
                              @NonNull String positiveButton,
                              @NonNull String negativeButton,
                              int theme,
                              int requestCode,
                              @NonNull String... perms) {

        // Check if fragment is already showing
        FragmentManager fm = getSupportFragmentManager();
        // Prevents stacking a second rationale dialog on repeated calls. The tag must equal the
        // one passed to showAllowingStateLoss below.
        Fragment fragment = fm.findFragmentByTag("RationaleDialogFragmentCompat");
        if (fragment instanceof RationaleDialogFragmentCompat) {
            Log.d("BSPermissionsHelper", "Found existing fragment, not showing rationale.");
            return;
        }
        // showAllowingStateLoss lets the dialog commit even after the host has saved its state.
        RationaleDialogFragmentCompat.newInstance(rationale, positiveButton, negativeButton, theme, requestCode, perms)
                .showAllowingStateLoss(fm, "RationaleDialogFragmentCompat");
    }

    /**
     * The Activity helper returns its activity's support manager, and the Fragment helper returns
     * the fragment's child manager.
     */
    public abstract FragmentManager getSupportFragmentManager();
}
