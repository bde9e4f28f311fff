/*
 * Holds one device's or one device group's settings and status as a single object that is built
 * from server JSON and stored as a row of the device table. createFromJson picks the id and type,
 * newInstance builds the item, and fromJsonObj fills the fields through Nson. fromJsonObj then
 * turns the hex capacity list into three bitmasks and hands the item to CapacityCalculator and
 * CapacityAdjuster. A group item keeps its member ids in members, and fillDevices resolves them
 * into devices. Many queries answer for a group by combining its members. Image, permission and
 * stream data are kept as JSON text and parsed into private caches on first use.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import account.DeviceManager;
import app.model2.JsonModel;
import app.util2.CommonUtils;
import capacity.CapacityAdjuster;
import capacity.CapacityCalculator;
import com.cydedex.BrandConfig;
import com.cydedex.common.Size;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.cydedex.support.util.Logger;
import com.nine.nson.Nson;
import com.nine.nson.annotation.ExcluderAnnotation;
import com.nine.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two items are equal when they have the same device_type and physical_id, and hashCode uses the
 * same two fields. Natural order puts the newest create_time first.
 */
@ParserAnnotation(method = "createFromJson")
@DBTableAnnotation(tableName = "device")
public class DeviceItem extends JsonModel implements Comparable<DeviceItem> {
    private static final long serialVersionUID = 1L;

    public static final int STATE_NULL = -1;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_SLEEP = 2;

    public static final int SWITCH_STATE_ON = 1;
    public static final int SWITCH_STATE_OFF = 2;
    public static final int SWITCH_STATE_AUTO = 3;

    /**
     * Valid range for device_backlight, whose default of 128 lies inside it.
     */
    public static final int DEVICE_BACK_LIGHT_MIN = 1;
    public static final int DEVICE_BACK_LIGHT_MAX = 255;

    public static final String IMG_TYPE_DEF = "1";
    public static final String IMG_TYPE_BIG = "2";
    public static final String IMG_TYPE_SMALL = "3";

    public static final int CAPACITY_FUNC_VIDEO = 0;
    public static final int CAPACITY_FUNC_REPEATER = 1;
    public static final int CAPACITY_FUNC_CLOUD_RECORDING = 2;

    public static final String STREAM_HD = "HD";
    public static final String STREAM_SD = "SD";
    public static final String STREAM_LD = "LD";

    /**
     * Keys copied from each image_url entry into the image cache. IMG_TYPE_SMALL is not among
     * them, so asking getImageUrl for it yields null.
     */
    public static final String[] IMG_TYPE_LIST = new String[]{
        IMG_TYPE_DEF,
        IMG_TYPE_BIG
    };
    /**
     * Keys read from the resolution JSON. A key that is missing throws inside getStream, and the
     * sizes parsed before it stay cached.
     */
    public static final String[] STREAM_LIST = new String[]{
        STREAM_HD,
        STREAM_SD,
        STREAM_LD
    };

    /**
     * Unique key of the device row. It is set by the constructor, and createFromJson reads it
     * explicitly from the JSON.
     */
    @ExcluderAnnotation
    @DBFieldAnnotation(isUnique = true)
    public String physical_id;
    @ExcluderAnnotation
    @DBFieldAnnotation
    public int device_type;

    public String device_name = "";
    public String time_zone = "";
    /**
     * channelCount treats zero or a negative value as one channel.
     */
    public int device_channel = 0; // Nums
    public int channel_id = 0;  // index
    @DBFieldAnnotation
    public long create_time = 0;
    /**
     * isOnline counts any nonzero value as online, and isOnSleepState checks for 2, so a sleeping
     * device also reports online.
     */
    public int device_online = 0; // 0:offline  1:online
    public int device_on = 0;  // 设备ON/OFF 0:off 1:on
    /**
     * JSON array text, one object per channel with keys "1" and "2". getImageUrl and
     * updateImageUrl parse it.
     */
    public String image_url = "[]";
    public int no_read_num = 0;
    public int id = 0;
    /**
     * The ownership tests read 1 as owned, 0 as shared, 2 as sharing and 5 as canceled.
     */
    public int is_owner = 1; // 是否拥有此设备 1:own  0:share
    public String owner_id = "";
    public String from_email = "";
    public int share_on = 1;   // 是否开启分享 0：未开启  1：开启
    /**
     * JSON object of permission name to integer, parsed into permList.
     */
    public String permission = ""; // 权限
    public String share_desc = "";
    // Upgrade info
    public String device_version = "";
    public String last_version = "";
    public String update_url = "";
    public String update_urls = "";
    public String update_description = "";
    public int force_upgrade = 0;  // 强制升级
    public int silence_upgrade = 0;  // 静默升级
    /**
     * canUpgrade accepts states 1 and 3, and isForceUpgrade accepts only 3.
     */
    public int update_state = 0; // 升级状态

    /**
     * Together with device_capacity_func and device_supply_capacity, these bits are ORed in by
     * exChangeCapacities from device_capacities. Codes 33–64 land here as bit code−33.
     */
    public long device_extend_capacity = 0;  // Capability
    public long device_supply_capacity = 0;
    public int notifications = 1;  // 消息推送 0：未开启  1：开启
    public int notification = 1;
    /**
     * isScheduleon tests only the bit with value 2.
     */
    public int device_schedule = 0; // Schedule
    public int mute = 0; // 免打扰 0：关闭 1：开启
    public int nightvision = 1; // 夜视功能
    public int imageflip = 0; // 画面翻转
    public int livevideo_on;
    public int device_status = 1;
    public String device_model = "";
    public int support_cvr = 0;
    public int if_cvr = 0;
    public int period = 0;
    public long offset_seconds = 0;
    public String upnp_ip = "";
    public int upnp_port = 0;
    public String device_mac = "";
    public String gateway_ip = "";
    public String gateway_mac = "";
    public String aes_key = "";
    public ArrayList<AccessItem> passive_device = null;

    public String hub_id = "";
    public int hub_type = 0;
    public int night_level = 1; // 夜视模式
    public int sound_detection = 1; // 声音检测
    public int sound_sensitivity = 1; // 声音区间
    public int device_volume = 50; // 设备音量
    public int device_backlight = 128; // 设备背光灯  DEVICE_BACK_LIGHT_MIN-DEVICE_BACK_LIGHT_MAX
    public int frame_rate = 10;
    public int alarm_duration = 10;
    public int alarm_interval = 0;
    public int motion_detection = 0; // 移动侦测
    public int power_mode = 1;  // 功率模式
    public int motion_sensitivity = 0; // 移动侦测灵敏度等级
    public int is_new = 0;
    public int nvr_type = 0;
    public int is_charging = -1; // 是否充电    0:未充电   1:正在充电
    public int battery_level = -1; // 电量状态
    public int battery_percent = -1; // 电量百分比  0-100%
    public String real_name = "";
    public String cvr_addr = "";
    public int motion_trace = 0;
    public int light_mode = 2;
    public int light_off_after = 30; // Off-Delay Duration
    public int light_color = 0; // 彩色模式颜色
    public int buzzer_last = 10;
    public int is_buzzering = 0;
    public int signal_intensity = 3; // 信号强度
    public String buzzering_trigger_passiveid = null;
    public int chime = 1; // 提示铃声     0:关闭 1:开启
    public int answering = 1; // 自动回复信息 0:关闭 1:开启
    public int use_voice_message = 1; // 自动回复音频开关
    public String voice_message = null; // 自动回复音频文件
    /**
     * JSON object keyed HD/SD/LD whose values are "width*height" strings, parsed by getStream.
     */
    public String resolution = null; // 视频分辨率  HD SD LD
    public int microwave_switch = -1; // 侦测开关 0:关闭 1:开启
    /**
     * "0" means the item is in no group. A group item sets gid to its own id.
     */
    public String gid = "0";
    public int white_switch = 1; // 白灯开关
    public int breathe_switch = 1; // 呼吸效果
    public String rgb = null; // 16进制颜色区间
    public int color_template_id = 1; // 模板id
    public String color_template_list = null; // 模板列表
    public int light_brightness = 0; // 亮度
    public int color_id = 1; // 颜色id
    public int theme_id = 49; // 主题
    @ExcluderAnnotation
    public int[] color_templates = new int[6]; // 模板

    public String sunrise = null;
    public String sunset = null;
    public int light_schedule = 0;
    public String light_from = ""; // 夜灯定时开始 "hh:mm"
    public String light_to = ""; // 夜灯定时结束 "hh:mm"
    public int air_switch = 0;
    public int work_mode = 0;
    public String auto_temp = ""; // 自动模式
    public int temp_show_type = 0;
    public double temp_differential = 0;
    public String location_zipcode = "";
    public double cool_temp = 69; // 制冷
    public double heat_temp = 69; // 制热
    public double dry_temp = 69; // 除湿
    public double ven_temp = 69; // 通风
    public double current_temp = 69; // 当前温度
    public double current_hum = 23; // 当前湿度
    public int vent_ctrl_mode = 0;
    public int control_mode = 0;
    public int vent_open_percent = 0; // 通风开度
    public double temp_offset_value = 0; // 校准值
    public int adjust_remain_time = 0;
    public String priority_did = "";

    public int temp_bound_switch = 0; // 高低温告警开关
    public double low_bound_temp = 69; // 低温告警阀值
    public double high_bound_temp = 79; // 高温告警阀值

    public int backlight_switch = 0; // 背光灯控制开关
    public int light_switch = 0; // 灯光开关
    public String backlight_time = ""; // 背光灯时间
    public int auto_power = 1; // 空调定时开关机
    public String sleep_time = ""; // 空调定时
    public int schedule_learning = 1;

    public int schedule_on = 0;
    public String nick_name = "";  // 昵称
    public int locked = 1; // 门开关
    public int auto_lock = 0; // 自动上锁
    public int lock_duration = 0; // 门持续打开时长
    public int device_pilot = 0; // 离家撤防
    public int alarm_record_duration = 0; //移动侦测录像时长
    public String feature_list = "";
    public int siren_switch = 0; // 警号开关
    public int package_motion = 0; //包裹侦测
    /**
     * Colon-separated hex codes such as "1:21:5f", decoded by exChangeCapacities.
     */
    public String device_capacities = ""; // hex单位字符串, 设备能力
    public long device_capacity_func = 0; // 设备能力
    public long capacity_setting_item = 0; // Device Setting menu item capacity.
    public long capacity_setting_switch = 0; // Switch capacity of each menu.
    public long capacity_setting_switch_status = 0;
    public int curtain_mode = 0; // 智能窗帘-工作模式
    public int screen_mode = 0; // 显示模式
    public int auto_cruise = 0; // 移动侦测巡航开关
    public int cruise_mode = 0; // 巡航模式
    public int cruise_plan = 0; // 巡航样式
    /**
     * Cache of image_url. It stays null until the first getImageUrl or updateImageUrl call.
     */
    private ArrayList<HashMap<String, String>> imageList = null;
    /**
     * Cache of permission, built by getPermission and merged into by updateSomeInfo.
     */
    private HashMap<String, Integer> permList = null;
    /**
     * Cache of resolution as Size values, built once by getStream.
     */
    private HashMap<String, Size> streamList = null;
    /**
     * getTemperature reads the reading with type 1 and getHumidity the one with type 2.
     */
    List<SensorReading> temperature_humidity_list;

    public long next_water_time;

    public String user_id;
    // group
    public List<String> members;
    @ExcluderAnnotation
    public List<DeviceItem> devices;
    public String gname;

    /**
     * Non-static inner class, so each reading is tied to an enclosing DeviceItem instance.
     */
    public class SensorReading implements Serializable {
        private static final long serialVersionUID = 1L;
        int type;
        double value;
    };

    @DBFieldAnnotation
    public int room_id;

    public DeviceItem(String id, int type) {
        this.physical_id = id;
        this.device_type = type;
        // A group's own id doubles as its gid, which keeps isGroupMember false for the group
        // itself.
        if (DeviceModeInfo.DEVICE_TYPE_GROUP == type) {
            this.gid = id;
        }
    }

    /**
     * Returns null only when an exception is thrown before newInstance runs, for example when obj
     * is null. If the later field parsing fails, the item is still returned, partly filled.
     */
    public static DeviceItem createFromJson(JSONObject obj) {
        DeviceItem item = null;
        try {
            String id = null;
            int type = -1;
            // physical_id wins over gid. A missing device_type then defaults to 0. If neither key
            // is present, the item is built with a null id and type -1.
            if (obj.has("physical_id")) {
                id = obj.getString("physical_id");
                if (obj.has("device_type")) {
                    type = obj.getInt("device_type");
                } else {
                    type = 0;
                }
            } else if (obj.has("gid")) {
                id = obj.getString("gid"); // GID maybe a phys_id
                type = DeviceModeInfo.DEVICE_TYPE_GROUP;
            }
            item = DeviceItem.newInstance(id, type);
            if (null != item) {
                item.fromJsonObj(obj);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return item;
    }

    // Maps each hex capacity code to a bit of the func, extend or supply mask.
    private void exChangeCapacities(DeviceItem deviceInfo) {
        // Codes are parsed as hex, and the bits are only ORed in, never cleared. A code that is
        // not valid hex throws NumberFormatException; fromJsonObj catches it and skips the two
        // capacity steps that follow.
        int devicefunc = 0;
        long devicefuncBit = 0;
        Logger.logDebugMessage("item :caps:" + deviceInfo.device_capacities + "  device_capacity_func:" + deviceInfo.device_capacity_func +
                               " device_extend_capacity:" + deviceInfo.device_extend_capacity +
                               " device_supply_capacity:" + deviceInfo.device_supply_capacity);
        String[] capacities = deviceInfo.device_capacities.split(":");
        for (String capability : capacities) {
            Logger.logDebugMessage("str:" + capability);
            // Splitting on ":" can yield empty parts, for example from a leading colon, and these
            // are skipped.
            if (!TextUtils.isEmpty(capability)) {
                devicefunc = Integer.parseInt(capability, 16);
                Logger.logDebugMessage("bit:" + devicefunc);

                // Shift binds looser than subtraction, so each branch is 1L << (code − base).
                // Example: "1" → func bit 0, "21" (33) → extend bit 0, and "5f" (95) → supply bit
                // 30. Codes of 129 and above are dropped.
                if (devicefunc < 33) {
                    devicefuncBit = 0x0001L << devicefunc - 1;
                    deviceInfo.device_capacity_func |= devicefuncBit;
                } else if (devicefunc < 65) {
                    devicefuncBit = 0x0001L << devicefunc - 33;
                    deviceInfo.device_extend_capacity |= devicefuncBit;
                } else if (devicefunc < 129) {
                    devicefuncBit = 0x0001L << devicefunc - 65;
                    deviceInfo.device_supply_capacity |= devicefuncBit;
                }
            }
        }
    }

    /**
     * The device is taken to be on unless extend bit 1 is set (capacity code 0x22). Only in that
     * case are device_on and device_status checked, and both must be nonzero.
     */
    public static boolean isDeviceOn(DeviceItem deviceInfo) {
        boolean deviceOn = true;
        if (deviceInfo.isExtendValid(1, false)) {
            deviceOn = deviceInfo.device_on != 0 && deviceInfo.device_status != 0;
        }
        return deviceOn;
    }

    /**
     * Rebuilds devices, reusing the existing list, by taking for each sorted member id the first
     * item with that physical_id. It returns true only when every member was found. A member id
     * listed twice adds the same item twice.
     */
    public boolean fillDevices(List<DeviceItem> devices) {
        if (null == this.members || null == devices) return false;
        Collections.sort(this.members);
        if (null != this.devices) {
            this.devices.clear();
        } else {
            this.devices = new ArrayList<DeviceItem>();
        }
        for (String memberId : this.members) {
            for (int i = 0; i < devices.size(); ++i) {
                DeviceItem item = devices.get(i);
                if (memberId.equals(item.physical_id)) {
                    this.devices.add(item);
                    break;
                }
            }
        }
        return this.members.size() == this.devices.size();
    }

    /**
     * The steps run in order, and an exception at any step skips the rest and returns false.
     * Fields already set by then keep their values.
     */
    @Override
    public final boolean fromJsonObj(JSONObject obj) {
        try {
            Nson.fromJson(this, obj);
            exChangeCapacities(this);
            parseDeviceCapacityFunc();
           parseDeviceCapacityCtrl();
            return true;
        } catch (Exception x) {
            x.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first accessory with that id, or null when the list is null or has no match.
     */
    public AccessItem getAccessItem(String passiveId) {
        if (null != passive_device) {
            for (AccessItem item : passive_device) {
                if (item.physical_id.equals(passiveId)) return item;
            }
        }
        return null;
    }

    /**
     * Returns "Device" for a null id, the accessory's name when the id matches, and otherwise the
     * id itself.
     */
    public String getAccessoryName(String deviceId) {
        String accessoryName = "Device";
        if (deviceId != null) {
            boolean isSuc = false;
            if (!CommonUtils.isListEmpty(passive_device)) {
                for (AccessItem item : passive_device) {
                    if (CommonUtils.equalsSafe(deviceId, item.physical_id)) {
                        accessoryName = item.device_name;
                        isSuc = true;
                        break;
                    }
                }
            }

            if (!isSuc) {
                accessoryName = deviceId;
            }
        }

        return accessoryName;
    }

    /**
     * Requires a pending version, at least one update URL, state 1 or 3, and silence_upgrade equal
     * to 0. Groups never qualify.
     */
    public boolean canUpgrade() {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) return false;
        return !TextUtils.isEmpty(last_version) &&
            (!TextUtils.isEmpty(update_url) || !TextUtils.isEmpty(update_urls)) &&
            ((update_state == 3) || (update_state == 1)) &&
                silence_upgrade == 0;
    }

    /**
     * Example: with if_cvr 1, period 2 gives 30, while period 5 passes through as 5. With if_cvr
     * 2, only period 3 gives a value, which is 60. Any other if_cvr gives 0.
     */
    public int cloudPeriod() {
        int cloudPeriod = 0;
        if (if_cvr == 1) {
            if (this.period == 1) {
                cloudPeriod = 7;
            }
            else if (this.period == 2) {
                cloudPeriod = 30;
            }
            else if (this.period == 3) {
                cloudPeriod = 61;
            }
            else {
                cloudPeriod = this.period;
            }
        } else if (if_cvr == 2) {
            if (this.period == 3) {
                cloudPeriod = 60;
            }
        }
        return cloudPeriod;
    }
    public boolean isCharging() { return is_charging == 1; }
    public boolean isNightLightOn() { return light_switch != 0; }
    public boolean isLowpowerDevice() {
        return type() == 36;

    }

    /**
     * A group is on when any resolved member is on. It also counts as on when devices was never
     * filled, but an empty devices list gives false.
     */
    public boolean isDeviceon() {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) {
            if (devices != null) {
                for (DeviceItem device : devices) {
                    if (device.isDeviceon()) return true;
                }
                return false;
            }
            return true;
        }
        return isDeviceOn(this);
    }

    public boolean isOnline() {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) return true;
        return device_online != 0;
    }

    public boolean isOnSleepState() {
        return device_online == 2;
    }

    public boolean isSimpleDbell() {
        return type() == 8;
    }

    /**
     * bit is a 0-based index into the extend mask, or into the supply mask when deviceSupply is
     * true. Example: supply bit 4 comes from capacity code 0x45 (69). For a group, the result is
     * true if any member has the bit, and false when devices is null.
     */
    public boolean isExtendValid(int bit, boolean deviceSupply) {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) {
            if (devices != null) {
                for (DeviceItem device : devices) {
                    if (device.isExtendValid(bit, deviceSupply)) return true;
                }
            }
            return false;
        }
        if (deviceSupply) {
            return (device_supply_capacity & (0x0001l << bit)) != 0;
        }
        return (device_extend_capacity & (0x0001l << bit)) != 0;
    }

    /**
     * bit n corresponds to capacity code n+1. Unlike isExtendValid, there is no group handling
     * here.
     */
    public boolean isFuncCapacityValid(int bit) {
        long networkCap = (0x0001l << bit);
        return (device_capacity_func & networkCap) != 0;
    }

    public boolean isNotifyon() { return notifications != 0; }
    public boolean isMuteon() { return mute != 0; }
    public boolean isChimeon() { return chime != 0; }
    public boolean isAnsweron() { return answering != 0; }
    public boolean isDetecton() { return microwave_switch != 0; }
    public boolean isAlerton() { return notification != 0; }

    /**
     * Groups always report schedule on.
     */
    public boolean isScheduleon() {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) return true;
        return (device_schedule & 2) != 0;
    }

    public boolean isShared() { return is_owner == 0; }

    public boolean isSharing() { return is_owner == 2; }

    public boolean isOwned() { return is_owner == 1; }

    public boolean isShareon() { return share_on == 1; }

    public boolean isSharedVideoOff() {
        return !isOwned() && livevideo_on == 0;
    }

    /**
     * Unlike canUpgrade, silence_upgrade is ignored here and only state 3 counts.
     */
    public boolean isForceUpgrade() {
        return !TextUtils.isEmpty(last_version) &&
            (!TextUtils.isEmpty(update_url) || !TextUtils.isEmpty(update_urls)) &&
            update_state == 3 && force_upgrade == 1;
    }

    public boolean isPlayBlack() {
        return type() == 30;
    }

    /**
     * Uses the first type-1 reading, rounded with Math.round, so 21.5 → 22. Returns 0 when no list
     * or no such reading exists.
     */
    public int getTemperature() {
        SensorReading sensor;

        for (int i = 0; temperature_humidity_list != null && i < temperature_humidity_list.size(); i ++) {
            sensor = temperature_humidity_list.get(i);
            if (sensor.type == 1) {
                return (int)Math.round(sensor.value);
            }
        }
        return 0;
    }

    public int getHumidity() {
        SensorReading sensor;

        for (int i = 0; temperature_humidity_list != null && i < temperature_humidity_list.size(); i ++) {
            sensor = temperature_humidity_list.get(i);
            if (sensor.type == 2) {
                return (int)Math.round(sensor.value);
            }
        }
        return 0;
    }

    public int getCapacitySettingCount() {
        // Counts the set bits by deleting the zeros from the binary text. Example: 11 → "1011" →
        // "111" → 3. A negative mask gives 64 digits, so its bits are counted too.
        return Long.toBinaryString(capacity_setting_item).replace("0", "").length();
    }

    public int getCapacitySettingSwitchCount() {
        return CommonUtils.countSetBits(capacity_setting_switch);
    }

    /**
     * The only bound checked is channel < channelCount(). For a group this equals devices.size(),
     * but for other types it comes from device_channel or the accessory count.
     */
    public DeviceItem getDevice(int channel) {
        if (devices != null && devices.size() > 0 && channel < channelCount()) {
            return devices.get(channel);
        }
        return null;
    }

    public void setDevice(int channel, DeviceItem item) {
        if (devices != null) {
            devices.set(channel, item);
        }
    }

    public String getDeviceName() {
        return device_type == DeviceModeInfo.DEVICE_TYPE_GROUP ? gname : device_name;
    }

    /**
     * For a group, it returns channel 0's image of the member at that channel. For type 8, it
     * returns the bound device's image at the same channel, or null when there is no bound device.
     * Otherwise it reads the parsed image_url cache.
     */
    public String getImageUrl(int channel, String type) {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) {
            if ((devices != null) && (channel < devices.size())) {
                return devices.get(channel).getImageUrl(0, type);
            }
            return null;
        } else if (isSimpleDbell()) {
            DeviceItem item = getBindDevice();
            if (item != null) {
                return item.getImageUrl(channel, type);
            }
        } else {
            try {
                JSONArray imageArray;
                JSONObject obj;
                // The image list is parsed once from image_url and then cached, so later changes
                // to image_url only show up after updateImageUrl. A failure part way caches
                // nothing.
                if (imageList == null && image_url != null) {
                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                    imageArray = new JSONArray(image_url);
                    for (int i = 0; i < imageArray.length(); i ++) {
                        obj = imageArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Every entry must have both keys. A missing key throws before imageList
                        // is assigned, so the next call parses again.
                        for (String typeKey : IMG_TYPE_LIST) {
                            map.put(typeKey, obj.getString(typeKey));
                        }
                        list.add(map);
                    }
                    imageList = list;
                }
                // If image_url is null, imageList is still null here. The resulting exception is
                // caught and the method returns null.
                if (imageList.size() > 0 && channel < imageList.size()) {
                    return imageList.get(channel).get(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getImageUrl(int channel) {
        return getImageUrl(channel, IMG_TYPE_BIG);
    }

    public String getImageUrl() {
        return getImageUrl(0, IMG_TYPE_BIG);
    }

    /**
     * Rebuilds the cache in place from the current image_url. If parsing fails, the list keeps
     * whatever entries were added before the failure. Because the list is not null, getImageUrl
     * will not parse again.
     */
    public void updateImageUrl() {
        JSONArray imageArray;
        JSONObject obj;
        try {
            if (null == imageList) {
                imageList = new ArrayList<HashMap<String, String>>();
            }
            imageList.clear();
            imageArray = new JSONArray(image_url);
            for (int i = 0; i < imageArray.length(); i ++) {
                obj = imageArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                for (String typeKey : IMG_TYPE_LIST) {
                    map.put(typeKey, obj.getString(typeKey));
                }
                imageList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a type-30 item with 3 accessories has 3 channels, and one with none has 0. A group
     * counts its resolved devices, or 1 before fillDevices has run.
     */
    public int channelCount() {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP)
            return members != null && devices != null ? devices.size() : 1;
        else if (device_type == 30) {
            if (passive_device != null && passive_device.size() > 0) {
                return passive_device.size();
            }
            return 0;
        }
        return device_channel > 0 ? device_channel : 1;
    }

    public boolean is180IpcCam() {
        boolean is180 = isExtendValid(4, true);
        return is180;
    }

    public boolean isGroup() {
         return device_type == DeviceModeInfo.DEVICE_TYPE_GROUP;
    }

    /**
     * Any gid other than "0" marks a plain device as part of a group.
     */
    public boolean isGroupMember() {
        return (device_type != DeviceModeInfo.DEVICE_TYPE_GROUP && !gid.equals("0"));
    }

    public boolean isCanceled() {
        return is_owner == 5;
    }

    public boolean isNewDevice() {
        return is_new == 1;
    }

    /**
     * When device_capacities is set, it looks for the code text "5f", which exChangeCapacities
     * maps to supply bit 30. Otherwise it tests that bit directly. A group qualifies only when it
     * has members and every one of them qualifies.
     */
    public boolean isNewPlatformDevice() {
        if (device_capacities.isEmpty()) {
            if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) {
                if (CommonUtils.isListEmpty(devices)) {
                    return false;
                }
                for (int i = 0; i < devices.size(); i++) {
                    if (!devices.get(i).isNewPlatformDevice()) {
                        return false;
                    }
                }
                return true;
            }
            return isExtendValid(30, true);
        }
        return device_capacities.contains("5f");
    }

    public boolean is_9vs16_Device() {
        // && binds tighter than ||, so this reads (type 6 and not wide) or ((type 3 or 8) and not
        // doorbell-wide).
        return ((type() == 6 && !isWideScreen()) ||
                ((type() == 3)
                        || type() == 8)
                        && !isDoorbellWideScreen());
    }

    /**
     * Uses the HD stream size. When no resolution is known, the result is false.
     */
    public boolean isWideScreen() {
        Size streamSize= getStream(STREAM_HD);
        return streamSize != null && streamSize.height < streamSize.width;
    }

    /**
     * Takes the last version segment, splits it on dots and drops the first character of the first
     * token. Example: "V4.6.12" → "4" and "6" → true. A null version or a short string throws and
     * yields false.
     */
    public boolean is_4vs3_Device() {
        try {
            String[] toks = version().split("\\.");
            return toks[0].substring(1).trim().equals("4") && toks[1].trim().equals("6");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A type-8 item takes the answer from its bound device, and gives false when it has none.
     */
    public boolean isDoorbellWideScreen() {
        if (type() == 3
                || type() == 8) {
            if (isSimpleDbell()) {
                DeviceItem item = getBindDevice();
                if (item != null) {
                    return item.isWideScreen();
                }
            } else {
                return isWideScreen();
            }
        }

        return false;
    }

    /**
     * A type-8 item with no bound device returns false. A device with no stream data counts as
     * narrow, because isWideScreen returns false.
     */
    public boolean isNarrowScreenDevice() {
        if (type() == 3
                || type() == 8) {
            boolean wideScreen = true;
            if (isSimpleDbell()) {
                DeviceItem item = getBindDevice();
                if (item != null) {
                    wideScreen = item.isWideScreen();
                } else {
                    return false;
                }
            } else {
                wideScreen = isWideScreen();
            }
            return !wideScreen;
        }

        return false;
    }

    // 是否支持全屏
    public boolean isSupportFullScreenPlay() {
        // The brand check overrides every type rule below.
        if (BrandConfig.isRestrictedBrand()) {
            return false;
        }

        if (type() == 7 || type() == 22 ||
                type() == 23) {
            return true;
        } else if (type() == 0 && isExtendValid(9, false)) {
            return true;
        } else if (type() == 0 && isExtendValid(4, true)) {
            return true;
        } else if (type() == 3
                || type() == 8) {
            return isDoorbellWideScreen();
        } else if (type() == 30) {
            return true;
        }

        return false;
    }

    /**
     * Replaces only the text after the last ';' with last_version. Example: "a;1.0" with "1.2"
     * becomes "a;1.2". It then clears the pending fields, so canUpgrade returns false afterwards
     * because last_version is empty.
     */
    public boolean setUpgradeOk() {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) return false;

        if (canUpgrade()) {
            if (!TextUtils.isEmpty(this.device_version) && this.device_version.contains(";")) {
                StringBuilder sb = new StringBuilder(this.device_version);
                int divisionPos = this.device_version.lastIndexOf(";") + 1;
                sb.replace(divisionPos, this.device_version.length(), this.last_version);
                this.device_version = sb.toString();
            } else {
                this.device_version = this.last_version;
            }
            this.last_version = "";
            this.update_url = "";
            this.update_description = "";
            this.update_state = 0;
            return true;
        }
        return false;
    }

    /**
     * Returns the last ';' segment. Java's split drops trailing empty strings, so "x;y;" gives "y"
     * and ";" gives null.
     */
    public String version() {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) return null;

        if (!TextUtils.isEmpty(this.device_version)) {
            String[] tvarr = this.device_version.split(";");
            if (null != tvarr && tvarr.length > 0) {
                return tvarr[tvarr.length - 1];
            }
        }
        return null;
    }

    public int type() {
        return this.device_type;
    }

    public boolean hasPermission(String perm) {
        return (getPermission(perm) == 1);
    }

    /**
     * Returns -1 for groups, for unknown names and when no permissions are set. The cache is built
     * only once, so a new permission string takes effect only through updateSomeInfo. A
     * non-integer value stops the parse, and the keys read before it stay cached.
     */
    public int getPermission(String perm) {
        if (device_type == DeviceModeInfo.DEVICE_TYPE_GROUP) {
            return -1;
        }
        if (this.permList == null && !TextUtils.isEmpty(this.permission)) {
            JSONObject jsonObj = null;
            Iterator<String> it;
            try {
                jsonObj = new JSONObject(this.permission);
                this.permList = new HashMap<String, Integer>();
                String key = null;
                it = jsonObj.keys();
                while (it.hasNext()) {
                    key = it.next();
                    Integer value = jsonObj.getInt(key);
                    this.permList.put(key, value);
                }
            } catch (Exception x) {
            }
        }
        if (null != this.permList && this.permList.containsKey(perm)) {
            return this.permList.get(perm);
        }
        return -1;
    }

    /**
     * Example: {"HD":"1920*1080",…} gives HD → Size(1920,1080). The '*' is escaped because split
     * takes a regex. Sizes with fewer than two parts are skipped.
     */
    public Size getStream(String lod) {
        try {
            if (streamList == null && resolution != null) {
                streamList = new HashMap<String, Size>();
                JSONObject jsonObj = new JSONObject(resolution);
                for (String streamLevel : STREAM_LIST) {
                    String[] size = jsonObj.getString(streamLevel).split("\\*");
                    if (size != null && size.length >= 2) {
                        int width = Integer.valueOf(size[0]);
                        int height = Integer.valueOf(size[1]);
                        streamList.put(streamLevel, new Size(width, height));
                    }
                }
            }
            if (streamList != null) return streamList.get(lod);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return null;
    }

    /**
     * Only the first accessory in use is considered. The result is true when its device_type is 6.
     */
    public boolean hasBindDLampDevice() {
        if (!CommonUtils.isListEmpty(passive_device)) {
            for (AccessItem item : passive_device) {
                if (item.isUseon()) {
                    if (item.device_type == 6) {
                        return true;
                    }

                    return false;
                }
            }
        }

        return false;
    }

    public BatteryLevel getBatteryLevel() {
        return BatteryLevel.valueOf(battery_level);
    }

    /**
     * Returns the id of the first accessory in use, or null.
     */
    public String getBindDeviceId() {
        if (!CommonUtils.isListEmpty(passive_device)) {
            for (AccessItem item : passive_device) {
                if (item.isUseon()) {
                    return item.physical_id;
                }
            }
        }

        return null;
    }

    /**
     * Matches on the accessory's channel_id, not on its position in the list.
     */
    public String getBindDeviceId(int channel_id) {
        if (!CommonUtils.isListEmpty(passive_device)) {
            for (AccessItem item : passive_device) {
                if (item.channel_id == channel_id) {
                    return item.physical_id;
                }
            }
        }

        return null;
    }

    /**
     * Resolves the first accessory in use through the DeviceManager singleton. If getInstance
     * returns null, the loop moves on to the next accessory in use.
     */
    public DeviceItem getBindDevice() {
        if (!CommonUtils.isListEmpty(passive_device)) {
            for (AccessItem item : passive_device) {
                if (item.isUseon()) {
                    DeviceManager manager = DeviceManager.getInstance();
                    if (manager != null) {
                        return manager.getDevice(item.physical_id);
                    }
                }
            }
        }

        return null;
    }

    /**
     * With a capacity string, it searches for "18", the hex form of 24. Without one, it tests
     * extend bit 24, which corresponds to code 0x39.
     */
    public boolean isSupportH265() {
        if (device_capacities.isEmpty()) {
            return isExtendValid(24, false);
        }
        else {
            return device_capacities.contains(String.valueOf(Integer.toHexString(24)));
        }
    }

    @Override
    public int compareTo(DeviceItem another) {
        return Long.valueOf(another.create_time).compareTo(Long.valueOf(this.create_time));
    }

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }

    /**
     * Writes into the object passed in and returns that same object. update_urls is not included.
     */
    public JSONObject versionToJson(JSONObject jsonObj) {
        try {
            jsonObj.put("device_version", device_version);
            jsonObj.put("last_version", last_version);
            jsonObj.put("update_url", update_url);
            jsonObj.put("update_description", update_description);
            jsonObj.put("force_upgrade", force_upgrade);
            jsonObj.put("silence_upgrade", silence_upgrade);
            jsonObj.put("update_state", update_state);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return jsonObj;
    }

    public String versionToString() {
        return versionToJson(new JSONObject()).toString();
    }

    public boolean versionFromJson(JSONObject jsonObj) {
        return false;
    }

    /**
     * A string that is not valid JSON gives false. Otherwise the result comes from
     * versionFromJson.
     */
    public boolean versionFromString(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            return versionFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DeviceItem))
            return false;

        DeviceItem from = (DeviceItem) obj;

        if (this.device_type != from.device_type)
            return false;

        return this.physical_id.equals(from.physical_id);
    }

    @Override
    public int hashCode() {
        // A null physical_id contributes 0, so hashing does not throw.
        return 31 * device_type + (physical_id != null ? physical_id.hashCode() : 0);
    }

    @Override
    public String toString() {
        return toJsonObj().toString();
    }

    /**
     * Every item built from JSON goes through here. Group items get gid set to their id.
     */
    public static DeviceItem newInstance(String id, int type) {
        if (DeviceModeInfo.DEVICE_TYPE_GROUP == type) {
            DeviceItem gateway = new DeviceItem(id, DeviceModeInfo.DEVICE_TYPE_GROUP);
            gateway.gid = id;
            return gateway;
        }
        return new DeviceItem(id, type);
    }

    public boolean parseDeviceCapacityFunc() {
        return CapacityCalculator.updateCapacities(this);
    }

    public boolean parseDeviceCapacityCtrl(){
            return CapacityAdjuster.applyCapacityFlags(this);
    }

    /**
     * Applies only when both items have the same physical_id, and copies a fixed subset of fields.
     * For type 30 it takes the other item's accessory list itself, not a copy. The new permission
     * string is merged into permList, adding or overwriting keys; keys missing from the new JSON
     * stay in the cache.
     */
    public void updateSomeInfo(DeviceItem info) {
        if (physical_id.equals(info.physical_id)) {
            is_owner = info.is_owner;
            device_online = info.device_online;
            device_on = info.device_on;
            livevideo_on = info.livevideo_on;
            device_status = info.device_status;
            device_volume = info.device_volume;
            device_backlight = info.device_backlight;
            if (this.type() == 30) {
                this.passive_device = info.passive_device;
                for (int i = 0; i < (this.passive_device != null ? this.passive_device.size() : 0); i++) {
                    AccessItem index = this.passive_device.get(i);
                    // Example: 80 → FULL, 60 → HIGH_75, 30 → HIGH_50, 10 → LOW, and 5 or below →
                    // EMPTY. Each boundary value falls to the lower level.
                    if(index.battery_percent > 75)
                        index.battery_level = BatteryLevel.FULL.value();
                    else if(index.battery_percent > 50)
                        index.battery_level = BatteryLevel.HIGH_75.value();
                    else if(index.battery_percent > 20)
                        index.battery_level = BatteryLevel.HIGH_50.value();
                    else if(index.battery_percent > 5)
                        index.battery_level = BatteryLevel.LOW.value();
                    else
                        index.battery_level = BatteryLevel.EMPTY.value();
                }
            }
            permission = info.permission;
            JSONObject jsonObj;
            try {
                // If this parse fails, permission is already replaced but permList keeps its old
                // entries.
                jsonObj = new JSONObject(this.permission);
                Iterator<String> it;
                if (this.permList == null) {
                    this.permList = new HashMap<String, Integer>();
                }
                String key;
                it = jsonObj.keys();
                while (it.hasNext()) {
                    key = it.next();
                    Integer value = jsonObj.getInt(key);
                    this.permList.put(key, value);
                }
            } catch (Exception x) {
            }
        }
    }

    /**
     * isDetecton reads the switch back, treating any nonzero value as enabled.
     */
    public void setDetect(int enable) {
        microwave_switch = enable;
    }
    public boolean isNvr() {
        return (device_type == 1 ||
                device_type == 2);
    }
}
