/*
 * Holds integer flags for the five main tab pages, read from and written to JSON by Nson with the
 * field names as keys; a failed read is printed and returns false.
 */
package com.cydedex.data.custom;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class CustomTabPageItem extends JsonModel {

    public int home;
    public int event;
    public int discovery;
    public int voice_control;
    public int me;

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

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }

}   // EOC
