/*
 * Hides whether permissions are requested from an Activity or a Fragment. The static factories
 * choose a subclass by API level and host type. requestPermissionsWithRationale is the shared
 * entry point: it asks the subclass whether any permission needs a rationale, then either shows
 * the subclass's rationale dialog or requests the permissions directly.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Delegate for calling permission methods on either Activity or Fragment (or support versions).
 */
public abstract class PermissionHelper {

    /**
     * The Activity or Fragment passed to the factory. Each subclass casts it back to the type it
     * was built for.
     */
    private Object host;

    public PermissionHelper(Object host) {
        this.host = host;
    }

    @NonNull
    public static PermissionHelper of(@NonNull Activity activity) {
        // Below API 23 there are no runtime permissions, so the legacy helper is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LegacyPermissionHelper(activity);
        }
        // This check must come before the plain Activity fallback, because an AppCompatActivity is
        // also an Activity and would otherwise get the framework helper.
        if (activity instanceof AppCompatActivity) {
            return new AppCompatPermissionHelper((AppCompatActivity) activity);
        }

        return new ActivityPermissionHelper(activity);
    }

    @NonNull
    public static PermissionHelper ofFragment(@NonNull Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LegacyPermissionHelper(fragment);
        }

        return new FragmentPermissionHelper(fragment);
    }

    /**
     * Subclasses supply these four host-specific operations. requestPermissionsWithRationale
     * combines them.
     */
    public abstract boolean shouldShowRationale(@NonNull String perm);

    public abstract void showRationale(@NonNull String rationale,
                                       @NonNull String positiveButton,
                                       @NonNull String negativeButton,
                                       int theme,
                                       int requestCode,
                                       @NonNull String... perms);

    public abstract void directlyRequestPermissions(int requestCode, @NonNull String... perms);

    public abstract Context getContext();

    /**
     * Stops at the first permission that needs a rationale. An empty array returns false.
     */
    private boolean shouldShowRationaleAny(@NonNull String... perms) {
        for (String perm : perms) {
            if (shouldShowRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    public void requestPermissionsWithRationale(@NonNull String rationale,
                                                @NonNull String positiveButton,
                                                @NonNull String negativeButton,
                                                int theme,
                                                int requestCode,
                                                @NonNull String... perms) {
        // One rationale dialog covers the whole set. For example, if perms is {CAMERA,
        // RECORD_AUDIO} and only RECORD_AUDIO needs a rationale, the dialog is shown for both, and
        // nothing is requested yet.
        if (shouldShowRationaleAny(perms)) {
            showRationale(rationale, positiveButton, negativeButton, theme, requestCode, perms);
        } else {
            directlyRequestPermissions(requestCode, perms);
        }
    }

    @NonNull
    public Object getHost() {
        return host;
    }
}
