/*
 * Models the next timed or continuous watering of a schedule and is filled from and written to
 * JSON by the Nson mapper working on its public fields.
 */
package com.cydedex.data.device;

import com.nine.nson.Nson;

import app.model2.JsonModel;

import java.util.List;

import org.json.JSONObject;

/**
 * 下一次定时浇水和连续浇水
 */
public class NextWaterScheduleBean extends JsonModel {

    private static final long serialVersionUID = 3515191974761906574L;

    public String user_id;
    public String physical_id;
    public String schedule_id;
    public String schedule_name;
    public String start_time;
    public String repeat_day;
    public String water_times;
    /**
     * next_water_time is the only numeric field; start_time, repeat_day, water_times and
     * create_time are held as strings.
     */
    public long next_water_time;
    public List<String> canceled_dates; // 被删除的定时或者连续浇水
    public String create_time;

    /**
     * Any exception from Nson is printed and reported as false, so fields set before the failure
     * may keep partial values.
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

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }
}
