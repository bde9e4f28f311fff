/*
 * Holds one accessory (passive) device record and converts it to and from JSON. fromJsonObj
 * overwrites only the fields whose keys are present, then derives picUrl from device_type.
 * toJsonObj adds every field except picUrl onto the object the superclass builds. Records come
 * either from JSON through createFromJson or from a DeviceItem, as DbellItem.setBindDevice does.
 */
package com.cydedex.data;

import com.cydedex.net.NetDef;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessItem extends SerializeItem {

	public static final int BATTERY_LEVEL_FULL = 0;
	public static final int BATTERY_LEVEL_HIGH = 1;
	public static final int BATTERY_LEVEL_LOW = 2;

	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	
	private static final long serialVersionUID = 1L;

	public String hub_id;

	public String physical_id; //!< device physical ID
	public String preset_name; //!< preset name
	/**
	 * isFree treats 0 as free, and any non-zero value makes it return false.
	 */
	public int free = 0;      //!< costfree or not
	public int device_type;  //!< device type
	public String device_name = ""; //!< device name
	public String local_pwd = "";
	public int channel_id = 0;		//!< channel ID
	public int use_on = 0;   //!< device use on or not

	/**
	 * battery level: (0:full,  1:high  2:low 
	 */
	public int battery_level = -1;

	/**
	 * device security-key
	 */
	public String aes_key = "";
	
	public String picUrl = null;
	
	public int device_online = 0;		//!< device online status
	public int buzzer_trigger = 0;			//!< buzzer on or not
	public int mode_buzzer = 0;			//!< mode buzzer
	
	public AccessItem() { }
	
	/**
	 * Copies only the type, physical id and name; every other field keeps its default, so use_on
	 * stays 0 and isUseon is false until the caller sets it.
	 */
	public AccessItem(DeviceItem devobj)
	{
		device_type = devobj.type();
		physical_id = devobj.physical_id;
		device_name = devobj.device_name;
	}
	
	public boolean isUseon()
    {
    	return (this.use_on != 0);
    }
    
    public boolean isFree()
    {
    	return (this.free == 0);
    }

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		
		try {
			
			if(jsonObj.has("hub_id"))
				hub_id = jsonObj.getString("hub_id");
			
			if(jsonObj.has("physical_id"))
				physical_id = jsonObj.getString("physical_id");
			// Read after physical_id, so when both keys exist the trigger_id value wins.
			if(jsonObj.has("trigger_id"))
				physical_id = jsonObj.getString("trigger_id");
			
			if(jsonObj.has("preset_name"))
				preset_name = jsonObj.getString("preset_name");
			if(jsonObj.has("free"))
				free = jsonObj.getInt("free");
				
			if(jsonObj.has("device_type"))
				device_type = jsonObj.getInt("device_type");
			
			if(jsonObj.has("device_name"))
				device_name = jsonObj.getString("device_name");
			
			if(jsonObj.has("use_on"))
				use_on = jsonObj.getInt("use_on");
			
			if(jsonObj.has("channel_id"))
				channel_id = jsonObj.getInt("channel_id");
			
			if(jsonObj.has("local_pwd"))
				local_pwd = jsonObj.getString("local_pwd");
			
			if(jsonObj.has("battery_level"))
				battery_level = jsonObj.getInt("battery_level");
			
			if(jsonObj.has("aes_key"))
				aes_key = jsonObj.getString("aes_key");

			if(jsonObj.has("buzzer_trigger"))
				buzzer_trigger = jsonObj.getInt("buzzer_trigger");

			if(jsonObj.has("mode_buzzer"))
				mode_buzzer = jsonObj.getInt("mode_buzzer");
			
			if(jsonObj.has("device_online"))
				device_online = jsonObj.getInt("device_online");
			
			// Recomputed on every successful parse from device_type, which keeps its earlier value
			// (0 for a new object) when the key is absent; picUrl is never written out by
			// toJsonObj.
			picUrl = NetDef.Url.GetDeviveIcon(String.valueOf(device_type));
			
			return true;
			
		} catch (JSONException e) {
			// A mistyped value, such as "free":"yes", stops parsing here: fields read before it
			// keep their new values, picUrl is not refreshed, and false is returned.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public JSONObject toJsonObj() {
		
		JSONObject jsonObj = super.toJsonObj();
		
		try {
			// org.json's put removes the key for a null value, so a null hub_id, physical_id or
			// preset_name is left out of the output rather than written as null.
			jsonObj.put("hub_id", hub_id);
			jsonObj.put("physical_id", physical_id);
			jsonObj.put("preset_name", preset_name);
			jsonObj.put("free", free);
			jsonObj.put("device_type", device_type);
			jsonObj.put("device_name", device_name);
			jsonObj.put("channel_id", channel_id);
			jsonObj.put("local_pwd", local_pwd);
			jsonObj.put("use_on", use_on);
			jsonObj.put("battery_level", battery_level);
			jsonObj.put("aes_key", aes_key);
			jsonObj.put("buzzer_trigger", buzzer_trigger);
			jsonObj.put("mode_buzzer", mode_buzzer);
			
			jsonObj.put("device_online", device_online);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}
	
	public static AccessItem createFromJson(JSONObject jsonObj)
	{
		return SerializeItem.createFromJson(AccessItem.class, jsonObj);
	}
}
