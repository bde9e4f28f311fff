/*
 * Holds a status record with a type, a template text, a day count and a list of ids, mapped from
 * JSON by Nson field names. createFromJson builds a new instance through the shared JsonModel
 * factory.
 */
package com.cydedex.data.device;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import java.util.ArrayList;

import org.json.JSONObject;

public class CloudStatus extends JsonModel {
    private static final long serialVersionUID = 1L;

    public int type;

    public String template;
    /**
     * Starts as an empty list rather than null.
     */
    public ArrayList<String> pid = new ArrayList<String>();
    public int day;

    public static CloudStatus createFromJson(JSONObject json) {
        return JsonModel.createFromJson(CloudStatus.class, json);
    }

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

}   // EOC
