/*
 * Per-user preference file for image settings. Each call resolves the current user id, names the
 * file after it and reuses a cached PrefsStore for as long as that user stays the same. The id
 * saved in DecodePrefs decides which file is used, so the values read depend on who is signed in
 * at the time of the call.
 */
package app.prefs;

import android.text.TextUtils;

import com.cydedex.CydedexApp;

import account.LoginManager;

public abstract class ImagePrefs {
    private static PrefsStore cache;

    public static int getImageInt(String prefKey, int defaultVal) {
        PrefsStore prefs = imagePrefs();
        return prefs == null ? defaultVal : prefs.getInt(prefKey, defaultVal);
    }

    public static String getImageString(String prefKey, String defaultVal) {
        PrefsStore prefs = imagePrefs();
        return prefs == null ? defaultVal : prefs.getString(prefKey, defaultVal);
    }

    /**
     * Returns null when no user id is found; the get methods then return the default and the put methods do nothing.
     */
    private static PrefsStore imagePrefs() {
        String name = "";
        String id = currentUserId();
        // Unlike UserPrefs, only a null id is rejected here, so an empty id still names the file
        // "img_prefs_".
        if (id != null) {
            name = "img_prefs_" + id;
        } else {
            return null;
        }

        // The store is rebuilt when the user changes: with id "42" the name is "img_prefs_42", and
        // a later switch to "43" replaces the cached store. The lock is the UserPrefs class, which
        // UserPrefs and PlayerPrefs also use.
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
        PrefsStore prefs = imagePrefs();
        if (prefs != null) {
            prefs.commitBoolean(prefKey, b);
        }
    }

    /**
     * A non-empty id saved in DecodePrefs wins, and a null or empty one falls back to
     * LoginManager.
     */
    private static String currentUserId() {
        String id = DecodePrefs.getDecodeString("key_user_id", null);
        return TextUtils.isEmpty(id) ? LoginManager.getUserId() : id;
    }

    public static void putImageInt(String prefKey, int val) {
        PrefsStore prefs = imagePrefs();
        if (prefs != null) {
            prefs.commitInt(prefKey, val);
        }
    }

    public static boolean getImageBoolean(String prefKey, boolean defaultVal) {
        PrefsStore prefs = imagePrefs();
        return prefs == null ? defaultVal : prefs.getBoolean(prefKey, defaultVal);
    }
}
