/*
 * Implements the support-library permission helper for an AppCompatActivity.
 * SupportPermissionHelper shows the rationale dialog on this activity's support FragmentManager.
 * Checks and requests go through ActivityCompat.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

/**
 * Helper for accessing permission methods on the support Activity.
 */
class AppCompatPermissionHelper extends SupportPermissionHelper {

    public AppCompatPermissionHelper(AppCompatActivity host) {
        super(host);
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        // Gives SupportPermissionHelper.showRationale the activity-level support manager.
        return ((AppCompatActivity) getHost()).getSupportFragmentManager();
    }

    @Override
    public boolean shouldShowRationale(@NonNull String perm) {
        // True only after the user has denied the permission once without choosing never ask
        // again.
        return ActivityCompat.shouldShowRequestPermissionRationale((Activity) getHost(), perm);
    }

    @Override
    public void directlyRequestPermissions(int requestCode, @NonNull String... perms) {
        ActivityCompat.requestPermissions(((Activity) getHost()), perms, requestCode);
    }

    @Override
    public Context getContext() {
        return (Context) getHost();
    }
}
