/*
 * Describes one background choice, a TYPE_BG_* code plus a path, and serializes only bg_type and
 * bg_path. display_type, target_id, bitmap and tempPath live in memory only and show up just in
 * toString.
 */
package com.cydedex.data;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class BgItem extends SerializeItem {
	
	public static final int TYPE_BG_DEFAULT = 0;
	public static final int TYPE_BG_DEVICE = 1;
	public static final int TYPE_BG_GALLERY = 2;	
	public static final int TYPE_BG_CAMERA = 3;

	public int display_type;

	public String target_id = "";
	
	public int bg_type;

	public String bg_path = "";
	
	public Bitmap bitmap;
	
	public String tempPath;
	
	
	public BgItem() { }
	
	public BgItem(int type) {
		bg_type = type;
	}
	
	public BgItem(int bg_type, String bg_path) {
		this.bg_type = bg_type;
		this.bg_path = bg_path;
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			// Both keys are required: a missing or mistyped bg_path throws after bg_type may
			// already be set, and the method returns false.
			bg_type = jsonObj.getInt("bg_type");
			bg_path = jsonObj.getString("bg_path");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public JSONObject toJsonObj() {
		// Starts from a fresh object, so nothing from the superclass is included.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("bg_type", bg_type);
			jsonObject.put("bg_path", bg_path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	public static BgItem createFromJson(JSONObject jsonObj)
	{
		return SerializeItem.createFromJson(BgItem.class, jsonObj);
	}

	@Override
	public String toString() {
		return "BgItem{" +
				"display_type=" + display_type +
				", target_id='" + target_id + '\'' +
				", bg_type=" + bg_type +
				", bg_path='" + bg_path + '\'' +
				", bitmap=" + bitmap +
				", tempPath='" + tempPath + '\'' +
				'}';
	}
}
