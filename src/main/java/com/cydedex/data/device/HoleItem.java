/*
 * Holds one watering zone of a device: its id, timing values, next schedule, watering state and
 * display name. Nson maps it from JSON by field name. The class annotation names createFromJson as
 * the factory method the parser uses.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import app.model2.JsonModel;
import app.util2.AppUtils;

import com.cydedex.AppResources;
import com.nine.nson.Nson;
import com.nine.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class HoleItem extends JsonModel{

    public static final int WATER_STATUS_NORMAL     = 0; //正常
    public static final int WATER_STATUS_WATERING   = 1; //正在浇水
    public static final int WATER_STATUS_SEND_CMD   = 2; //发送浇水指令中
    public static final int WATER_STATUS_FINISH     = 3; //浇水结束

    public int hole_id;
    public String physical_id;
    public int run_time;
    public int run_time_setting;
    public int default_time;
    public NextWaterScheduleBean next_water_schedule;
    public int currentProgress;
    public int watering = 0;
    public int water_time;
    public int enabled;
    public String name;
    public String image_url;

    public int from;

    public static HoleItem createFromJson(JSONObject json){
        return JsonModel.createFromJson(HoleItem.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this,json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getHoleName(){
        if(!TextUtils.isEmpty(name)) {
            return name;
        }
        // With no custom name, the default zone label resource is formatted with hole_id, so zone
        // 2 gets the default text filled in with 2.
        return AppUtils.getFormattedString(AppResources.string.txt_zone_default_name, hole_id);
    }

    public boolean isWatering() {
        // Only exactly 1 counts as watering; 0 and any other value return false.
        return watering == 1;
    }

    @Override
    public JSONObject toJsonObj() {
        // The parent's JSON is kept as the result if Nson.toJson throws.
        JSONObject json = super.toJsonObj();
        try {
            json = Nson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

}
