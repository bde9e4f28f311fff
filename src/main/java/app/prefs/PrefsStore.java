/*
 * Thin wrapper around one private SharedPreferences file, kept together with the file name so the
 * per-user caches can tell whether a store still matches the current user. Each write opens an
 * editor, applies one change and calls commit, which writes to disk on the calling thread before
 * it returns. The success flag that commit returns is discarded. Reads pass the caller's default
 * straight through when the key is absent.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private final SharedPreferences preferences;
    private final String name;

    /**
     * The constructor is package-private, so stores are only made by the prefs classes, and
     * MODE_PRIVATE keeps the file readable by this app alone.
     */
    PrefsStore(Context context, String name) {
        this.name = name;
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void commitInt(String prefKey, int val) {
        preferences.edit().putInt(prefKey, val).commit();
    }

    public long getLong(String prefKey, long defaultVal) {
        return preferences.getLong(prefKey, defaultVal);
    }

    public void commitLong(String prefKey, long val) {
        preferences.edit().putLong(prefKey, val).commit();
    }

    public void commitString(String prefKey, String val) {
        preferences.edit().putString(prefKey, val).commit();
    }

    public void commitRemove(String prefKey) {
        preferences.edit().remove(prefKey).commit();
    }

    /**
     * Gives callers the raw preferences for reads or edits this class does not wrap.
     * getSharedPreferences returns the same object.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getName() {
        return name;
    }

    public String getString(String prefKey, String defaultVal) {
        return preferences.getString(prefKey, defaultVal);
    }

    public boolean getBoolean(String prefKey, boolean defaultVal) {
        return preferences.getBoolean(prefKey, defaultVal);
    }

    public void commitBoolean(String prefKey, boolean b) {
        preferences.edit().putBoolean(prefKey, b).commit();
    }

    public int getInt(String prefKey, int defaultVal) {
        return preferences.getInt(prefKey, defaultVal);
    }

    // The same accessors under the other names the callers use (on a user's store the "User"
    // names read and write that user's file).

    public void putInt(String prefKey, int val) {
        commitInt(prefKey, val);
    }

    public void putLong(String prefKey, long val) {
        commitLong(prefKey, val);
    }

    public void putString(String prefKey, String val) {
        commitString(prefKey, val);
    }

    public void putBoolean(String prefKey, boolean b) {
        commitBoolean(prefKey, b);
    }

    public void putUserInt(String prefKey, int val) {
        commitInt(prefKey, val);
    }

    public void putUserString(String prefKey, String val) {
        commitString(prefKey, val);
    }

    public void putUserBoolean(String prefKey, boolean b) {
        commitBoolean(prefKey, b);
    }

    public int getUserInt(String prefKey, int defaultVal) {
        return getInt(prefKey, defaultVal);
    }

    public String getUserString(String prefKey, String defaultVal) {
        return getString(prefKey, defaultVal);
    }

    public boolean getUserBoolean(String prefKey, boolean defaultVal) {
        return getBoolean(prefKey, defaultVal);
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * Stores val as it is under prefKey, exactly like commitString.
     */
    public void encode(String prefKey, String val) {
        commitString(prefKey, val);
    }
}
