/*
 * Holds a device's cloud service record, which covers device identity, status, plan type, payment
 * type and three timestamps, and maps it to and from JSON. fromJsonObj updates only the keys
 * present, so parsing into an existing object merges new data over old values. toJsonObj writes
 * every field onto the object the superclass returns. The constant groups list the numeric codes
 * used for service type, payment type, operation and usage status.
 */
package com.cydedex.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudDeviceItem extends SerializeItem {
		
	public static final int CLOUD_SERVICE_TYPE_NONE = 0;
	public static final int CLOUD_SERVICE_TYPE_7_DAY = 1;
	public static final int CLOUD_SERVICE_TYPE_30_DAY = 2;
	
	public static final int CLOUD_SERVICE_PAY_TYPE_NONE = 0;
	public static final int CLOUD_SERVICE_PAY_TYPE_MONTH = 1;
	public static final int CLOUD_SERVICE_PAY_TYPE_YEAR = 2;
	
	public static final int CLOUD_SERVICE_OPERATION_ADD = 1;
	public static final int CLOUD_SERVICE_OPERATION_MODIFY = 2;
	
	public static final int CLOUD_USING_STATUS_NOT_SUBSCRIBE = 0;
	public static final int CLOUD_USING_STATUS_FREE_TRIALING = 1;
	public static final int CLOUD_USING_STATUS_FREE_DEADLINE = 2;
	public static final int CLOUD_USING_STATUS_HAS_BOUGHT = 3;
	public static final int CLOUD_USING_STATUS_CHARGE_SUBCVRIBED = 4;
	public static final int CLOUD_USING_STATUS_CHARGE_CANCEL_SUBCVRIBE = 5;
	
	private static final long serialVersionUID = 1L;
	
	public int id;
	public int channel_id;   
	public String physical_id = "";
	public String device_name = "";
	public String pic_url = "";
	public int device_type;
	
	
	public int status;
	public int pending;   
	public int type;
	public int pay_type; 
	/**
	 * The three times are read with getLong and written as longs, so values beyond int range
	 * survive a round trip.
	 */
	public long start_time;
	public long end_time;
	public long next_time;
	public int hint;
	public String message = "";
	public int support_cvr;   	//cvr service支持

	
	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		
		try {
			
			// Every key is optional, and an absent key leaves the current value, e.g. a default of
			// "" for strings and 0 for numbers on a new object.
			if(jsonObj.has("physical_id"))
				physical_id = jsonObj.getString("physical_id");
			
			if(jsonObj.has("device_name"))
				device_name = jsonObj.getString("device_name");
			
			if(jsonObj.has("device_type"))
				device_type = jsonObj.getInt("device_type");
			
			if(jsonObj.has("pic_url"))
				pic_url = jsonObj.getString("pic_url");
			
			if(jsonObj.has("support_cvr"))
				support_cvr = jsonObj.getInt("support_cvr");
			
			if(jsonObj.has("id"))
				id = jsonObj.getInt("id");	
			
			if(jsonObj.has("channel_id"))
				channel_id = jsonObj.getInt("channel_id");
			
			if(jsonObj.has("status"))
				status = jsonObj.getInt("status");
			
			if(jsonObj.has("pending"))
				pending = jsonObj.getInt("pending");
			
			if(jsonObj.has("type"))
				type = jsonObj.getInt("type");
			
			// Only this assignment is governed by the if above it, so pay_type is updated only
			// when the key exists.
			if(jsonObj.has("pay_type"))
			pay_type = jsonObj.getInt("pay_type");
			
			if(jsonObj.has("start_time"))
				start_time = jsonObj.getLong("start_time");
			
			if(jsonObj.has("end_time"))
				end_time = jsonObj.getLong("end_time");
			
			if(jsonObj.has("next_time"))
				next_time = jsonObj.getLong("next_time");
			
			if(jsonObj.has("hint"))
				hint = jsonObj.getInt("hint");
			
			if(jsonObj.has("message"))
				message = jsonObj.getString("message");

			return true;
			
		} catch (JSONException e) {
			// A JSONException on any key, such as "id":"abc", ends parsing with earlier fields
			// already changed and makes the method return false.
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public JSONObject toJsonObj() {
		
		// Fields are appended to whatever object the superclass produces, so its keys and these
		// share one JSON object.
		JSONObject jsonObj = super.toJsonObj();
		
		try {
			
			jsonObj.put("physical_id", physical_id);
			jsonObj.put("device_name", device_name);
			jsonObj.put("device_type", device_type);
			jsonObj.put("pic_url", pic_url);
			jsonObj.put("support_cvr", support_cvr);
			
			jsonObj.put("id", id);
			jsonObj.put("channel_id", channel_id);
			
			jsonObj.put("status", status);
			jsonObj.put("pending", pending);
			jsonObj.put("type", type);
			jsonObj.put("pay_type", pay_type);
			jsonObj.put("start_time", start_time);
			jsonObj.put("end_time", end_time);
			jsonObj.put("next_time", next_time);
			jsonObj.put("hint", hint);
			jsonObj.put("message", message);
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return jsonObj;
	}
	
	public static CloudDeviceItem createFromJson(JSONObject jsonObj)
	{
		return SerializeItem.createFromJson(CloudDeviceItem.class, jsonObj);
	}
	
}
