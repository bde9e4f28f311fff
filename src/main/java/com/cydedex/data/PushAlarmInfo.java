/*
 * Holds one push alarm notification and turns its numeric alarm_type into the title and body text
 * shown to the user. An instance is filled field by field from a JSON object, either directly or
 * after parsing a string. getNotifyTitle and getNotifyDescribe each switch on alarm_type and pull
 * localized text from app resources, inserting device_name, hole_name, schedule_name, title, text
 * or create_time as each case needs. Types not listed in a switch fall back to the move alert
 * text, so both methods always return something for any alarm_type. toString serializes the same
 * fields back to JSON through the same library.
 */
package com.cydedex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import app.model2.JsonModel;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import com.cydedex.AppResources;
import com.nine.nson.Nson;

import org.json.JSONObject;

public class PushAlarmInfo extends JsonModel {

    private static final long serialVersionUID = 1L;

    public final static  int LIFT_URGENT = 2;

    /**
     * is_urgent is compared against URGENT_STATUS only, so every other stored value, including
     * LIFT_URGENT, reads as not urgent.
     */
    public final static int NONURGENT_STATUS = 0;
    public final static int URGENT_STATUS = 1;

    public String title;
    public String text;
    public String id;
    public int alarm_type;
    /**
     * Scaled by 1000 before each formatting call in getNotifyDescribe, e.g. 1234 becomes 1234000.
     */
    public long create_time;

    public int redirect = 0;
    public String redirect_url = "";

    public String dev_id;

    public int channel = 0;

    public String image_url = null;

    public int view_type = 0;

    public String moving_object;



    /**
     * Starts as non-urgent, so a payload without this key gives isUrgent() false.
     */
    public int is_urgent = NONURGENT_STATUS;

    public String hole_name;
    public String schedule_name;
    public String device_name;

    /**
     * Stamped with the device clock when the object is constructed, not taken from create_time.
     */
    public long receive_time = System.currentTimeMillis();

    public static PushAlarmInfo createFromJson(JSONObject obj) {
        return JsonModel.createFromJson(PushAlarmInfo.class, obj);
    }

    /**
     * Parses the whole string as a JSON object and returns null, after printing the stack trace,
     * if the text is not valid JSON or building the model throws.
     */
    public static PushAlarmInfo createFromString(String info) {
        try {
            JSONObject obj = new JSONObject(info);
            return createFromJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isUrgent() {
        return is_urgent == URGENT_STATUS;
    }

    // alarm type 11 is a doorbell ring
    public boolean isCalling() {
        return alarm_type == 11;
    }

    public String getNotifyTitle() {
        // Title text comes from the shared app resources, so it follows the device's current
        // locale.
        Resources resources = AppUtils.getResources();
        switch (alarm_type) {
            // Types 0, 14 and 16 share one title, as do 8 and 9; these groupings match the ones in
            // getNotifyDescribe.
            case 0:
            case 14:
            case 16:
                return resources.getString(AppResources.string.txt_notification_title_move);
            case 4:
                return resources.getString(AppResources.string.txt_notification_title_io);
            case 5:
                return resources.getString(AppResources.string.txt_notification_title_video);
            case 7:
                return resources.getString(AppResources.string.txt_notification_title_answer);
            case 8:
            case 9:
                return resources.getString(AppResources.string.txt_notification_title_sound);
            case 10:
                return resources.getString(AppResources.string.txt_notification_title_missed);
            case 11:
                return resources.getString(AppResources.string.txt_notification_title_ring);
            case 12:
                // device_name is cut to 12 characters before the door text is added; types 12 and
                // 13 are the only titles that include the device name.
                return CommonUtils.ellipsize(device_name, 12) + resources.getString(AppResources.string.txt_events_alert_door_opened);
            case 13:
                return CommonUtils.ellipsize(device_name, 12) + " " + resources.getString(AppResources.string.txt_events_alert_door_closed);
            case 17:
                return resources.getString(AppResources.string.txt_events_alert_smoke);
            case 18:
                return resources.getString(AppResources.string.txt_events_alert_combustible_gas);
            case 19:
                return resources.getString(AppResources.string.txt_events_alert_emergency_button);
            case 20:
                return resources.getString(AppResources.string.txt_events_alert_home_mode);
            case 21:
                return resources.getString(AppResources.string.txt_events_alert_away_mode);
            case 22:
                return resources.getString(AppResources.string.txt_events_alert_sleep_mode);
            case 23:
                return resources.getString(AppResources.string.txt_events_alert_custom_mode);
            case 24:
                return resources.getString(AppResources.string.txt_events_alert_buzzer_open);
            case 25:
                return resources.getString(AppResources.string.txt_events_alert_buzzer_close);
            case 26:
                return resources.getString(AppResources.string.txt_notification_title_pir);
            case 27:
                return resources.getString(AppResources.string.txt_notification_title_remote_controller);
            case 28:
                return resources.getString(AppResources.string.txt_notification_title_water_sensor);
            case 31:
                return resources.getString(AppResources.string.txt_notification_low_battery);
            case 32:
                return resources.getString(AppResources.string.txt_notification_shut_down);
            case 33:
                return resources.getString(AppResources.string.txt_notification_full_charged);
            case 35:
                // A non-empty hole_name wins and picks the variant string ending in _0; otherwise
                // schedule_name is used with the plain string.
                if (hole_name != null && !TextUtils.isEmpty(hole_name)) {
                    return hole_name + " " + resources.getString(AppResources.string.txt_notification_irrigation_start_0);
                } else {
                    return schedule_name + " " + resources.getString(AppResources.string.txt_notification_irrigation_start);
                }
            case 36:
                if (hole_name != null && !TextUtils.isEmpty(hole_name)) {
                    return hole_name + " " + resources.getString(AppResources.string.txt_notification_irrigation_complete_0);
                } else {
                    return schedule_name + " " + resources.getString(AppResources.string.txt_notification_irrigation_complete);
                }
            case 37:
                // Type 37 shows the payload's own title, or an empty string when title is null or
                // empty; it never falls back to a resource string.
                if (!TextUtils.isEmpty(title)) {
                    return title;
                }
                return "";
            case 40:
                return resources.getString(AppResources.string.txt_notification_bill_fail);

        }
        // Every alarm_type not matched above, e.g. 1, 2, 3, 6 or 15, gets the generic move alert
        // title.
        return resources.getString(AppResources.string.txt_events_alert_move);
    }

    public String getNotifyDescribe() {
        // Computed once for every case; types that do not format a name simply ignore it.
        String name = CommonUtils.ellipsize(device_name, 12);
        Resources resources = AppUtils.getResources();

        switch (alarm_type) {
            case 0:
            case 14:
            case 16:
                // This group uses formatTimeLocalized, while most other timed cases use
                // formatTime12Hour on the same create_time value.
                return resources.getString(AppResources.string.txt_notification_alert_move, name, CommonUtils.formatTimeLocalized(create_time * 1000));
            case 4:
                return resources.getString(AppResources.string.txt_notification_alert_io, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 5:
                return resources.getString(AppResources.string.txt_notification_alert_video, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 7:
                return resources.getString(AppResources.string.txt_notification_alert_door_andswered, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 8:
            case 9:
                return resources.getString(AppResources.string.txt_notification_alert_sound, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 10:
                return resources.getString(AppResources.string.txt_notification_alert_door_missed, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 11:
                // The ring text takes only the device name and no time.
                return resources.getString(AppResources.string.txt_notification_alert_ring, name);
            case 12:
                return resources.getString(AppResources.string.txt_notification_alert_door_opened, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 13:
                return resources.getString(AppResources.string.txt_notification_alert_door_closed, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 17:
                return resources.getString(AppResources.string.txt_notification_alert_smoke, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 18:
                return resources.getString(AppResources.string.txt_notification_alert_combustible_gas, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 19:
                return resources.getString(AppResources.string.txt_notification_alert_emergency_button, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 20:
                // Mode and buzzer change messages, types 20 to 25, take only the time and no
                // device name.
                return resources.getString(AppResources.string.txt_notification_alert_home_mode, CommonUtils.formatTime12Hour(create_time * 1000));
            case 21:
                return resources.getString(AppResources.string.txt_notification_alert_away_mode, CommonUtils.formatTime12Hour(create_time * 1000));
            case 22:
                return resources.getString(AppResources.string.txt_notification_alert_sleep_mode, CommonUtils.formatTime12Hour(create_time * 1000));
            case 23:
                return resources.getString(AppResources.string.txt_notification_alert_custom_mode, CommonUtils.formatTime12Hour(create_time * 1000));
            case 24:
                return resources.getString(AppResources.string.txt_notification_alert_buzzer_open, CommonUtils.formatTime12Hour(create_time * 1000));

            case 25:
                return resources.getString(AppResources.string.txt_notification_alert_buzzer_close, CommonUtils.formatTime12Hour(create_time * 1000));
            case 26:
                return resources.getString(AppResources.string.txt_notification_alert_pir, name, CommonUtils.formatTime12Hour(create_time * 1000));
            case 27:
                return resources.getString(AppResources.string.txt_notification_alert_remoter, CommonUtils.formatTime12Hour(create_time * 1000));
            case 28:
                return resources.getString(AppResources.string.txt_notification_alert_water_sensor, CommonUtils.formatTime12Hour(create_time * 1000));
            case 31:
                // Battery and power messages, types 31 to 33, take only the device name and no
                // time.
                return resources.getString(AppResources.string.txt_notification_alert_low_battery, name);
            case 32:
                return resources.getString(AppResources.string.txt_notification_alert_shut_down, name);
            case 33:
                return resources.getString(AppResources.string.txt_notification_alert_full_charged, name);
            case 35:
            case 36:
                // Irrigation start and complete bodies are just the shortened device name; the
                // hole or schedule name is already in the title.
                return name;
            case 37:
                // Returns the payload text as is, which may be null if the JSON had no text key.
                return text;
            case 40:
                // Type 40 returns a fixed English sentence rather than a resource string, so it is
                // the same in every locale.
                return "There was an issue with your recent payment. Click here to update billing info.";

        }
        // Default body matches the move alert form and time formatter used for types 0, 14 and 16.
        return resources.getString(AppResources.string.txt_notification_alert_move, name, CommonUtils.formatTimeLocalized(create_time * 1000));
    }

    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try {
            // The JSON library writes matching keys straight into this object's public fields;
            // returns false if it throws, and fields set before the failure stay set.
            Nson.fromJson(this, obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String toString() {
        // Serializes the current field values, so the result reflects any change made after
        // parsing.
        return Nson.toJsonString(this);
    }
}
