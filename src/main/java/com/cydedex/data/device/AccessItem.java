/*
 * Describes one accessory device as a flat set of public fields that Nson maps by name to and from
 * JSON, with the field initializers as defaults. After mapping, fromJsonObj copies a non-empty
 * trigger_id into physical_id. Helpers turn numeric fields into answers: an icon resource from the
 * type code, free and use-on state, and single bits of the two capacity masks. Items sort by
 * channel_id through compareTo.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import app.model2.JsonModel;

import com.cydedex.AppResources;
import com.cydedex.data.BatteryLevel;
import com.cydedex.support.util.Logger;
import com.nine.nson.Nson;

import java.util.List;

import org.json.JSONObject;

public class AccessItem extends JsonModel implements Comparable<AccessItem>{
    private static final long serialVersionUID = 1L;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    public int free = 0;
    public String device_name = "";
    public String device_model = "";
    public String local_pwd = "";
    public int channel_id = 0;
    public int use_on = 0;
    /**
     * The default is BatteryLevel.UNSUPPORT's value rather than 0, so an item that is never filled
     * from JSON reads as unsupported.
     */
    public int battery_level = BatteryLevel.UNSUPPORT.value();
    public int battery_percent = -1;
    public String aes_key = "";
    public boolean isHasNetworkStatus   = false;
    public int device_online            = 0;
    public int buzzer_trigger           = 0;
    public int mode_buzzer              = 0;
    public int buzzer_last              = 10;
    public int is_buzzering             = 0;
    public int controller_event         = 0;
    public long create_time;
    public boolean isFake               = false;
    public String hub_id;
    public int device_channel;
    public String trigger_id;
    /**
     * isExtendValid tests one bit of either this mask or device_supply_capacity, chosen by its
     * boolean argument.
     */
    public int device_extend_capacity   = 0;    //Bit Flag
    public int device_supply_capacity   = 0;    //Bit Flag
    public NextWaterScheduleBean next_water_schedule;
    public int water_level              = 0;    // 水位设备的水位
    public int water_trend              = -1;    // 水位设备的水位趋势
    public String time_zone;
    public int support_cvr;
    public int frame_rate;
    public int device_backlight = 128;
    public String preset_name;
    public int curtain_mode;
    public List<HoleItem> hole_list     = null;
    public double current_temp          = 69;
    public double current_hum           = 23;
    public int vent_ctrl_mode           = 0;
    public int control_mode             = 0;
    public int vent_open_percent        = 0;
    public double temp_offset_value     = 0;
    public String nick_name             = "";
    public String bind_did              = "";
    public int locked                   = 1;
    public int auto_lock                = 0;
    public int lock_duration            = 0;
    public int night_level              = 1;
    public int nightvision              = 1;
    public int alarm_duration           = 10;
    public int power_mode               = 1;
    public int lock_mode                = 0;
    public int max_run_time             = 0;

    public int device_capacity          = 0;
    public String device_version        = "";
    public int mute                     = 0;
    public int imageflip                = 0;

    public int no_read_num              = 0;
    public int light_switch             = 0;
    public int device_volume            = 0;

    /**
     * normal device type
     */
    public int device_type;
    /**
     * physical id
     */
    public String physical_id;

    public AccessItem() {

    }

    /**
     * Maps a numeric device type to a drawable. Unlisted types such as 0 or 30 fall back to
     * product_icon_default because no case overwrites the starting value. Each call also logs the
     * type.
     */
    public static int getAccIcon(int type) {
        int accIcon = AppResources.drawable.product_icon_default;
        Logger.logDebugMessage("Device type = " + type);
        switch (type) {
            case 17:
                accIcon = AppResources.drawable.product_icon_sound_light;
                break;
            case 18:
                accIcon = AppResources.drawable.product_icon_remote;
                break;
            case 10: // PIR
                accIcon = AppResources.drawable.product_icon_pir;
                break;
            case 11: // SMOK SENSOR
                accIcon = AppResources.drawable.product_icon_smoke;
                break;
            case 12: // GAS SENSOR
                accIcon = AppResources.drawable.product_icon_gas;
                break;
            case 9: // DOOR SENSOR
                accIcon = AppResources.drawable.product_icon_door_sensor;
                break;
            case 13: // Emergency button
                accIcon = AppResources.drawable.product_icon_emer_btn;
                break;
            case 32:
                accIcon = AppResources.drawable.dev_icon_ceiling_lamp;
                break;
            case 24:  //Water Sensor
                accIcon = AppResources.drawable.product_icon_water;
                break;
            case 28: // Curtain sensor
                accIcon = AppResources.drawable.dev_icon_curtain;
                break;
            case 33: // Third generation Curtain sensor
                accIcon = AppResources.drawable.dev_icon_curtain_third;
                break;
            case 29:  // Lock
                accIcon = AppResources.drawable.product_icon_lock;
                break;
        }
        return accIcon;
    }

    /**
     * device free function
     */
    public boolean isFree() {
        // The sense is inverted: free equal to 0 means true, and any other value means false.
        return (free == 0);
    }

    public boolean isUseon() {
        // Any non-zero use_on counts as on, whereas isBuzzering requires exactly STATE_ON.
        return (use_on != 0);
    }

    public boolean isBuzzering() {
        return is_buzzering == STATE_ON;
    }

    public boolean isExtendValid(int bitValue, boolean supply_capacity) {
        int bitFlag = supply_capacity ? device_supply_capacity : device_extend_capacity;
        // Clearing bit bitValue changes the mask only when that bit was set, so the result is true
        // exactly when the bit is set. Example: mask 0b1010 with bitValue 1 becomes 0b1000, which
        // differs, so true; bitValue 2 leaves 0b1010 unchanged, so false. Java uses only the low 5
        // bits of the shift distance, so 33 tests bit 1.
        return bitFlag != (bitFlag & ~(0x1 << bitValue));
    }

    public static AccessItem createFromJson(JSONObject json) {
        return JsonModel.createFromJson(AccessItem.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);

            // Both checks must hold: the key is present and the mapped value is non-empty. An
            // empty trigger_id leaves physical_id exactly as the JSON set it.
            if (json.has("trigger_id") && !TextUtils.isEmpty(trigger_id)) {
                physical_id = this.trigger_id;
            }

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

    /**
     * Copies only type, physical id, name and model from the DeviceItem; every other field keeps
     * its initializer, e.g. locked 1 and current_temp 69. deviceItem must not be null.
     */
    public AccessItem(DeviceItem deviceItem) {
        this.device_type = deviceItem.type();
        this.physical_id = deviceItem.physical_id;
        this.device_name = deviceItem.device_name;
        this.device_model = deviceItem.device_model;
    }


    @Override
    public int compareTo(AccessItem another) {
        // Orders by channel_id ascending; items on the same channel compare as 0 and are treated
        // as ties when sorted.
        return Integer.valueOf(channel_id).compareTo(another.channel_id);
    }
}   // EOC
