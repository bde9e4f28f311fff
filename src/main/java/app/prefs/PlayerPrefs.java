/*
 * Per-user preference file for player flags, built the same way as ImagePrefs. The current user id
 * picks a file named "player_prefs_" plus the id, which stays cached until the id changes. A null
 * id makes reads return the default and writes do nothing.
 */
package app.prefs;

import android.text.TextUtils;

import com.cydedex.CydedexApp;

import account.LoginManager;

public abstract class PlayerPrefs {
    private static PrefsStore cache;


    public static void putPlayerBoolean(String prefKey, boolean b) {
        PrefsStore prefs = playerPrefs();
        if (prefs != null) {
            prefs.commitBoolean(prefKey, b);
        }
    }

    private static PrefsStore playerPrefs() {
        String name = "";
        String id = currentUserId();
        if (id != null) {
            name = "player_prefs_" + id;
        } else {
            return null;
        }

        // Double-checked under the UserPrefs class lock, the same lock the image and user stores
        // use.
        if (cache == null || !name.equals(cache.getName())) {
            synchronized (UserPrefs.class) {
                if (cache == null || !name.equals(cache.getName())) {
                    cache = new PrefsStore(CydedexApp.getContext(), name);
                }
            }
        }
        return cache;
    }

    private static String currentUserId() {
        String id = DecodePrefs.getDecodeString("key_user_id", null);
        return TextUtils.isEmpty(id) ? LoginManager.getUserId() : id;
    }

    public static boolean getPlayerBoolean(String key, boolean defaultVal) {
        PrefsStore prefs = playerPrefs();
        return prefs == null ? defaultVal : prefs.getBoolean(key, defaultVal);
    }
}
