/*
 * Represents a group of devices as one DeviceItem of type DEV_TYPE_Group, whose gid equals its
 * physical id. JSON supplies the name, notifications and member ids in devIds; fillDevices must
 * then resolve those ids into DeviceItem objects in devices, which the aggregate methods read.
 * Until then devices is null, so isDeviceon returns true, channelCount returns 1, isExtendValid
 * returns false and getImageUrl returns null. The owner, version and common JSON hooks do nothing,
 * and toJsonObj writes only the id, type and name plus the expand fields.
 */
package com.cydedex.data;

import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroup extends DeviceItem {
	
	private static final long serialVersionUID = 1L;
	
	public final String gid;
	
	public String gname;
	
	public List<String> devIds;
	public List<DeviceItem> devices;
	
	public DeviceGroup(String physical_id) {
		super(physical_id, DEV_TYPE_Group);
		gid = physical_id;
	}
	
	/**
	 * Matches ids case-insensitively in devIds order and removes each match from devList, so the
	 * caller's list is consumed. It returns true only when every id matched: for ids [a,b,c] with
	 * b absent, devices becomes [a,c] and the result is false.
	 */
	public boolean fillDevices(List<DeviceItem> devList)
	{
		boolean bRet = false;
		if (devIds != null && devList != null) {
			devices = new ArrayList<DeviceItem>();
			for (String devId : devIds) {
				for (int i = 0; i < devList.size(); i ++) {
					DeviceItem item = devList.get(i);
					if (devId.equalsIgnoreCase(item.physical_id)) {
						devices.add(item);
						devList.remove(i);
						break;
					}
				}
			}
			if (devIds.size() == devices.size())
				bRet = true;
		}
		return bRet;
	}
	
	public void setDevice(int index, DeviceItem devItem)
	{
		// The index must be within devices, or List.set throws.
		if (devices != null)
			devices.set(index, devItem);
	}

	public DeviceItem getDevice(int index)
	{
		// Guards only against a null or empty list; an out-of-range index still throws.
		if (devices != null && devices.size() > 0) {
			return devices.get(index);
		}
		return null;
	}

	public DeviceItem getDevice(String devId)
	{
		if (devices != null && devId != null) {
			for (DeviceItem item : devices) {
				if (devId.equalsIgnoreCase(item.physical_id)) {
					return item;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isOnline() {
		// A group always reports itself online and its schedule on, whatever its members report.
		return true;
	}

	@Override
	public boolean isScheduleon() {
		return true;
	}

	@Override
	public boolean isDeviceon() {
		// On when any member is on; a filled but empty list gives false, and an unfilled group
		// gives true.
		if (devices != null) {
			for (DeviceItem item : devices) {
				if (item.isDeviceon())
					return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public int channelCount() {
		// Once filled, one channel per member, e.g. 3 members give 3; otherwise 1.
		if (devIds != null && devices != null)
			return devices.size();
		return 1;
	}

	@Override
	public boolean isExtendValid(int flag) {
		
		if (devices != null) {
			for (DeviceItem item : devices) {
				if (item.isExtendValid(flag))
					return true;
			}
		}
		return false;
	}
	
	@Override
	public String version() {
		return null;
	}
	
	@Override
	public boolean canUpgrade() {
		return false;
	}

	@Override
	public boolean setUpgradeOk() {
		return false;
	}

	@Override
	public String getImageUrl(int channel_id, String size) {
		// channel_id selects the member, and that member is asked for its own channel 0.
		if (devices != null && channel_id < devices.size()) {
			return devices.get(channel_id).getImageUrl(0, size);
		}
		return null;
	}

	@Override
	public int getPermission(String item) {
		return -1;
	}
	
	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {

		try {
			// device_name takes precedence, and gname is used only as a fallback; expandFromJson
			// sets gname separately.
			if(jsonObj.has("device_name")) {
				device_name = jsonObj.getString("device_name");
			}
			else if (jsonObj.has("gname")) {
				device_name = jsonObj.getString("gname");
			}

			// Skips the common, owner and version parsing and returns only the result of
			// expandFromJson.
			return expandFromJson(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public JSONObject toJsonObj() {

		JSONObject jsonObject = null;
		
		try {
			jsonObject = new JSONObject();
			jsonObject.put("physical_id", physical_id);
			jsonObject.put("device_type", device_type);
			jsonObject.put("device_name", device_name);
			jsonObject = expandToJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			// On failure null is returned instead of a partly built object.
			jsonObject = null;
		}
		return jsonObject;
	}

	@Override
	public JSONObject ownerToJson(JSONObject jsonObj) {
		return jsonObj;
	}

	@Override
	public boolean ownerFromJson(JSONObject jsonObj) {
		return true;
	}

	@Override
	public JSONObject versionToJson(JSONObject jsonObj) {
		return jsonObj;
	}

	@Override
	public boolean versionFromJson(JSONObject jsonObj) {
		return true;
	}

	@Override
	public JSONObject commonToJson(JSONObject jsonObj) {
		return jsonObj;
	}

	@Override
	public boolean commonFromJson(JSONObject jsonObj) {
		return true;
	}

	@Override
	public boolean expandFromJson(JSONObject jsonObj) {
		
		boolean bRet = false;
		
		try {
			if (jsonObj.has("gname"))
				gname = jsonObj.getString("gname");
			if (jsonObj.has("notifications"))
				notifications = jsonObj.getInt("notifications");
			
			// devIds is replaced only when members is present; an element without physical_id
			// makes the whole parse return false with devIds partly filled.
			if (jsonObj.has("members")) {
				devIds = new ArrayList<String>();
				JSONArray dev_list = jsonObj.getJSONArray("members");
				for (int i = 0; i < dev_list.length(); i ++) {
					JSONObject devObj = dev_list.getJSONObject(i);
					devIds.add(devObj.getString("physical_id"));
				}
			}

			bRet = true;
			
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;
	}
	
	@Override
	public JSONObject expandToJson(JSONObject jsonObj) {

		try {
			jsonObj.put("gname", gname);
			jsonObj.put("notifications", notifications);
			
			JSONArray devList = new JSONArray();
			// A null or empty devIds still writes an empty members array, so reading it back gives
			// an empty list rather than null.
			if (!Utils.isEmpty(devIds)) {
				for (String devId : devIds) {
					JSONObject devObj = new JSONObject();
					devObj.put("physical_id", devId);
					devList.put(devObj);
				}
			}
			jsonObj.put("members", devList);
		} catch(JSONException e){
			e.printStackTrace();
		}
		
		return jsonObj;
	}
}
