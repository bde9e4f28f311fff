package app.permission;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Helper used for API < M
 */
class LegacyPermissionHelper extends PermissionHelper {

    /**
     * The host may be an Activity or a support Fragment. Any other type fails only when
     * getContext is called.
     */
    public LegacyPermissionHelper(Object host) {
        super(host);
    }

    @Override
    public boolean shouldShowRationale(@NonNull String perm) {
        // Always false, so requestPermissionsWithRationale goes straight to directlyRequestPermissions,
        // which throws.
        return false;
    }

    @Override
    public void showRationale(@NonNull String rationale,
                              @NonNull String positiveButton,
                              @NonNull String negativeButton,
                              int theme,
                              int requestCode,
                              @NonNull String... perms) {
        // Reaching either throwing method means runtime permissions were requested on a version
        // that has none.
        throw new IllegalStateException("Should never be requesting permissions on API < 23!");
    }

    @Override
    public void directlyRequestPermissions(int requestCode, @NonNull String... perms) {
        throw new IllegalStateException("Should never be requesting permissions on API < 23!");
    }

    @Override
    public Context getContext() {
        if (getHost() instanceof Activity) {
            return (Context) getHost();
        } else if (getHost() instanceof Fragment) {
            // Null while the fragment is not attached.
            return ((Fragment) getHost()).getContext();
        } else {
            throw new IllegalStateException("Unknown host: " + getHost());
        }
    }
}
