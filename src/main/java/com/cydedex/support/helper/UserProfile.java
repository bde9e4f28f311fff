/*
 * Stores settings of the signed-in user, keyed by the KEY_ constants, in a file named usr_prefs_
 * plus the user id. All wrappers delegate to getPreferences, which caches one Preferences and
 * swaps it when the user id changes, so after a user switch the same keys read the new user's
 * file.
 */
package com.cydedex.support.helper;

import com.cydedex.CydedexApp;
import com.cydedex.manager.UserManager;

public class UserProfile {

    private static final String USER_PREFS_PREFIX = "usr_prefs_";
    /* a key to cache the syncKey of the current user's contacts */
    public static final String KEY_CONTACT_SYNCKEY = "contact_synckey";
    /* a key to cache the syncKey of the current user's new friends */
    public static final String KEY_NEWFRIEND_SYNCKEY = "friend_synckey";
    /* current user has new friend request */
    public static final String KEY_HAS_NEW_FRIEND    = "has_new_friend";
    /* current user has unread message */
    public static final String KEY_HAS_UNREAD_MESSAGE = "has_unread_message";
    public static final String KEY_CONVERSATION_TOKEN = "conversation_token";
    /* livechat support id */
    public static final String KEY_LIVECHAT_SUPPORT_ID = "livechat_support_id";
    public static final String KEY_SUPPORT_LIST_ID = "support_list_id";
    public static final String KEY_MIN_MOMENT_ID = "min_momentid";
    public static final String KEY_ALARM_INFO = "key_alarm_info";

    public static final String KEY_SCENE_MODE = "key_scene_mode";

    public static final String KEY_ROOM_TYPE_LIST = "key_room_type_list";

    public static final String KEY_SCENE_MODE_LIST = "key_scene_mode_list";

    public static final String KEY_PUSH_SHARE_OPERATE = "key_push_share_operate";

    public static final String KEY_DISPLAY_MODE = "key_display_mode";

    public static final String KEY_FORCE_UPGRADE = "key_force_upgrade";

    /**
     * Shared cache for the current user's file; volatile so the unlocked fast-path read in
     * getPreferences sees a fully built instance.
     */
    private static volatile Preferences sInstance = null;

    /**
     * These wrappers call through the result directly, so they need a non-null
     * UserManager.userId(); with no user, getPreferences returns null.
     */
    public static String readString(String strKey, String tDefValue) {
        return getPreferences().getString(strKey, tDefValue);
    }

    public static boolean readBool(String strKey, boolean tDefValue) {
        return getPreferences().getBoolean(strKey, tDefValue);
    }

    public static long readLong(String strKey, long tDefValue) {
        return getPreferences().getLong(strKey, tDefValue);
    }

    public static int readInt(String strKey, int tDefValue) {
        return getPreferences().getInt(strKey, tDefValue);
    }

    public static void writeString(String aKey, String aValue) {
        getPreferences().putString(aKey, aValue);
    }

    public static void writeBool(String aKey, boolean aValue) {
        getPreferences().putBoolean(aKey, aValue);
    }

    public static void writeLong(String aKey, long aValue) {
        getPreferences().putLong(aKey, aValue);
    }

    public static void writeInt(String aKey, int aValue) {
        getPreferences().putInt(aKey, aValue);
    }

    public static void remove(String aKey) {
        getPreferences().remove(aKey);
    }

    /**
     * Public, unlike in the other helpers, so callers can reach the current user's Preferences and
     * its raw SharedPreferences; they must handle a null return.
     */
    public static Preferences getPreferences() {
        String strUserId = UserManager.userId();
        if (strUserId == null) return null;

        String strFileName = USER_PREFS_PREFIX + strUserId;

        Preferences prefs = sInstance;
        // A cache hit needs both an instance and a file name equal to the current one; for user 42
        // the name is usr_prefs_42.
        if (prefs == null || !strFileName.equals(prefs.fileName())) {
            synchronized (UserProfile.class) {
                // Reread under the lock, so if another thread already built the file for this
                // user, it is reused instead of made again.
                prefs = sInstance;
                if (prefs == null || !strFileName.equals(prefs.fileName())) {
                    prefs = new Preferences(CydedexApp.getAppContext(), strFileName);
                    sInstance = prefs;
                }
            }
        }

        return prefs;
    }
}
