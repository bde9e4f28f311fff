/*
 * Describes a time zone row for the "timezone" table, with the zone name as its unique field, an
 * offset string and two descriptions. It is filled from JSON by Nson, and getOffsetSeconds turns
 * the offset text into a signed number of seconds.
 */
package com.cydedex.data;

import com.nine.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import app.model2.JsonModel;

import org.json.JSONObject;

@DBTableAnnotation(tableName = "timezone")
public class TimeZoneItem extends JsonModel{

    private static final long serialVersionUID = 1L;
    @DBFieldAnnotation(isUnique = true)
    private String timezone;
    @DBFieldAnnotation
    private String offset;
    @DBFieldAnnotation
    private String desc_zh;
    @DBFieldAnnotation
    private String desc_en;


    public static TimeZoneItem createFromJson( JSONObject object){
        return createFromJson(TimeZoneItem.class, object);
    }

    @Override
    public boolean fromJsonObj( JSONObject jsonObject ) {
        try {
            Nson.fromJson(this, jsonObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getDesc_en() {
        return desc_en;
    }

    public String getDesc_zh() {
        return desc_zh;
    }

    public String getOffset() {
        return offset;
    }

    public int getOffsetSeconds() {
        // A null offset throws NullPointerException here, since this line sits outside the try.
        StringBuilder result = new StringBuilder(offset);
        int plusIndex, facter;
        try {
            // Only the first '+' and the first '-' are removed; a '-' sets the factor to -1.
            plusIndex = result.indexOf("+");
            if (plusIndex >= 0) {
                result.deleteCharAt(plusIndex);
            }
            facter = 1;
            int minusIndex = result.indexOf("-");
            if (minusIndex >= 0) {
                result.deleteCharAt(minusIndex);
                facter = -1;
            }
            String[] strs = result.toString().split(":");
            // Example: "+08:00" gives 8*3600 + 0 = 28800, and "-05:30" gives -(5*3600 + 30*60) =
            // -19800; the minutes take the same sign as the hours.
            return facter * (Integer.valueOf(strs[0]) * 60 * 60 + Integer.valueOf(strs[1]) * 60);
        } catch (Exception e) {
            // Text without a colon or with non-digit parts, such as "8" or "UTC+8", ends here, so
            // callers must treat Integer.MAX_VALUE as an offset that could not be read.
            return Integer.MAX_VALUE;
        }
    }

    public String getTimezone() {
        return timezone;
    }


    public void setDesc_en(String desc_en) {
        this.desc_en = desc_en;
    }

    public void setDesc_zh(String desc_zh) {
        this.desc_zh = desc_zh;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public String toString() {
        return "TimeZoneBean [timezone=" + timezone + ", offset=" + offset + ", desc_zh=" + desc_zh + ", desc_en="
                + desc_en + "]";
    }

}
