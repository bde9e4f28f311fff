/*
 * Holds the physical id, picture URL, trial duration, state and type of one device, filled from
 * JSON by Nson matching field names; a failed parse is printed and returns false.
 */
package com.cydedex.data.device;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class AddingDeviceItem extends JsonModel {

    private static final long serialVersionUID = 1L;

    /**
     * physical id
     */
    public String physical_id;
    /**
     * pic url
     */
    public String pic_url;

    /**
     * trial durtion
     */
    public int trial_duration;

    public int device_state;

    public int device_type;

    public AddingDeviceItem() {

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

}// EOC
