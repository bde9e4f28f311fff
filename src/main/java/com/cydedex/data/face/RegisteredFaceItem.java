/*
 * Represents one registered face, with its person id, name, photo URL and face URL, parsed from
 * JSON. The class annotation points Nson's parser at createFromJson, which delegates to
 * JsonModel's generic factory.
 */
package com.cydedex.data.face;

import app.model2.JsonModel;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class RegisteredFaceItem extends JsonModel {
    public String people_id; // 人ID
    public String face_name; // 名称
    public String photo_url; // 图片URL
    public String face_url; // 面部URL


    public static RegisteredFaceItem createFromJson(JSONObject obj) {
        return JsonModel.createFromJson(RegisteredFaceItem.class, obj);
    }

    /**
     * Any exception from Nson is printed and the method reports false.
     */
    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try { 
            Nson.fromJson(this, obj);
            return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
