/*
 * Wraps one Android SharedPreferences file opened in private mode and keeps its name, which the
 * profile helpers compare to decide whether their cached instance still matches. Reads pass
 * straight through; each put opens an editor, stores one value and commits it synchronously.
 */
package com.cydedex.support.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Preferences {

	private final SharedPreferences mPreferences;

	private final String mFileName;

	public String getString(String strKey, String tDefValue) {
		return mPreferences.getString(strKey, tDefValue);
	}

	public boolean getBoolean(String strKey, boolean tDefValue) {
		return mPreferences.getBoolean(strKey, tDefValue);
	}

	public long getLong(String strKey, long tDefValue) {
		return mPreferences.getLong(strKey, tDefValue);
	}

	public int getInt(String strKey, int tDefValue) {
		return mPreferences.getInt(strKey, tDefValue);
	}

	public void putString(String aKey, String aValue) {
		SharedPreferences.Editor tEditor = mPreferences.edit();
		// commit() writes to disk before returning; the boolean it returns is dropped, so callers
		// get no success result.
		tEditor.putString(aKey, aValue).commit();
	}

	public void putBoolean(String aKey, boolean aValue) {
		SharedPreferences.Editor tEditor = mPreferences.edit();
		tEditor.putBoolean(aKey, aValue).commit();
	}

	public void putLong(String aKey, long aValue) {
		SharedPreferences.Editor tEditor = mPreferences.edit();
		tEditor.putLong(aKey, aValue).commit();
	}

	public void putInt(String aKey, int aValue) {
		SharedPreferences.Editor tEditor = mPreferences.edit();
		tEditor.putInt(aKey, aValue).commit();
	}

	/**
	 * All entries go through one editor and one commit. Types other than String, Integer, Boolean
	 * and Long are stored as their toString(), so a Double 1.5 is saved as the string 1.5 and must
	 * be read back with getString.
	 */
	public void putMap(Map<String, Object> tValues) {
		SharedPreferences.Editor tEditor = mPreferences.edit();
		for (Map.Entry<String, Object> entry : tValues.entrySet()) {
			Object tValue = entry.getValue();
			if (tValue instanceof String) {
				tEditor.putString(entry.getKey(), (String)tValue);
			}
			else if (tValue instanceof Integer) {
				tEditor.putInt(entry.getKey(), (Integer)tValue);
			}
			else if (tValue instanceof Boolean) {
				tEditor.putBoolean(entry.getKey(), (Boolean)tValue);
			}
			else if (tValue instanceof Long) {
				tEditor.putLong(entry.getKey(), (Long)tValue);
			}
			else {
				tEditor.putString(entry.getKey(), tValue.toString());
			}
		}
		tEditor.commit();
	}

    public void remove(String aKey) {
        SharedPreferences.Editor tEditor = mPreferences.edit();
        tEditor.remove(aKey).commit();
    }

	public String fileName() {
		return mFileName;
	}

	/**
	 * Package-private, so only classes in this package, such as the profile helpers, create
	 * instances.
	 */
	Preferences(Context appCtx, String strFileName) {
		mFileName = strFileName;
		mPreferences = appCtx.getSharedPreferences(strFileName, Context.MODE_PRIVATE);
	}

	public SharedPreferences getSharedPreference() {
		return mPreferences;
	}
}
