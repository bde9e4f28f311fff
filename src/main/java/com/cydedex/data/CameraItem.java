/*
 * Device item whose JSON hooks add nothing: expandFromJson always succeeds and expandToJson
 * returns its argument unchanged.
 */
package com.cydedex.data;

import org.json.JSONObject;

public class CameraItem extends DeviceItem {
	
	private static final long serialVersionUID = 1L;

	public CameraItem(String id, int type) {
		super(id, type);
	}

	@Override
	public boolean expandFromJson(JSONObject jsonobj) {
		
		return true;
	}

	@Override
	public JSONObject expandToJson(JSONObject jsonobj) {

		return jsonobj;
	}
}
