/*
 * Describes a preset point on a hub with its trigger, device and picture. It is filled from JSON
 * through Nson and read back as two on/off switches.
 */
package com.cydedex.data.device;

import com.nine.nson.Nson;

import app.model2.JsonModel;

import org.json.JSONObject;

/**
 * 预设点
 */
public class PresetItem extends JsonModel {

    /**
     * Name the 1 and 0 used by use_on and preset_on; a new item starts with use_on at 0 and
     * preset_on at 1.
     */
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;

    private static final long serialVersionUID = 1L;

    public String hub_id;
    public String trigger_id;// 触发唯一标识
    public int device_type;
    public String device_name;// 设备名称

    public String preset_name;
    public String pic_url = null;
    public int use_on = 0;
    public int preset_on = 1;

    public static PresetItem createFromJson(JSONObject object) {
        return null;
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

    /***
     * 是否可用
     * 
     * @return true 可用
     */
    public boolean isUseon() {
        // Any nonzero value, not only STATE_ON, counts as usable.
        return use_on != 0;
    }

    /***
     * 是否启用
     */
    public boolean isPreseton() {
        return preset_on != 0;
    }

}
