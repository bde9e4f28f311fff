package app.prefs;

import android.text.TextUtils;

import com.cydedex.CydedexApp;

import account.LoginManager;

/**
 * Image settings are stored in a preference file per user, named "img_prefs_" plus the user id.
 */
public abstract class ImagePrefs {
    private static PrefsStore cache;

    public static int getImageInt(String prefKey, int defaultVal) {
        return imagePrefs().getInt(prefKey, defaultVal);
    }

    public static String getImageString(String prefKey, String defaultVal) {
        return imagePrefs().getString(prefKey, defaultVal);
    }

    /**
     * Returns null when no user id is found, so the get and put methods then dereference null.
     */
    private static PrefsStore imagePrefs() {
        String name = "";
        String id = currentUserId();
        if (id != null) {
            name = "img_prefs_" + id;
        } else {
            return null;
        }

        // The cached store is replaced whenever the current user id changes. The lock is the
        // UserPrefs class, shared with the other per-user stores.
        if (cache == null || !name.equals(cache.getName())) {
            synchronized (UserPrefs.class) {
                if (cache == null || !name.equals(cache.getName())) {
                    cache = new PrefsStore(CydedexApp.getContext(), name);
                }
            }
        }

        return cache;
    }


    public static void putImageBoolean(String prefKey, boolean b) {
        imagePrefs().putBoolean2(prefKey, b);
    }

    /**
     * A stored decode id takes precedence over the login id.
     */
    private static String currentUserId() {
        String id = DecodePrefs.getDecodeString("key_user_id", null);
        return TextUtils.isEmpty(id) ? LoginManager.getUserId() : id;
    }

    public static void putImageInt(String prefKey, int val) {
        imagePrefs().putInt2(prefKey, val);
    }

    public static boolean getImageBoolean(String prefKey, boolean defaultVal) {
        return imagePrefs().getBoolean(prefKey, defaultVal);
    }
}
