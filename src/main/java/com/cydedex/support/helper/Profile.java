/*
 * Holds app-wide settings, not tied to any user, in one preferences file named by
 * GLOBAL_PREFS_FILENAME. The KEY_ constants name the entries; the static read, write and remove
 * wrappers all go through getPreferences, which builds the single Preferences instance on first
 * use and reuses it for the life of the process.
 */
package com.cydedex.support.helper;

import com.cydedex.CydedexApp;

public class Profile {
	public static final String KEY_FIRST_STARTUP               = "first_run";
	public static final String KEY_RUN_BACKGROUND              = "run_after_exit";
	public static final String KEY_LAST_CHECK_UPGRADE_TIME     = "last_check_upgrade_time";
	public static final String KEY_DEVICE_UUID_SIGN            = "Device_UUID_Sign";
	public static final String KEY_SERVER_HOST                 = "server_host";
	public static final String KEY_VIDEO_SWIPE_TIP             = "video_swipe_tip";
	public static final String KEY_PIVOT_TEMP_UNIT             = "pivot_temp_unit";
	public static final String KEY_TIMEZONE_VERSION            = "timezone_version";
	public static final String KEY_DISCOVERY_CACHE_INFO        = "discovery_cache_info";
	public static final String KEY_FIRST_TIME_USE_APP          = "first_time_use_app";
	public static final String KEY_FIRST_TIME_GOTO_DEVICE_FRAGMENT    = "key_first_time_goto_device_fragment";
    public static final String KEY_FIRST_TIME_TO_USE_CUSTOM_MODE    = "key_first_time_to_use_custom_mode";
    public static final String KEY_FIRST_TIME_TO_SHOW_GUIDE_SCENE_MODE    = "key_first_time_to_show_guide_scene_mode";
    public static final String KEY_FIRST_TIME_TO_SHOW_GUIDE_SCHEDULE    = "key_first_time_to_show_guide_schedule";
    public static final String KEY_FIRST_TIME_TO_CHANGE_DISPLAY_MODE    = "key_first_time_to_change_display_mode";
    public static final String KEY_FIRST_TIME_TO_CHANGE_SCENE_MODE    = "key_first_time_to_change_scene_mode";
    public static final String KEY_ACTION_REFRESH_DEVLIST      = "action_refresh_devlist";
    public static final String KEY_BATTERY_LEVEL_LASTTIME_ALERT = "battery_level_lasttime_alert";

	private static final String GLOBAL_PREFS_FILENAME = "cydedex_decode";

	/**
	 * Volatile so the double-checked creation in getPreferences publishes a fully built instance
	 * to other threads.
	 */
	private static volatile Preferences sInstance = null;

	/**
	 * Unlike ImageProfile, these wrappers need no null check, since getPreferences never returns
	 * null.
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

    /**
     * Deletes the key and commits, so later reads return the caller's default.
     */
    public static void remove(String aKey) {
        getPreferences().remove(aKey);
    }

	/**
	 * Checks once without the lock for the common case and again inside it, so two first callers
	 * create only one instance. The file name is fixed, so unlike the per-user helpers the
	 * instance is never replaced.
	 */
	private static Preferences getPreferences() {
		if (sInstance == null) {
			synchronized (Profile.class) {
				if (sInstance == null) {
					sInstance = new Preferences(CydedexApp.getAppContext(), GLOBAL_PREFS_FILENAME);
				}
			}
		}
		return sInstance;
	}
}
