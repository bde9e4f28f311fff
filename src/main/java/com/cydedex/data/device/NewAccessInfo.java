/*
 * Holds an accessory's id, picture URL and type, with null and -1 as the unset defaults, filled
 * from JSON by Nson field names; parse errors are printed and return false.
 */
package com.cydedex.data.device;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class NewAccessInfo extends JsonModel {

    /** add accessory id */
    public String physical_id = null;
    /** add accessory picture url */
    public String pic_url = null;
    /** add accessory type */
    public int device_type = -1;


    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
