/*
 * Keeps image-loading settings in a per-user preferences file named with the img_prefs_ prefix
 * plus the current user id, through static read and write wrappers. Each wrapper fetches the
 * cached Preferences via getPreferences and falls back to the default, or skips the write, when it
 * gets null.
 */
package com.cydedex.support.helper;

import com.cydedex.CydedexApp;
import com.cydedex.manager.UserManager;

public class ImageProfile {
	public static final String KEY_IMAGE_LOAD_UNDER_NOT_WIFI   = "load_image_not_wifi";
	public static final String KEY_IMAGE_LOAD_DEFAULT_TYPE     = "default_image_load_type";
	private static final String IMG_PREFS_PREFIX = "img_prefs_";

	/**
	 * Volatile so a thread that sees the reference sees the fully built object; replaced whenever
	 * the user id changes.
	 */
	private static volatile Preferences sInstance = null;

	public static String readString(String strKey, String tDefValue) {
		Preferences prefs = getPreferences();
		return prefs != null ? prefs.getString(strKey, tDefValue) : tDefValue;
	}

	public static void writeString(String aKey, String aValue) {
		Preferences prefs = getPreferences();
		if (prefs != null) prefs.putString(aKey, aValue);
	}

	public static boolean readBool(String strKey, boolean tDefValue) {
		Preferences prefs = getPreferences();
		return prefs != null ? prefs.getBoolean(strKey, tDefValue) : tDefValue;
	}

	public static int readInt(String strKey, int tDefValue) {
		Preferences prefs = getPreferences();
		return prefs != null ? prefs.getInt(strKey, tDefValue) : tDefValue;
	}

	public static void writeBool(String aKey, boolean aValue) {
		Preferences prefs = getPreferences();
		if (prefs != null) prefs.putBoolean(aKey, aValue);
	}

	public static void writeInt(String aKey, int aValue) {
		Preferences prefs = getPreferences();
		if (prefs != null) prefs.putInt(aKey, aValue);
	}

	/**
	 * Returns null when there is no user id; the wrappers then read the default and write nothing.
	 * The cached instance is rebuilt when the user id changes. The second check under the lock
	 * stops two threads from both creating one.
	 */
	private static Preferences getPreferences() {
		String strUserId = UserManager.userId();
		if (strUserId == null) return null;

		String strFileName = IMG_PREFS_PREFIX + strUserId;

		Preferences prefs = sInstance;
		if (prefs == null || !strFileName.equals(prefs.fileName())) {
			// Locks on UserProfile.class, the same lock UserProfile.getPreferences takes, so the
			// two caches are never rebuilt at the same time.
			synchronized (UserProfile.class) {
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
