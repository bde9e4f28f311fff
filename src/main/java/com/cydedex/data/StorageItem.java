/*
 * A storage plan record parsed from JSON. Every key is required, so any missing or mistyped one
 * makes fromJsonObj return false and createFromJson return null.
 */
package com.cydedex.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage data
 */
public class StorageItem extends SerializeItem {

	private static final long serialVersionUID = 1L;

	public String id = "";
	public String physical_id = "";
	public int channel_id = 0;
	/** period */
	public int period = 0;
	/** payment type */
	public int pay_type = 0;
	/** start time */
	public String start_time = "";
	

	@Override
	public boolean fromJsonObj(JSONObject json) {
		boolean result = true;
		try {
			// Fields assigned before a failing key keep their new values; the rest stay "" or 0.
			id = json.getString("id");
			physical_id = json.getString("physical_id");
			channel_id = json.getInt("channel_id");
			period = json.getInt("period");
			pay_type = json.getInt("pay_type");
			start_time = json.getString("start_time");
			
		} catch (JSONException e) {
			result = false;
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	public static StorageItem createFromJson(JSONObject json) {
		return createFromJson(StorageItem.class, json);
	}

}
