/*
 * Checks and requests Android runtime permissions, many of them described by integer bit masks.
 * getGrantedMask turns the camera, storage, SMS, microphone, call and location grants into one
 * mask. hasPermissions and both requestMissing methods compare that mask with the caller's
 * required bits, so they share one bit layout. getDeniedMask and getDeniedMaskWithNotification use
 * a separate layout in which the same bit means a different permission. The remaining methods
 * request fixed permission sets from an Activity or a Fragment without checking first.
 */
package app.util2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission checking and requesting helper.
 */
public abstract class PermissionHelper {

    /**
     * True only when every bit of mask is granted. Example: mask 0x41 (camera and coarse location)
     * with granted 0x01 gives 0x01, not 0x41, so false. A mask of 0 is always true.
     */
    public static boolean hasPermissions(final Context context, int mask) {
        int grantedMask = getGrantedMask(context);
        return (grantedMask & mask) == mask;
    }

    /**
     * Returns a mask of granted permissions: 1 camera, 2 storage, 8 SMS, 0x10 microphone,
     * 0x20 call phone, 0x40 coarse location, 0x80 fine location.
     */
    public static int getGrantedMask(final Context context) {
        // Bit 4 is never set here. Each permission is checked on its own, so a caller may combine
        // any of the listed bits.
        int granted = 0;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            granted |= 1;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            granted |= 2;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            granted |= 8;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            granted |= 0x10;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            granted |= 0x20;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            granted |= 0x40;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            granted |= 0x80;
        }

        return granted;
    }

    /**
     * Permissions are added in the order camera, storage, microphone, SMS, call, coarse and fine
     * location, not in bit order. Example: requiredMask 0x41 with only camera granted requests
     * just coarse location.
     */
    public static void requestMissingPermissions(Activity activity, int requiredMask, int requestCode) {
        int grantedMask = getGrantedMask(activity);
        List<String> missingPermissions = new ArrayList<String>();

        if ((requiredMask & 1) != 0 && (grantedMask & 1) == 0)
            missingPermissions.add(Manifest.permission.CAMERA);
        if ((requiredMask & 2) != 0 && (grantedMask & 2) == 0)
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((requiredMask & 0x10) != 0 && (grantedMask & 0x10) == 0)
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        if ((requiredMask & 8) != 0 && (grantedMask & 8) == 0)
            missingPermissions.add(Manifest.permission.READ_SMS);
        if ((requiredMask & 0x20) != 0 && (grantedMask & 0x20) == 0)
            missingPermissions.add(Manifest.permission.CALL_PHONE);
        if ((requiredMask & 0x40) != 0 && (grantedMask & 0x40) == 0)
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if ((requiredMask & 0x80) != 0 && (grantedMask & 0x80) == 0)
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // The outcome comes back to the activity's permission-result callback under requestCode.
        ActivityCompat.requestPermissions(activity,
                missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
    }

    /**
     * Requests without checking the current grant first.
     */
    public static void requestCamera(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Fine location is listed before coarse location; the result arrays in the callback follow
     * this order.
     */
    public static void requestCameraStorageLocation(Activity activity, int requestCode) {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        ActivityCompat.requestPermissions(activity,
                permissions.toArray(new String[permissions.size()]), requestCode);
    }

    /**
     * Requests camera, storage, location and notification permissions.
     */
    public static void requestAllPermissions(Activity activity, int requestCode) {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.POST_NOTIFICATIONS);

        ActivityCompat.requestPermissions(activity,
                permissions.toArray(new String[permissions.size()]), requestCode);
    }

    /**
     * Returns a mask of denied permissions: 1 camera, 4 storage, 8 coarse location,
     * 0x10 fine location.
     */
    public static int getDeniedMask(Context context) {
        // Bits differ from getGrantedMask. Storage is 4 here, not 2. Coarse location is 8 and fine
        // location 0x10, which in getGrantedMask mean SMS and microphone, so the two masks must
        // not be mixed. Example: only storage denied gives 4.
        int denied = 0;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            denied |= 1;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            denied |= 4;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            denied |= 8;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            denied |= 0x10;
        return denied;
    }

    /**
     * Same as getDeniedMask, with 0x100 set when the notification permission is denied.
     */
    public static int getDeniedMaskWithNotification(Context context) {
        // Starts from the four-permission denied mask, so bit 0x100 sits above all of its bits.
        int denied = getDeniedMask(context);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            denied |= 0x100;
        }
        return denied;
    }

    /**
     * Same check as bit 1 of getGrantedMask.
     */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    // ── Fragment-based permission requests ──

    public static void requestCameraFromFragment(androidx.fragment.app.Fragment fragment,
                                                  int requestCode) {
        // Requests made through the fragment deliver their result to the fragment's own callback
        // rather than the activity's.
        fragment.requestPermissions(
                new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    /**
     * Camera is listed before storage, which fixes the order of the result arrays.
     */
    public static void requestCameraAndStorageFromFragment(androidx.fragment.app.Fragment fragment,
                                                            int requestCode) {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fragment.requestPermissions(
                permissions.toArray(new String[permissions.size()]), requestCode);
    }

    public static void requestStoragePermissionFromFragment(androidx.fragment.app.Fragment fragment,
                                                             int requestCode) {
        fragment.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Fragment variant — checks which permissions are missing and requests them.
     */
    public static void requestMissingPermissionsFromFragment(androidx.fragment.app.Fragment fragment,
                                                             int requiredMask,
                                                             int requestCode) {
        // Uses the fragment's context, so the fragment must be attached when this runs.
        int grantedMask = getGrantedMask(fragment.getContext());
        List<String> missingPermissions = new ArrayList<String>();

        // Only bits 1, 2, 8, 0x10 and 0x20 turn into requests here; location bits in requiredMask
        // are left out.
        if ((requiredMask & 1) != 0
                && (grantedMask & 1) == 0)
            missingPermissions.add(Manifest.permission.CAMERA);
        if ((requiredMask & 2) != 0
                && (grantedMask & 2) == 0)
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((requiredMask & 0x10) != 0
                && (grantedMask & 0x10) == 0)
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        if ((requiredMask & 8) != 0
                && (grantedMask & 8) == 0)
            missingPermissions.add(Manifest.permission.READ_SMS);
        if ((requiredMask & 0x20) != 0
                && (grantedMask & 0x20) == 0)
            missingPermissions.add(Manifest.permission.CALL_PHONE);

        fragment.requestPermissions(
                missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
    }
}
