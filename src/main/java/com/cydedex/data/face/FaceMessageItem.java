/*
 * Holds one message record with device name and id, type, image list text and an int creation
 * time, filled from JSON by Nson. The parser annotation names createFromJson, which passes this
 * class to the inherited generic createFromJson.
 */
package com.cydedex.data.face;

import com.cydedex.data.base.BaseBean;
import com.nine.nson.Nson;
import com.nine.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class FaceMessageItem extends BaseBean {
	public String physical_id;
	public String device_name;
	public String id;
	public String type;
	public String img_url= "[]";
	public int create_time;

	public static FaceMessageItem createFromJson(JSONObject json) {
		return createFromJson(FaceMessageItem.class, json);
	}

	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			Nson.fromJson(this,obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
