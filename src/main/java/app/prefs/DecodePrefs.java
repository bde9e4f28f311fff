/*
 * Static front for one application-wide preference file, read and written through a PrefsStore
 * that is built lazily. setContext must run before the first call that reaches getStore, because
 * the store is built once from the saved context and then reused for the rest of the process.
 * Every write commits at once, and every read returns the caller's default when the key holds no
 * value. ImagePrefs, PlayerPrefs and UserPrefs read the "key_user_id" entry from here to pick each
 * user's file.
 */
package app.prefs;

import android.content.Context;

public abstract class DecodePrefs {
    private static final String NAME = "cydedex_decode";
    private static Context appContext;

    private static PrefsStore store;

    public static void putDecodeBoolean(String prefKey, boolean b) {
        if (getStore() != null) {
            getStore().commitBoolean(prefKey, b);
        }
    }

    public static int getDecodeInt(String prefKey, int defaultVal) {
        if (getStore() != null) {
            return getStore().getInt(prefKey, defaultVal);
        }
        return defaultVal;
    }

    public static void putDecodeInt(String prefKey, int val) {
        if (getStore() != null) {
            getStore().commitInt(prefKey, val);
        }
    }

    public static void putDecodeLong(String prefKey, long val) {
        if (getStore() != null) {
            getStore().commitLong(prefKey, val);
        }
    }

    public static void putDecodeString(String prefKey, String val) {
        if (getStore() != null) {
            getStore().commitString(prefKey, val);
        }
    }

    public static long getDecodeLong(String prefKey, long defaultVal) {
        if (getStore() != null) {
            return getStore().getLong(prefKey, defaultVal);
        }
        return defaultVal;
    }

    /**
     * Double-checked creation under the class lock, so concurrent first callers build a single
     * store, and later calls skip the lock entirely.
     */
    public static PrefsStore getStore() {
        if (store == null) {
            synchronized (DecodePrefs.class) {
                if (store == null) {
                    store = new PrefsStore(appContext, NAME);
                }
            }
        }
        return store;
    }

    public static String getDecodeString(String prefKey, String defaultVal) {
        return getStore() != null ? getStore().getString(prefKey, defaultVal) : defaultVal;
    }

    /**
     * Only saves the reference, so a context set after the store exists has no effect on it.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    public static void removeDecodeValue(String prefKey) {
        if (getStore() != null) {
            getStore().commitRemove(prefKey);
        }
    }

    public static boolean getDecodeBoolean(String prefKey, boolean defaultVal) {
        if (getStore() != null) {
            return getStore().getBoolean(prefKey, defaultVal);
        }
        return defaultVal;
    }

    public static void putValue(String prefKey, String val) {
        putDecodeString(prefKey, val);
    }
}
