package app.permission;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Asks for runtime permissions on behalf of a fragment: permissions that are all granted already
 * answer at once; otherwise a headless child fragment asks the system and hands the answer to the
 * callback, so the host fragment needs no onRequestPermissionsResult of its own.
 */
public final class PermissionRequest {
    private static final String TAG = "app.permission.PermissionRequest";
    private final Fragment fragment;
    private int requestCode;
    private String[] permissions = new String[0];
    private PermissionCallback callback;

    private PermissionRequest(Fragment fragment) {
        this.fragment = fragment;
    }

    public static PermissionRequest with(Fragment fragment) {
        return new PermissionRequest(fragment);
    }

    public PermissionRequest requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionRequest permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    /** May be called from any thread (a JavaScript bridge, for one); the work runs on the main thread. */
    public void request() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::request);
            return;
        }
        boolean granted = true;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            if (callback != null) {
                callback.onGranted(requestCode);
            }
            return;
        }
        RequestFragment asker = new RequestFragment();
        asker.request = this;
        fragment.getChildFragmentManager().beginTransaction().add(asker, TAG).commitNow();
        asker.requestPermissions(permissions, requestCode);
    }

    /** Headless fragment that receives the system's answer. */
    public static final class RequestFragment extends Fragment {
        PermissionRequest request;

        @Override
        public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] results) {
            PermissionRequest r = request;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (r == null || r.callback == null || code != r.requestCode) {
                return;
            }
            boolean granted = results.length > 0;
            for (int result : results) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                r.callback.onGranted(code);
            } else {
                r.callback.onDenied(code);
            }
        }
    }
}
