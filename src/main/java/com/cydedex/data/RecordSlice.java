/*
 * Describes one recorded time span for a device, stored as a row of the cloud_record table through
 * field annotations and also fillable from JSON. start_time and end_time are kept in the raw units
 * received, and the getters multiply them by 1000, while the setters store their argument
 * unscaled. record_type classifies the slice as a plain record or a main or sub alert.
 */
package com.cydedex.data;

import app.model2.JsonModel;
import com.nine.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONObject;

@DBTableAnnotation(tableName = "cloud_record")
public class RecordSlice extends JsonModel {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_RECORD = 0;
    public static final int TYPE_MAIN_ALERT = 1;
    public static final int TYPE_SUB_ALERT = 2;

    @DBFieldAnnotation
    public long start_time;
    @DBFieldAnnotation
    public long end_time;
    /**
     * Private but annotated, so it is still stored as a column; code outside the class reads it
     * only through the isType methods.
     */
    @DBFieldAnnotation
    private int record_type = TYPE_RECORD;
    /**
     * Not annotated, so it is not one of the stored columns.
     */
    public String events = "";
    @DBFieldAnnotation
    public String physical_id;

    public RecordSlice() {

    }

    public RecordSlice(String id, long start, long end, int type) {
        physical_id = id;
        start_time = start;
        end_time = end;
        record_type = type;
    }

    /**
     * Leaves record_type at TYPE_RECORD.
     */
    public RecordSlice(String device_id, long start, long end) {
        physical_id = device_id;
        start_time = start;
        end_time = end;
    }

    public static RecordSlice createFromJson(JSONObject obj) {
        return createFromJson(RecordSlice.class, obj);
    }
    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try
        {
            Nson.fromJson(this, obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public long getStartTime() {
        // Scales the stored value by 1000, e.g. 1234 becomes 1234000; setStartTime takes the
        // unscaled value, so a value read here must be divided by 1000 before being passed back.
        return start_time*1000;
    }

    public void setStartTime(long time) {
        start_time = time;
    }

    public long getEndTime() {
        return end_time*1000;
    }

    public boolean isVideoRecord() {
        // True for each of the three defined type values and false for any other stored number.
        return record_type == TYPE_RECORD || record_type == TYPE_MAIN_ALERT || record_type == TYPE_SUB_ALERT;
    }

    public boolean isTypeNormalRecord() {
        return record_type == TYPE_RECORD;
    }

    public boolean isTypeMainRecord() {
        return record_type == TYPE_MAIN_ALERT;
    }

    public boolean isTypeSubRecord() {
        return record_type == TYPE_SUB_ALERT;
    }

    public void setEndTime(long end_time) {
        this.end_time = end_time;
    }
}
