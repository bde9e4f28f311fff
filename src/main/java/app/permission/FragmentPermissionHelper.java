/*
 * Implements the support-library permission helper for an androidx Fragment host. The rationale
 * dialog, checks and requests all go through the fragment itself.
 */
package app.permission;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Helper for accessing permission methods on the Fragment.
 */
class FragmentPermissionHelper extends SupportPermissionHelper {

    public FragmentPermissionHelper(Fragment host) {
        super(host);
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        // The child manager ties the rationale dialog to this fragment's lifecycle instead of the
        // activity's.
        return ((Fragment) getHost()).getChildFragmentManager();
    }

    @Override
    public boolean shouldShowRationale(@NonNull String perm) {
        return ((Fragment) getHost()).shouldShowRequestPermissionRationale(perm);
    }

    /**
     * Requesting through the fragment sends the result to the fragment's
     * onRequestPermissionsResult, not the activity's.
     */
    @Override
    public void directlyRequestPermissions(int requestCode, @NonNull String... perms) {
        ((Fragment) getHost()).requestPermissions(perms, requestCode);
    }

    @Override
    public Context getContext() {
        // Returns null while the fragment is not attached to an activity.
        return ((Fragment) getHost()).getActivity();
    }
}
