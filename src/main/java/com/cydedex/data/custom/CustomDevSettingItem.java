/*
 * Carries one integer flag per device-settings entry, mapped to and from JSON through Nson by
 * field name. Renaming a field therefore changes the JSON key it reads and writes.
 * CustomItem.getVisibility maps a flag of 1 to VISIBLE and any other value to GONE, so these ints
 * act as show or hide switches.
 */
package com.cydedex.data.custom;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class CustomDevSettingItem extends JsonModel {
    public int blue_tooth;
    public int buzzer_setting;
    public int detection_setting;
    public int device_volume;
    public int door_chime;
    public int light_control;
    public int mode_setting;
    public int network_state;
    public int power_management;
    public int signal_strength;
    public int cloud_service;
    public int share_mgr;
    public int light_schedule;
    public int temp_protect;
    public int temperature;
    public int night_light_setting;
    public int preset_setting;
    public int sound_detection;
    public int frame_rate;
    public int motion_trace;
    public int motion_clip_length;
    public int detection_area;
    public int humidity;
    public int storage_mgr;
    public int ring_alert;
    public int usage_data;
    public int night_vision;
    public int night_vision_schedule;
    public int voice_msg;
    public int smart_access;
    public int z_smart;
    public int back_light_adjust;
    public int thermostat_schedule;

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            // Failures are printed and reported through the false return rather than thrown, so
            // callers must check the result to know whether the fields were filled.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }

}   // EOC
