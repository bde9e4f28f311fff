/*
 * Models one device's settings row and derives from it a sparse map of the toggle controls to
 * show. fromJsonObj first copies JSON keys into the public fields, then handleTheSwitches reads
 * those fields, and which keys the JSON held, to put entries into switches keyed by the SWTCH_TYPE
 * constants. Whether each toggle appears depends on device_type and on a -1 value meaning unset.
 * Thermostat types also load a cached current temperature from stored preferences. The Parcelable
 * support carries only a subset of fields between components.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.DecodePrefs;
import com.cydedex.data.base.ParcelableItem;
import com.nine.nson.Nson;

import org.json.JSONObject;

public class PushAlarmItem extends ParcelableItem {

    //Device on, Alarm push and share on switch
    public static final int SWTCH_TYPE_IS_BLANK_1 = 0;
    public static final int SWTCH_TYPE_IS_BLANK_2 = 1;
    public static final int SWTCH_TYPE_DEVICE_ON = 2;
    public static final int SWTCH_TYPE_ALARM_PUSH = 4;
    public static final int SWTCH_TYPE_SHARE_ON = 5;
    public static final int SWTCH_TYPE_THERMOSTAT_BIG = 6;
    public static final int SWTCH_TYPE_THERMOSTAT_SMALL = 7;
    public static final int SWTCH_TYPE_CURTAIN = 8;
    public static final int SWTCH_TYPE_SHEER = 9;
    public static final int SWTCH_TYPE_MOTION_DETECTION = 10;
    public static final int SWTCH_TYPE_LIGHT = 11;
    public static final int SWTCH_TYPE_USE_ON = 3;

    /**
     * Rebuilds items through the protected Parcel constructor, which must read fields in the same
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<PushAlarmItem> CREATOR = new Parcelable.Creator<PushAlarmItem>() {
        @Override
        public PushAlarmItem createFromParcel(Parcel source) {
            return new PushAlarmItem(source);
        }

        @Override
        public PushAlarmItem[] newArray(int size) {
            return new PushAlarmItem[size];
        }
    };

    //String = physical_id
    public String physical_id = "";
    //String = device_model
    public String device_model = "";
    //String = device_name
    public String device_name = "";

    //String = hub_id
    public String hub_id = "";
    public int type;
    /**
     * A value of -1 means unset; handleTheSwitches skips the alarm push, device on and share
     * toggles while their value is -1.
     */
    public int alarm_push = -1;
    public int device_on = -1;
    public int share_on = -1;
    public int use_on = -1;
    public int is_passive = -1;
    public int is_blank = -1;
    public int mode_type;
    public int is_owner;
    public int room_id;

    public int work_mode = -1;
    public int air_switch = -1;

    /**
     * Defaults of 21 stay unless JSON supplies a value; current_temp is replaced from preferences
     * for device types 19 and 20.
     */
    public double cool_temp = 21;
    public double heat_temp = 21;
    public double dry_temp = 21;
    public double ven_temp = 21;
    public double current_temp = 21;
    public double temperature = 21;
    public int vent_switch = -1;

    public int curtain_mode = 0;
    public int screen_mode = 0;
    public int light_switch = 0;
    public int motion_detection = -1;
    public int device_type;
    /**
     * Maps each SWTCH_TYPE constant to the raw field value for that toggle, except the two
     * thermostat entries, which map the key to itself.
     */
    public androidx.collection.SparseArrayCompat switches = new androidx.collection.SparseArrayCompat();
    public boolean isFake = false;
    public String catagoryName = "";

    public PushAlarmItem()
    {

    }

    public static PushAlarmItem createFromJson(JSONObject obj) {
        return createFromJson(PushAlarmItem.class, obj);
    }

    /**
     * Must run after the JSON fill, since it tests the already parsed fields while using obj.has
     * to see which keys were actually sent. switches is never cleared here, so a second parse
     * keeps earlier entries unless the same key is put again.
     */
    private void handleTheSwitches(JSONObject obj)
    {
        if (obj.has("device_type"))
        {
            if (device_type == 19)
            {
                Integer key = SWTCH_TYPE_THERMOSTAT_BIG;
                switches.put(key, key);

                // Reads the stored string for key prefix plus physical_id, defaulting to "20.55";
                // a stored value that is not a number throws, and fromJsonObj then returns false
                // after the fields are already filled.
                current_temp = Double.parseDouble(DecodePrefs.getDecodeString("key_thermostat_current_temperature"
                        + physical_id, "20.55"));
            }
            else if(device_type == 20)
            {
                Integer key = SWTCH_TYPE_THERMOSTAT_SMALL;
                switches.put(key, key);

                current_temp = Double.parseDouble(DecodePrefs.getDecodeString("key_thermostat_current_temperature"
                        + physical_id, "20.55"));
            }
        }

        if (obj.has("use_on"))
        {
            // Device types 19, 20, 28, 31, 32 and 33 get no use toggle even when use_on is
            // present.
            if (device_type != 20 && device_type != 19 && device_type != 28 && device_type!=31 && device_type!=33 && device_type!=32)
                switches.put(SWTCH_TYPE_USE_ON, use_on);
        }

        if(obj.has("alarm_push"))
        {
            // alarm_push values -1 and 3 add no toggle; any other value does, except for device
            // types 19, 20, 28, 32 and 33.
            if (alarm_push == -1 || alarm_push == 3)
            {
                // no alarm push switch for these values
            }
            else
            if (device_type != 20 && device_type != 19 && device_type != 28 && device_type!=33 && device_type!=32)
                switches.put(SWTCH_TYPE_ALARM_PUSH, alarm_push);
        }
        // The device on toggle needs the key present, is_passive exactly 0 and device_on set; a
        // missing is_passive stays -1 and so blocks it.
        if (obj.has("device_on") && (is_passive == 0 && device_on != -1))
        {
            if (device_type != 1 && device_type != 8 && device_type != 3 && device_type != 15 && device_type != 16 && device_type != 30 && device_type != 20 && device_type != 19 && device_type != 28)
                switches.put(SWTCH_TYPE_DEVICE_ON, device_on);
        }
        if(obj.has("share_on"))
        {
            if((share_on != -1))
            {
                if (device_type != 20 && device_type != 19 && device_type != 28)
                    switches.put(SWTCH_TYPE_SHARE_ON, share_on);
            }
        }

        // Curtain, light and sheer toggles are added whenever their key is present, for any device
        // type, with the field value as the entry.
        if (obj.has("curtain_mode"))
        {
            try
            {
                int mode = curtain_mode;
                switches.put(SWTCH_TYPE_CURTAIN, mode);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (obj.has("light_switch"))
        {
            try {
                int mode = light_switch;
                switches.put(SWTCH_TYPE_LIGHT, mode);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (obj.has("screen_mode"))
        {
            try
            {
                int mode = screen_mode;
                switches.put(SWTCH_TYPE_SHEER, mode);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Motion detection is only added for device type 31; other types ignore the key.
        if (device_type == 31)
        {
            if (obj.has("motion_detection"))
            {
                try
                {
                    int mode = motion_detection;
                    switches.put(SWTCH_TYPE_MOTION_DETECTION, mode);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try
        {
            Nson.fromJson(this, obj);
            handleTheSwitches(obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only twelve fields cross the parcel; switches, hub_id, room_id, the temperatures and the
        // other fields come back at their defaults on the other side.
        dest.writeInt(mode_type);
        dest.writeString(physical_id);
        dest.writeInt(alarm_push);
        dest.writeInt(device_on);
        dest.writeInt(share_on);
        dest.writeInt(use_on);
        dest.writeString(device_name);
        dest.writeString(device_model);
        dest.writeInt(is_owner);
        dest.writeString(catagoryName);
        dest.writeInt(device_type);
        dest.writeInt(motion_detection);
    }

    protected PushAlarmItem(Parcel in) {
        mode_type = in.readInt();
        physical_id = in.readString();
        alarm_push = in.readInt();
        device_on = in.readInt();
        share_on = in.readInt();
        use_on = in.readInt();
        device_name = in.readString();
        device_model = in.readString();
        is_owner = in.readInt();
        catagoryName = in.readString();
        device_type = in.readInt();
        motion_detection = in.readInt();
    }
}
