/*
 * Carries three integer flags (smart_link, ez_link and zink) and converts them both ways between
 * fields and JSON through Nson. fromJsonObj prints any failure and returns false.
 */
package com.cydedex.data.custom;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class CustomDevAddItem extends JsonModel
{
    public int smart_link;
    public int ez_link;
    public int zink;
    public CustomDevAddItem() {}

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
}
