/*
 * Holds one integer flag per home action entry. Nson reads and writes the flags by reflection, so
 * each public field name is also the JSON key. CustomItem.isNeeded treats only the value 1 as
 * enabled.
 */
package com.cydedex.data.custom;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class CustomActionItem extends JsonModel {

    public int activity;
    public int alert;
    public int assistent;
    public int help_feedback;
    public int cloud_service;
    public int contacts;
    public int environment;
    public int friend_group;
    public int gallery;
    public int light;
    public int network;
    public int public_live;
    public int share;
    public int shop;
    public int system_setting;
    public int video;

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            // Any exception from the mapping is printed and turned into a false result instead of
            // propagating to the caller.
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
