package app.permission;

/**
 * Told the outcome of a PermissionRequest: granted only when every asked permission is granted.
 */
public interface PermissionCallback {
    void onGranted(int requestCode);

    void onDenied(int requestCode);
}
