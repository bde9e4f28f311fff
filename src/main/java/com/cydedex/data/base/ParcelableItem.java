/*
 * Base for parcelable items built from JSON through a no-argument constructor plus fromJsonObj,
 * and copied with clone().
 */
package com.cydedex.data.base;

import android.os.Parcelable;

import org.json.JSONObject;

public abstract class ParcelableItem implements Parcelable, Cloneable {

	public final <T extends ParcelableItem> T copy() {
		try {
			return (T) this.clone();
		} catch (CloneNotSupportedException e) {
		}
		// When cloning is refused, this same instance is returned, not a copy.
		return (T) this;
	}


	public abstract boolean fromJsonObj(JSONObject jObj);

	
	public static <T extends ParcelableItem> T createFromJson(Class<T> type, JSONObject jsonObj) {
		if (jsonObj == null)
			return null;

		T inst = null;
		try {
			inst = type.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(type.getSimpleName()
					+ "::newInstance() failed.");
		}

		// Returns null when parsing reports failure.
		if ((null != inst) && (false == inst.fromJsonObj(jsonObj)))
			return null;

		return inst;
	}
}
