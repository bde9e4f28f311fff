/*
 * Implements PermissionHelper for a framework Activity host. Rationale checks and permission
 * requests go through ActivityCompat. The rationale dialog is a framework RationaleDialogFragment,
 * shown at most once at a time through the activity's framework FragmentManager.
 */
package app.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import pub.devrel.easypermissions.RationaleDialogFragment;

/**
 * Helper for accessing permission methods on the Activity.
 */
class ActivityPermissionHelper extends PermissionHelper {

    /**
     * PermissionHelper.of picks this class on API 23+ when the activity is not an
     * AppCompatActivity.
     */
    public ActivityPermissionHelper(Activity host) {
        super(host);
    }

    @Override
    public boolean shouldShowRationale(@NonNull String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(((Activity) getHost()), perm);
    }

    @Override
    public void showRationale(@NonNull String rationale,
                              @NonNull String positiveButton,
                              @NonNull String negativeButton,
                              int theme,
                              int requestCode,
                              @NonNull String... perms) {
        // Check if fragment is already showing
        FragmentManager fm = ((Activity) getHost()).getFragmentManager();
        // Repeated calls while the dialog is up would otherwise stack a second rationale dialog.
        // The lookup tag must equal the one used in showAllowingStateLoss below.
        Fragment fragment = fm.findFragmentByTag("RationaleDialogFragment");
        if (fragment instanceof RationaleDialogFragment) {
            Log.d("ActPermissionHelper", "Found existing fragment, not showing rationale.");
            return;
        }
        // showAllowingStateLoss lets the dialog commit even after the activity has saved its
        // state.
        RationaleDialogFragment.newInstance(positiveButton, negativeButton, rationale, theme, requestCode, perms)
                .showAllowingStateLoss(fm, "RationaleDialogFragment");
    }

    @Override
    public void directlyRequestPermissions(int requestCode, @NonNull String... perms) {
        // The result comes back through the activity's onRequestPermissionsResult with this
        // requestCode.
        ActivityCompat.requestPermissions(((Activity) getHost()), perms, requestCode);
    }

    @Override
    public Context getContext() {
        return (Context) getHost();
    }
}
