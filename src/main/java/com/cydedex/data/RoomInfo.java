/*
 * Bundles a room with its devices. fromJsonObj parses nothing and always returns false, so this
 * object is built only through the constructor.
 */
package com.cydedex.data;

import java.util.List;

import org.json.JSONObject;

/**
 * RoomInfo里包含的信息
 */
public class RoomInfo extends SerializeItem {
	
	public RoomItem roomItem;//房间信息
	public List<DeviceItem> deviceItemList;//具体包含device信息
	
	public RoomInfo(RoomItem item, List<DeviceItem> devicelist) {
		roomItem = item;
		deviceItemList = devicelist;
	}
	@Override
	public boolean fromJsonObj(JSONObject json) {

		return false;
	}
}
