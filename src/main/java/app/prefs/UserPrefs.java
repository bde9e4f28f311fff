/*
 * Per-user general preferences. userPrefs resolves the current user id, names a file "usr_prefs_"
 * plus the id and caches its PrefsStore until the id changes, and each static get or put forwards
 * to that store. Reads return the caller's default and writes are dropped whenever userPrefs gives
 * null. The id comes from the "key_user_id" entry in DecodePrefs and falls back to LoginManager.
 */
package app.prefs;

import android.text.TextUtils;

import com.cydedex.CydedexApp;

import account.LoginManager;

public abstract class UserPrefs {

    private static PrefsStore cache;

    public static void putUserInt(String prefKey, int val) {
        if (userPrefs() != null) {
            userPrefs().commitInt(prefKey, val);
        }
    }

    public static int getUserInt(String prefKey, int defaultVal) {
        if (userPrefs() != null) {
            return userPrefs().getInt(prefKey, defaultVal);
        }
        return defaultVal;
    }


    public static void putUserLong(String prefKey, long val) {
        if (userPrefs() != null) {
            userPrefs().commitLong(prefKey, val);
        }
    }

    public static void putUserString(String prefKey, String val) {
        if (userPrefs() != null) {
            userPrefs().commitString(prefKey, val);
        }
    }

    public static long getUserLong(String prefKey, long defaultVal) {
        if (userPrefs() != null) {
            return userPrefs().getLong(prefKey, defaultVal);
        }
        return defaultVal;
    }

    /**
     * Public so callers can reach the store directly. It returns null for a null or empty id, and
     * a user switch from "7" to "8" swaps the cache from "usr_prefs_7" to "usr_prefs_8".
     */
    public static PrefsStore userPrefs() {
        String id = currentUserId();
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        String name = "usr_prefs_" + id;
        if (cache == null || !name.equals(cache.getName())) {
            synchronized (UserPrefs.class) {
                if (cache == null || !name.equals(cache.getName())) {
                    // A store is only built while the app context is available; otherwise the
                    // cache keeps what it held, which is null before the first build.
                    if (CydedexApp.getContext() != null) {
                        cache = new PrefsStore(CydedexApp.getContext(), name);
                    }
                }
            }
        }

        return cache;
    }

    public static String getUserString(String prefKey, String defaultVal) {
        if (userPrefs() != null) {
            return userPrefs().getString(prefKey, defaultVal);
        }
        return defaultVal;
    }

    private static String currentUserId() {
        String id = DecodePrefs.getDecodeString("key_user_id", null);
        return TextUtils.isEmpty(id) ? LoginManager.getUserId() : id;
    }

    public static void putUserBoolean(String prefKey, boolean b) {
        if (userPrefs() != null) {
            userPrefs().commitBoolean(prefKey, b);
        }
    }

    public static boolean getUserBoolean(String prefKey, boolean defaultVal) {
        if (userPrefs() != null) {
            return userPrefs().getBoolean(prefKey, defaultVal);
        }
        return defaultVal;
    }
}
