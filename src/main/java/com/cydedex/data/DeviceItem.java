/*
 * Models one device in the device list, and subclasses add their own extra fields through
 * expandFromJson and expandToJson. createFromJson picks a subclass through newInstance, using
 * physical_id and device_type, or gid for a group, and then fills the object with fromJsonObj.
 * fromJsonObj reads the plain fields, then the owner, version, common and subclass sections in
 * that order. It then derives device_capacity_func and device_capacity_ctrl by OR-ing in bits
 * chosen from the device type and the device_extend_capacity bit field. toJsonObj writes the same
 * sections back, and getImageUrl and getPermission parse their strings lazily into caches that the
 * readers clear whenever those strings change.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.FuncUtils;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 设备列表信息基类
 * **/
public abstract class DeviceItem extends SerializeItem {

    /** ***************设备类型************/
    public static final int DEV_TYPE_Invalid    = -1;
    /**
     * These values are matched against device_type, and newInstance maps them to subclasses.
     * newInstance returns null for DEV_TYPE_Invalid, the sensor types 9 to 13 and any number it
     * has no case for. No constant here uses 4 or 5.
     */
    public static final int DEV_TYPE_Ipc        = 0;
    public static final int DEV_TYPE_Nvr        = 1;
    public static final int DEV_TYPE_Dvr        = 2;
    public static final int DEV_TYPE_DBell      = 3;
    public static final int DEV_TYPE_DLamp      = 6;
    public static final int DEV_TYPE_Pivot      = 7;
    public static final int DEV_TYPE_SBell      = 8;
    public static final int DEV_TYPE_GATE_SENSOR= 9;
    public static final int DEV_TYPE_PIR        = 10;
    public static final int DEV_TYPE_SMOKE      = 11;
    public static final int DEV_TYPE_GAS        = 12;
    public static final int DEV_TYPE_EMERGENCY_BUTTON    = 13;
    public static final int DEV_TYPE_GardenLamp = 14;
    public static final int DEV_TYPE_Repeater   = 15; //中继器
    public static final int DEV_TYPE_SIMPLE_REPEATER   = 16; //简化版中继器
    /**
     * isGroup tests for this value, and createFromJson assigns it whenever the JSON carries gid
     * instead of physical_id.
     */
    public static final int DEV_TYPE_Group      = 65535;

    /** ***************设备类型的标志位************/
    public static final int TYPE_FLAG_Camera = 0x1;
    /**
     * Each flag is a single distinct bit, so several flags can be OR-ed into one mask and tested
     * with a bitwise AND.
     */
    public static final int TYPE_FLAG_DBell  = 0x2;
    public static final int TYPE_FLAG_DLamp  = 0x10;
    public static final int TYPE_FLAG_Pivot  = 0x20;
    public static final int TYPE_FLAG_SBell  = 0x40;
    public static final int TYPE_FLAG_GardenLamp = 0x80;
    public static final int TYPE_FLAG_REPEATER  = 0X100;
    public static final int TYPE_FLAG_SIMPLE_REPEATER  = 0X200;

    /** ***************设备状态************/
    public static final int STATE_OFF       = 0;
    /**
     * device_online, device_on, mute and force_upgrade are compared only against STATE_OFF, so any
     * nonzero value counts as on. STATE_SLEEP (2) therefore also counts as online in isOnline, and
     * only isOnSleepState tells it apart.
     */
    public static final int STATE_ON        = 1;
    public static final int STATE_SLEEP     = 2;
    public static final int STATE_NULL      = -1;

    /**
     * These are the values of is_owner: isOwned tests 1, isShared tests 0, isSharing tests 2 and
     * isCanceled tests 5. is_owner defaults to 1, so a device read from JSON without an is_owner
     * key counts as owned.
     */
    public static final int USER_TYPE_OWENER = 1;
    public static final int USER_TYPE_ACCEPTED = 0;
    public static final int USER_TYPE_SHARING = 2;
    public static final int USER_TYPE_REFUSED = 3;
    public static final int USER_TYPE_LOCKED = 4;
    public static final int USER_TYPE_CANCEL = 5;

    /**
     * These are the keys read from each object of the image_url JSON array, and the second
     * argument of getImageUrl must be one of them.
     */
    public static final String IMG_TYPE_DEF         = "1";
    public static final String IMG_TYPE_BIG         = "2";
    public static final String IMG_TYPE_SMALL       = "3";
    /**
     * getImageUrl copies exactly these three keys into each per-channel map, so no other key of an
     * image object can be looked up.
     */
    public static final String[] IMG_TYPE_LIST = { IMG_TYPE_DEF, IMG_TYPE_BIG, IMG_TYPE_SMALL };

    /**
     * These are keys of the permission JSON object looked up by getPermission. hasPermission
     * treats only an integer value of 1 as granted, and a key that is absent yields -1.
     */
    public static final String PERM_REALPLAY        = "rb";     // 是否拥有实时权限
    public static final String PERM_PLAYBACK        = "pb";     // 是否拥有回放权限
    public static final String PERM_VIDEO_DOWNLOAD  = "vdownload";
    public static final String PERM_ALERT           = "al";
    public static final String PERM_TEMPER          = "temperature";
    public static final String PERM_HUMIDITY        = "humidity";
    public static final String PERM_BLUETOOTH       = "bluetooth";
    public static final String PERM_ROTATION        = "rotation";
    public static final String PERM_LIGHTING        = "lighting";
    public static final String PERM_ANSWERING       = "answering";

    /**
     * These are the values of nvr_type, which commonFromJson reads and commonToJson writes. The
     * field defaults to 0, which matches neither constant.
     */
    public static final int NVR_TYPE_SPOE = 1;    //SPOE 通道
    public static final int NVR_TYPE_NVR = 2;    //NVR  通道

    /**
     * These select the field isCapacityValid tests: FUNC tests device_capacity_func, CTRL tests
     * device_capacity_ctrl, and any other selector returns false.
     */
    public static final int DEVICE_CAPACITY_TYPE_FUNC = 0x01;//device_capacity_func字段
    public static final int DEVICE_CAPACITY_TYPE_CTRL = 0x02;//device_capacity_ctrl字段

    /**
     * These are bit positions inside device_capacity_func, set by parseDeviceCapacityFunc as 1L
     * shifted left by the position. For example, CAPACITY_FUNC_TALK (13) is the mask 0x2000.
     */
    public static final int CAPACITY_FUNC_VIDEO         = 0; //视频功能
    public static final int CAPACITY_FUNC_MOTION_DETECT = 1; //移动侦测

    public static final int CAPACITY_FUNC_LIGHT                                    = 2; //是否带灯光
    public static final int CAPACITY_FUNC_DOOR_WINDOW                              = 3; //门窗传感器
    public static final int CAPACITY_FUNC_TEMPERATURE                              = 4; //是否有温度
    public static final int CAPACITY_FUNC_HUMIDITY                                 = 5; //是否有湿度
    public static final int CAPACITY_FUNC_REPEATER                                 = 6; //是否有信号传感器
    public static final int CAPACITY_FUNC_BLUETOOTH                                = 7; //是否有蓝牙
    public static final int CAPACITY_FUNC_SOUND_DETECT                             = 8; //声音侦测

    /**
     * parseDeviceCapacityFunc sets positions 9 to 18 for every device type, only from
     * device_extend_capacity bits or support_cvr. The extend bit number differs from the func
     * position: extend bit 10, for example, sets ZOOM at position 12.
     */
    public static final int CAPACITY_FUNC_SPOE          = 9; //SPOE支持
    public static final int CAPACITY_FUNC_ALARM_CLOUD_RECORDING = 10; //警报
    public static final int CAPACITY_FUNC_CLOUD_RECORDING       = 11; //常录
    public static final int CAPACITY_FUNC_ZOOM                  = 12; //是否有zoom
    public static final int CAPACITY_FUNC_TALK                  = 13; // 是否带对讲功能
    public static final int CAPACITY_FUNC_SDCARD_REMOTE_PLAYBACK= 14;// 是否带sd卡远程回放功能
    public static final int CAPACITY_FUNC_360_DETECT            = 15;// 是否支持360感应
    public static final int CAPACITY_FUNC_PASSIVE_DEVICE        = 16;// 中继器才有这个功能
    public static final int CAPACITY_FUNC_H265                  = 17;// 是否支持H265
    public static final int CAPACITY_FUNC_DUPLEX_TALK           = 18;// 是否支持双向语音对讲
    public static final int CAPACITY_FUNC_SMOKE                 = 19;// 是否支持报警
    public static final int CAPACITY_FUNC_COMBUSTIBLE_GAS       = 20;// 是否支持可燃气体报警
    public static final int CAPACITY_FUNC_EMERGENCY_BUTTON      = 21;// 是否支持紧急按钮报警

    /**
     * These are bit positions inside device_capacity_ctrl, set by parseDeviceCapacityCtrl. The hex
     * in the trailing comments is the mask for that position: position 11 gives 0x800 and position
     * 12 gives 0x1000.
     */
    static public final int CAPACITY_CTRL_DEVICE_ON_NOTIFY_SCHEDULE         = 0;     //000000000001    显示设备开关定义时间
    static public final int CAPACITY_CTRL_SYNC_INTERFACE                    = 1;        //同步接口
    static public final int CAPACITY_CTRL_TIMEZONE_SET                      = 2;          //时区设置
    static public final int CAPACITY_CTRL_PT_CONTROL                        = 3;          //PT控制
    static public final int CAPACITY_CTRL_DEVICE_MUTE                       = 4;         //静音设置
    static public final int CAPACITY_CTRL_SDCARD_MANAME                     = 5;         // sd卡管理
    static public final int CAPACITY_CTRL_SENSITIVITY_ALARM_EMAIL_PUSHING_FREQUENCE  = 6;   //灵敏度报警推送频率设置
    static public final int CAPACITY_CTRL_INFRAERD                          = 7;         // 红外
    static public final int CAPACITY_CTRL_FLIP_SCREEN                       = 8;         // 翻转画面
    static public final int CAPACITY_CTRL_PRESET_SET                        = 9;         // 预置位设置
    static public final int CAPACITY_CTRL_NIGHT_LIGHT                       = 10;
    static public final int CAPACITY_CTRL_ALARM_NOFITY_SCHEDULE             = 11;        //000000000800 报警推送时间设定
    static public final int CAPACITY_CTRL_SHARE_MANEGE                      = 12;        //000000001000 分享管理

    static public final int CAPACITY_CTRL_STORAGE_MANAGE                    = 13;    //000000002000 存储管理
    static public final int CAPACITY_CTRL_CAMERA_SCHEDULE                   = 14;   //000000004000 摄像机时间表开关，决定摄像机开关
    static public final int CAPACITY_CTRL_NVR_CHANNEL_MANAGE                = 15;   // 000000008000 NVR通道管理
    static public final int CAPACITY_CTRL_DBELL_PUSH_SCHEDULE               = 16;       // 000000010000，设置Dbell布防时间段
    static public final int CAPACITY_CTRL_DBELL_VOICE_MESSAGE               = 17;       // 门铃手机语音消息
    static public final int CAPACITY_CTRL_LAMP_LIGHT_CONTROL                = 18; // 000000040000，控制Dlamp和Dbell开关亮暗
    static public final int CAPACITY_CTRL_NIGHT_VISION_SCHEDULE             = 19;  // 000000080000，设定夜视模式，auto或者manual
    static public final int CAPACITY_CTRL_LIGHT_SCHEDULE                    = 20;   //000000100000 灯泡时间表设置
    static public final int CAPACITY_CTRL_NIGHT_LIGHT_SET                   = 21;      // 000000200000 射灯设置
    static public final int CAPACITY_CTRL_SMART_ACCESS                      = 22;      //000000400000，是否支持智能联动
    static public final int CAPACITY_CTRL_SMART_ACCESS_PRESET               = 23;      //000000800000，是否支持智能联动预置位
    /**
     * BUZZER_SET is position 25 and SIGNAL_STRENGTH is 24, declared out of numeric order.
     * parseDeviceCapacityCtrl sets SIGNAL_STRENGTH for both repeater types and BUZZER_SET only for
     * DEV_TYPE_SIMPLE_REPEATER.
     */
    static public final int CAPACITY_CTRL_BUZZER_SET                        = 25;
    static public final int CAPACITY_CTRL_SIGNAL_STRENGTH                   = 24;

    private static final long serialVersionUID = 1L;
    // 物理ID
    public final String physical_id;
    // 设备类型，参考类型定义
    protected final int device_type;
    // 房间id
    public int room_id;
    // 设备名称
    public String device_name = "";
    // 时区
    public String time_zone = "";
    // 通道数目
    public int device_channel = 1;
    // 创建时间
    public long create_time = 0L;
    // 在线状态
    public int device_online = 0;
    // 开关状态
    public int device_on = 0;
    // 图片地址JSON字符串数组
    public String image_url = "[]";
    // 未读消息数
    public int no_read_num = 0;
    // 获取的DB列表中ID（过渡）
    public int id = 0;
    // 拥有者标示
    public int is_owner = 1;
    // 分享者Id
    public String owner_id = "";
    // 分享者邮箱
    public String from_email = "";
    // 分享接受状态
    public int share_on = 1;
    // 权限，参考权限定义字符串
    public String permission = "";
    // 分享描述
    public String share_desc = "";
    // 当前版本
    public String device_version = "";
    // 可升级版本
    public String last_version = "";
    // 升级url
    public String update_url = "";
    // 升级描述
    public String update_description = "";
    // 强制升级
    public int force_upgrade = 0;
    // 设备扩展能力值
    public int device_extend_capacity = 0;
    // 推送总开关
    public int notifications = 1;
    // 推送通知开关
    public int notification = 1;
    // 定时开关生效
    public int device_schedule = 0;
    // 静音
    public int mute = 0;
    // 夜视
    public int nightvision = 1;
    // 翻转
    public int imageflip = 0;
    // 视频在线状态
    public int livevideo_on = 0;
    // 设备状态
    public int device_status = 1;
    // 设备型号
    public String device_model = "";
    // 是否支持包月
    public int support_cvr = 0;
    // 是否包月
    public int if_cvr = 0;
    // 月服务周期
    public int period = 0;
    // 时区偏差
    public long offset_seconds = 0L;
    // 主连接的IP地址
    public String upnp_ip = "";
    // 主连接的Port
    public int upnp_port = 0;
    // 设备MAC地址
    public String device_mac = "";
    // 网关IP
    public String gateway_ip = "";
    // 网关MAC
    public String gateway_mac = "";
    // 设备通信AES密钥
    public String aes_key = "";
    // 被动设备
    public ArrayList<AccessItem> passive_device = null;
    // 归属设备
    public String hub_id = "";
    // 是否新加设备标识
    public int is_new = 0;
    // NVR通道类型，参考NVR_TYPE定义
    public int nvr_type = 0;
    // 是否群组成员
    public int is_group_membe = 0;
    // 设备功能能力值
    public long device_capacity_func = 0;
    // 设备控制能力值
    public long device_capacity_ctrl = 0;

    /**
     * physical_id and device_type are final and are set only here. Every other field starts at its
     * declared default until fromJsonObj overwrites it, and fromJsonObj overwrites a field only
     * when its key is present in the input.
     */
    public DeviceItem(String id, int type) {
        physical_id = id;
        device_type = type;
    }

    /**
     * 返回设备类型
     *
     */
    public int type() {
        // Both capacity parsers switch on this value rather than reading device_type directly.
        return device_type;
    }

    /**
     * 是否是新设备，指刚入网，未设置
     */
    public boolean isNewDevice() {
        // Only exactly 1 counts as new; is_new is loaded by commonFromJson.
        return is_new == 1;
    }

    /**
     * 是否是分组设备
     */
    public boolean isGroup() {
        return device_type == DEV_TYPE_Group;
    }

    /**
     * 是否是分组成员
     */
    public boolean isGroupMember() {
        return is_group_membe == 1;
    }

    /**
     * 是否在线
     */
    public boolean isOnline() {
        return device_online != STATE_OFF;
    }

    public boolean isOnSleepState() {
        return (device_online == STATE_SLEEP);
    }

    /**
     * 是否开启定时开关机
     */
    public boolean isScheduleon() {
        // Only bit 1 (mask 0x02) of device_schedule is tested. A value of 2 or 3 reports on, while
        // 1 reports off.
        return (device_schedule & 0x02) != 0;
    }

    /**
     * 设备是否打开
     */
    public boolean isDeviceon() {
        // When either extend bit 0 or extend bit 1 is missing, the device is always reported on;
        // device_extend_capacity 0x1 returns true even when device_on is 0. Only with both bits
        // set (0x3) do device_on and device_status decide, and both must then be nonzero.
        if (!isExtendValid(DeviceItem.CAPACITY_CTRL_DEVICE_ON_NOTIFY_SCHEDULE) || !isExtendValid(DeviceItem.CAPACITY_CTRL_SYNC_INTERFACE)) {
            return true;
        } else {
            return device_on != STATE_OFF && device_status != STATE_OFF;
        }
    }

    /**
     * 警报是否打开
     */
    public boolean isAlerton() {
        // isAlerton reads notification (singular), while isNotifyon below reads notifications
        // (plural). Both fields default to 1, so both methods report on until JSON says otherwise.
        return notification != 0;
    }

    /**
     * 推送是否打开
     */
    public boolean isNotifyon() {
        return notifications != 0;
    }

    /**
     * 是否静音
     */
    public boolean isMuteon() {
        return mute != STATE_OFF;
    }

    public boolean isShareon() {
        return share_on == 1;
    }

    /**
     * 是否是所有者
     */
    public boolean isOwned() {
        return is_owner == USER_TYPE_OWENER;
    }

    /**
     * 是否是访客
     */
    public boolean isShared() {
        return is_owner == USER_TYPE_ACCEPTED;
    }

    /**
     * 是否是在分享中
     */
    public boolean isSharing() {
        return is_owner == USER_TYPE_SHARING;
    }

    /**
     * 是否是分享取消的
     */
    public boolean isCanceled() {
        return is_owner == USER_TYPE_CANCEL;
    }

    /**
     * 云录像天数
     */
    public int cloudPeriod() {
        // Without a monthly plan (if_cvr not 1) the result is 0. Otherwise period code 1 means 7
        // days, code 2 means 30 days, and any other value is passed through as the day count, so
        // period 90 gives 90.
        return (if_cvr == 1) ? ((period == 1) ? 7 : ((period == 2) ? 30 : period)) : 0;
    }

    /**
     * 通道数目
     */
    public int channelCount() {
        // A device_channel of 0 or below is treated as one channel, so callers always get at least
        // 1; a value of 4 gives 4.
        return device_channel > 0 ? device_channel : 1;
    }

    /**
     * 判断对应功能是否开启
     */
    public boolean isExtendValid(int bit) {
        // Tests one bit of the int device_extend_capacity; bit 23, for example, is the mask
        // 0x800000. isDeviceon and both capacity parsers build their answers from these raw bits.
        return ((device_extend_capacity & (1 << bit)) != 0);
    }

    /**
     * 判断对应能力是否支持
     */
    public boolean isCapacityValid(int capacityType, int bit) {
        // Each known selector returns straight from its case, so ret only serves the default path,
        // where it stays false.
        boolean ret = false;
        switch (capacityType) {
        case DEVICE_CAPACITY_TYPE_FUNC:
            return (device_capacity_func & (1 << bit)) != 0L;
        case DEVICE_CAPACITY_TYPE_CTRL:
            return (device_capacity_ctrl & (1 << bit)) != 0L;
        default:
            break;
        }
        return ret;
    }

    /**
     * 获取设备的当前软件版本
     */
    public String version() {
        // Returns the last ';'-separated segment of device_version: "hw2;1.0.3" gives "1.0.3", and
        // text without ';' is returned whole. An empty device_version gives null.
        String version = null;
        if (!TextUtils.isEmpty(device_version)) {
            String[] nVers;
            // split drops trailing empty strings, so "1.0;" gives the single element "1.0". ";"
            // gives an empty array, which the length check turns into null.
            if ((nVers = device_version.split(";")) != null && nVers.length > 0) {
                version = nVers[nVers.length - 1];
            }
        }
        return version;
    }

    /**
     * 是否有可以升级的版本
     */
    public boolean canUpgrade() {
        // Both last_version and update_url must be non-empty; update_description and force_upgrade
        // play no part in the answer.
        return !TextUtils.isEmpty(last_version) && !TextUtils.isEmpty(update_url);
    }

    /**
     * 是否允许强制升级
     */
    public boolean isForceUpgrade() {
        return force_upgrade != STATE_OFF;
    }

    /**
     * 设备升级成功
     */
    public boolean setUpgradeOk() {
        // Moves last_version into device_version and then clears the pending upgrade. It returns
        // false and changes nothing when canUpgrade is already false.
        boolean nRet = false;
        if (canUpgrade()) {
            if (!TextUtils.isEmpty(device_version) && device_version.contains(";")) {
                StringBuilder sb = new StringBuilder(device_version);
                int start = device_version.lastIndexOf(";");
                int end = device_version.length();
                // Only the text after the last ';' is replaced, so earlier segments survive.
                // device_version "hw2;1.0.3" with last_version "1.0.4" becomes "hw2;1.0.4", and
                // version() then reports "1.0.4".
                sb.replace(start + 1, end, last_version);
                device_version = sb.toString();
            } else {
                device_version = last_version;
            }

            // Clearing these fields makes canUpgrade false, so a second call returns false and
            // leaves device_version as it is.
            last_version = "";
            update_url = "";
            update_description = "";
            nRet = true;
        }
        return nRet;
    }

    /**
     * Caches the parsed image_url as one map per array element, indexed by channel, with each map
     * taking an IMG_TYPE key to its URL. fromJsonObj resets the cache to null whenever image_url
     * is replaced.
     */
    private ArrayList<HashMap<String, String>> imageList = null;

    /**
     * 获取图片URL
     */
    public String getImageUrl(int channel, String type) {
        try {
            // Parsing happens once and is then cached. imageList is assigned after the loop, so a
            // parse error leaves it unset and later calls parse again.
            if (imageList == null && image_url != null) {
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                JSONArray jsonArr = new JSONArray(image_url);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject obj = jsonArr.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    for (String key : IMG_TYPE_LIST) {
                        // getString throws when an element lacks one of the three keys. That
                        // abandons the whole parse, so every channel then returns null.
                        map.put(key, obj.getString(key));
                    }
                    list.add(map);
                }
                imageList = list;
            }
            // channel is a zero-based index into the array. An index past the end, or a null
            // image_url with no cache, throws and ends in the null return below. A type outside
            // IMG_TYPE_LIST simply returns null from the map.
            return imageList.get(channel).get(type);
        } catch (JSONException exception) {
            exception.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 获取设备图片地址 */
    public String getImageUrl(int channel) {
        // Gives the big image for the given channel, and the no-argument form below gives the same
        // for channel 0. With the default image_url "[]" both return null, because the parsed list
        // is empty.
        return getImageUrl(channel, IMG_TYPE_BIG);
    }

    /** 获取设备图片地址 */
    public String getImageUrl() {
        return getImageUrl(0, IMG_TYPE_BIG);
    }

    /**
     * Caches the permission JSON as key-to-integer pairs. ownerFromJson resets it to null whenever
     * the permission string is replaced.
     */
    private HashMap<String, Integer> permList = null;

    /**
     * 获取权限
     */
    public int getPermission(String perm) {
        // Parsing happens only while permList is null and permission is non-empty. An empty
        // permission string leaves permList null, so every lookup returns -1.
        if (permList == null && !TextUtils.isEmpty(permission)) {
            JSONObject obj;
            try {
                obj = new JSONObject(permission);
                // A malformed JSON string fails before this map exists, so the next call tries
                // again. The map is created before the values are read, though, so a non-integer
                // value stops the loop and the keys read so far stay cached without another parse.
                permList = new HashMap<String, Integer>();
                Iterator<String> it = obj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Integer value = obj.getInt(key);
                    permList.put(key, value);
                }
            } catch (Exception e) {
            }
        }

        // For example, permission {"rb":1,"pb":0} gives 1 for PERM_REALPLAY, 0 for PERM_PLAYBACK
        // and -1 for PERM_ALERT.
        return (permList != null && permList.containsKey(perm)) ? permList.get(perm) : -1;
    }

    /**
     * 是否有权限
     *
     * @see getPermission
     */
    public boolean hasPermission(String perm) {
        // Only a value of exactly 1 grants the permission. A 0, the -1 given for an absent or
        // unparsable entry, and any other number all mean no permission.
        return getPermission(perm) == 1;
    }

    /**
     * 根据物理ID获取设备名称
     */
    public String getAccessoryName(String passive_id) {
        // Looks up the accessory in passive_device whose physical_id matches and returns its
        // device_name. A null id returns "Device".
        String name = "Device";
        if (passive_id != null) {
            boolean bFind = false;
            if (!Utils.isEmpty(passive_device)) {
                for (AccessItem i : passive_device) {
                    if (Utils.isEquals(passive_id, i.physical_id)) {
                        name = i.device_name;
                        bFind = true;
                        break;
                    }
                }
            }

            if (!bFind) {
                // When no accessory in passive_device has this physical_id, the id itself is
                // returned as the name.
                name = passive_id;
            }
        }
        return name;
    }

    /**
     * 从json对象赋值
     */
    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        // nRet comes only from parseDeviceCapacityCtrl, which always returns true. The result is
        // therefore false only when an exception reaches the catch below, and any fields assigned
        // before that point keep their new values.
        boolean nRet = false;
        try {
            if (jsonObj.has("device_name")) {
                device_name = jsonObj.getString("device_name");
            }
            if (jsonObj.has("time_zone")) {
                time_zone = jsonObj.getString("time_zone");
            }
            if (jsonObj.has("device_channel")) {
                device_channel = jsonObj.getInt("device_channel");
            }
            if (jsonObj.has("create_time")) {
                create_time = jsonObj.getLong("create_time");
            }
            if (jsonObj.has("device_online")) {
                device_online = jsonObj.getInt("device_online");
            }
            if (jsonObj.has("device_on")) {
                device_on = jsonObj.getInt("device_on");
            }
            if (jsonObj.has("image_url")) {
                // The array is stored as its JSON text, and the image cache is dropped so the next
                // getImageUrl parses the new list. A non-array value throws and skips everything
                // after it, including the capacity parsing.
                image_url = jsonObj.getJSONArray("image_url").toString();
                imageList = null;
            }
            if (jsonObj.has("no_read_num")) {
                no_read_num = jsonObj.getInt("no_read_num");
            }
            if (jsonObj.has("room_id")) {
                room_id = jsonObj.getInt("room_id");
            }

            // ownerFromJson, versionFromJson and commonFromJson catch their own exceptions, and
            // their boolean results are ignored here. A bad value in one of those sections
            // therefore does not stop the later sections.
            ownerFromJson(jsonObj);
            versionFromJson(jsonObj);
            commonFromJson(jsonObj);
            // The capacity parsing that follows must run after commonFromJson, which loads
            // device_extend_capacity, support_cvr and the capacity values sent in the JSON. The
            // parsers only OR bits in, so those values are the base and no bit is ever cleared.
            expandFromJson(jsonObj);
            //填充功能集
            parseDeviceCapacityFunc();
            //填充控制集
            nRet = parseDeviceCapacityCtrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    /**
     * 转换为json对象
     */
    @Override
    public JSONObject toJsonObj() {
        // physical_id and device_type are written here even though fromJsonObj never reads them.
        // createFromJson reads them to choose the subclass, which lets fromString and
        // createFromJson consume this output.
        JSONObject jsonObj = null;
        jsonObj = super.toJsonObj();
        try {
            jsonObj.put("physical_id", physical_id);
            jsonObj.put("room_id", room_id);
            jsonObj.put("device_type", device_type);
            jsonObj.put("device_name", device_name);
            jsonObj.put("time_zone", time_zone);
            jsonObj.put("device_channel", device_channel);
            jsonObj.put("create_time", create_time);
            jsonObj.put("device_online", device_online);
            jsonObj.put("device_on", device_on);
            jsonObj.put("no_read_num", no_read_num);

            // Each section writer adds to the same object and returns it. The owner, version and
            // common writers catch their own exceptions, so in practice only the puts above can
            // reach the catch, which makes the result null.
            jsonObj = ownerToJson(jsonObj);
            jsonObj = versionToJson(jsonObj);
            jsonObj = commonToJson(jsonObj);
            jsonObj = expandToJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * 从json对象赋值
     */
    public boolean ownerFromJson(JSONObject jsonObj) {
        boolean bRet = false;
        try {
            // id is taken only while it is still 0, so the first nonzero id seen is kept through
            // later updates.
            if (id == 0 && jsonObj.has("id")) {
                id = jsonObj.getInt("id");
            }
            if (jsonObj.has("is_owner")) {
                is_owner = jsonObj.getInt("is_owner");
            }
            if (jsonObj.has("owner_id")) {
                owner_id = jsonObj.getString("owner_id");
            }
            if (jsonObj.has("from_email")) {
                from_email = jsonObj.getString("from_email");
            }
            if (jsonObj.has("share_on")) {
                share_on = jsonObj.getInt("share_on");
            }
            if (jsonObj.has("permission")) {
                permission = jsonObj.getString("permission");
                // Dropping the parsed permission cache makes getPermission read the new string on
                // its next call.
                permList = null;
            }
            if (jsonObj.has("share_desc")) {
                share_desc = jsonObj.getString("share_desc");
            }
            // Missing keys are skipped. false is returned only when a present value cannot be read
            // as the needed type, and the fields assigned before that failure keep their new
            // values.
            bRet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 转换为jsonObject
     */
    public JSONObject ownerToJson(JSONObject jsonObj) {
        try {
            // Every owner field is written unconditionally, defaults included, so ownerFromJson on
            // the result restores the same values. The one exception is id, which is taken only
            // when the reader's id is still 0.
            jsonObj.put("id", id);
            jsonObj.put("is_owner", is_owner);
            jsonObj.put("owner_id", owner_id);
            jsonObj.put("from_email", from_email);
            jsonObj.put("share_on", share_on);
            jsonObj.put("permission", permission);
            jsonObj.put("share_desc", share_desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * 从json对象读取版本信息
     */
    public boolean versionFromJson(JSONObject jsonObj) {
        boolean bRet = false;
        try {
            if (jsonObj.has("device_version")) {
                // Only keys that are present get copied, so a partial update such as
                // {"last_version":"2.0"} leaves device_version and update_url unchanged.
                device_version = jsonObj.getString("device_version");
            }
            if (jsonObj.has("last_version")) {
                last_version = jsonObj.getString("last_version");
            }
            if (jsonObj.has("update_url")) {
                update_url = jsonObj.getString("update_url");
            }
            if (jsonObj.has("update_description")) {
                update_description = jsonObj.getString("update_description");
            }
            if (jsonObj.has("force_upgrade")) {
                force_upgrade = jsonObj.getInt("force_upgrade");
            }
            bRet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 版本信息转换成json对象
     */
    public JSONObject versionToJson(JSONObject jsonObj) {
        try {
            // All five version fields are written, so versionFromString(versionToString())
            // reproduces them.
            jsonObj.put("device_version", device_version);
            jsonObj.put("last_version", last_version);
            jsonObj.put("update_url", update_url);
            jsonObj.put("update_description", update_description);
            jsonObj.put("force_upgrade", force_upgrade);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * json对象赋值
     */
    public boolean commonFromJson(JSONObject jsonObj) {
        boolean bRet = false;
        try {
            if (jsonObj.has("is_group_membe")) {
                is_group_membe = jsonObj.getInt("is_group_membe");
            }
            if (jsonObj.has("device_capacity_func")) {
                // The capacity values are read with getInt and widened into the long fields.
                // fromJsonObj then ORs the bits derived from type and extend bits onto them.
                device_capacity_func = jsonObj.getInt("device_capacity_func");
            }
            if (jsonObj.has("device_capacity_ctrl")) {
                device_capacity_ctrl = jsonObj.getInt("device_capacity_ctrl");
            }
            if (jsonObj.has("device_extend_capacity")) {
                device_extend_capacity = jsonObj.getInt("device_extend_capacity");
            }
            if (jsonObj.has("notifications")) {
                notifications = jsonObj.getInt("notifications");
            }
            if (jsonObj.has("notification")) {
                notification = jsonObj.getInt("notification");
            }
            if (jsonObj.has("device_schedule")) {
                device_schedule = jsonObj.getInt("device_schedule");
            }

            if (jsonObj.has("aes_key")) {
                aes_key = jsonObj.getString("aes_key");
                // A literal "null" text, in any letter case, is stored as an empty key, which also
                // stops commonToJson from writing a cipher for it.
                if (aes_key.equalsIgnoreCase("null")) {
                    aes_key = "";
                }
            } else if (jsonObj.has("dev_aes_cipher")) {
                try {
                    String cipher = jsonObj.getString("dev_aes_cipher");
                    aes_key = FuncUtils.aesDecrypt(cipher);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (jsonObj.has("mute")) {
                mute = jsonObj.getInt("mute");
            }
            if (jsonObj.has("nightvision")) {
                nightvision = jsonObj.getInt("nightvision");
            }
            if (jsonObj.has("imageflip")) {
                imageflip = jsonObj.getInt("imageflip");
            }
            if (jsonObj.has("livevideo_on")) {
                livevideo_on = jsonObj.getInt("livevideo_on");
            }
            if (jsonObj.has("device_status")) {
                device_status = jsonObj.getInt("device_status");
            }

            if (jsonObj.has("device_model")) {
                device_model = jsonObj.getString("device_model");
            }
            if (jsonObj.has("support_cvr")) {
                support_cvr = jsonObj.getInt("support_cvr");
            }
            if (jsonObj.has("if_cvr")) {
                if_cvr = jsonObj.getInt("if_cvr");
            }

            if (jsonObj.has("period")) {
                period = jsonObj.getInt("period");
            }
            if (jsonObj.has("offset_seconds")) {
                offset_seconds = jsonObj.getLong("offset_seconds");
            }

            try {
                // upnp_ip is read without a has check, so when it is absent getString throws and
                // the catch below swallows it. upnp_port is then not read either. The port arrives
                // as text: an empty string gives 0, and a non-numeric one throws and keeps the old
                // port.
                upnp_ip = jsonObj.getString("upnp_ip");
                if (jsonObj.has("upnp_port")) {
                    String upnp_port = jsonObj.getString("upnp_port");
                    if (TextUtils.isEmpty(upnp_port)) {
                        this.upnp_port = 0;
                    } else {
                        this.upnp_port = Integer.parseInt(upnp_port);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // This is also read without a has check, so a missing key keeps the old device_mac
                // and the exception is only logged.
                device_mac = jsonObj.getString("device_mac");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // gateway_ip is assigned before gateway_mac is read. Input with only gateway_ip
                // therefore updates the IP and keeps the old MAC.
                gateway_ip = jsonObj.getString("gateway_ip");
                gateway_mac = jsonObj.getString("gateway_mac");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Unlike the other keys, an absent passive_device key clears the list to null rather
            // than keeping it, and getAccessoryName then falls back to the ids.
            if (jsonObj.has("passive_device")) {
                passive_device = JsonUtils.getSerialList(jsonObj, "passive_device", AccessItem.class);
            } else {
                passive_device = null;
            }

            if (jsonObj.has("hub_id")) {
                hub_id = jsonObj.getString("hub_id");
            }

            if (jsonObj.has("is_new")) {
                is_new = jsonObj.getInt("is_new");
            }

            if (jsonObj.has("nvr_type")) {
                nvr_type = jsonObj.getInt("nvr_type");
            }
            // Exceptions inside the guarded upnp, MAC, gateway and cipher blocks were already
            // caught, so they do not turn this result false.
            bRet = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * common对象转json对象
     */
    public JSONObject commonToJson(JSONObject jsonObj) {
        try {
            jsonObj.put("is_group_membe", is_group_membe);
            jsonObj.put("device_capacity_func", device_capacity_func);
            jsonObj.put("device_capacity_ctrl", device_capacity_ctrl);
            jsonObj.put("device_extend_capacity", device_extend_capacity);
            jsonObj.put("notifications", notifications);
            jsonObj.put("notification", notification);
            jsonObj.put("device_schedule", device_schedule);
            // The key is written only in encrypted form under dev_aes_cipher, and only when it is
            // non-empty. Reading the output back therefore always goes through the decrypt branch
            // of commonFromJson.
            if (!TextUtils.isEmpty(aes_key)) {
                try {
                    jsonObj.put("dev_aes_cipher", FuncUtils.aesEncrypt(aes_key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                jsonObj.put("mute", mute);
                jsonObj.put("nightvision", nightvision);
                jsonObj.put("imageflip", imageflip);
                jsonObj.put("livevideo_on", livevideo_on);
                jsonObj.put("device_status", device_status);
                jsonObj.put("device_model", device_model);
                jsonObj.put("support_cvr", support_cvr);
                jsonObj.put("if_cvr", if_cvr);
                jsonObj.put("period", period);
                jsonObj.put("offset_seconds", offset_seconds);
                jsonObj.put("upnp_ip", upnp_ip);
                // upnp_port is written as a number. commonFromJson reads it with getString, which
                // coerces the number to text, and then parses it.
                jsonObj.put("upnp_port", upnp_port);
                jsonObj.put("device_mac", device_mac);

                jsonObj.put("gateway_ip", gateway_ip);
                jsonObj.put("gateway_mac", gateway_mac);

                // The key is written only when the list is non-null. A null list leaves the key
                // out, and commonFromJson reads that absence back as null.
                if (passive_device != null) {
                    jsonObj.put("passive_device", JsonUtils.toJsonArray(passive_device));
                }
                jsonObj.put("hub_id", hub_id);

                jsonObj.put("is_new", is_new);

                jsonObj.put("nvr_type", nvr_type);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * 从字符串获取值
     */
    public boolean fromString(String json) {
        // Returns false for text that does not parse as a JSON object, and otherwise whatever
        // fromJsonObj returns.
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
            return fromJsonObj(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 转换为json 字符串对象
     */
    @Override
    public String toString() {
        // The text holds the full device, and fromString accepts it back.
        return toJsonObj().toString();
    }

    /**
     * json字符串赋值
     */
    public boolean ownerFromString(String json) {
        // The section helpers from here on read or write a single section on a standalone JSON
        // object, so one stored section can be updated without touching the rest of the device.
        // Malformed text returns false.
        boolean bRet = false;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
            bRet = ownerFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 转换到字符串
     */
    public String ownerToString() {
        // Starting from an empty object means the text holds only the owner fields.
        return ownerToJson(new JSONObject()).toString();
    }

    /**
     * json字符串赋值
     */
    public boolean versionFromString(String json) {
        boolean bRet = false;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
            bRet = versionFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 转换到 json 字符串
     */
    public String versionToString() {
        return versionToJson(new JSONObject()).toString();
    }

    /**
     * 字符串转为 json赋值
     */
    public boolean commonFromString(String json) {
        boolean bRet = false;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
            bRet = commonFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 转为 json 字符串
     */
    public String commonToString() {
        return commonToJson(new JSONObject()).toString();
    }

    /**
     * 字符串赋值
     */
    public boolean expandFromString(String json) {
        boolean bRet = false;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
            bRet = expandFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 转为 json字符串
     */
    public String expandToString() {
        return expandToJson(new JSONObject()).toString();
    }

    /**
     * json赋值
     */
    public abstract boolean expandFromJson(JSONObject jsonObj);

    /**
     * 转为json
     */
    public abstract JSONObject expandToJson(JSONObject jsonObj);

    /**
     * 解析设备功能能力值
     */
    public boolean parseDeviceCapacityFunc() {
         // For example, an Ipc whose device_extend_capacity has only bit 23 set gets func
         // positions 0, 1 and 3 from the switch and 16 from the shared block, adding 0x1000B.
         switch (type()) {
         case DEV_TYPE_Ipc:
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_VIDEO);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_MOTION_DETECT);
             // Extend bit 23 adds door/window here for Ipc and DBell, and after the switch it adds
             // PASSIVE_DEVICE for every type.
             if (isExtendValid(23)) {
                 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_DOOR_WINDOW);
             }
             break;
         case DEV_TYPE_Nvr://nvr
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_VIDEO);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_MOTION_DETECT);
             break;
         case DEV_TYPE_Dvr://dvr
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_VIDEO);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_MOTION_DETECT);
             break;
         case DEV_TYPE_DBell:// 门铃
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_VIDEO);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_MOTION_DETECT);
             if (isExtendValid(23)) {
                 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_DOOR_WINDOW);
             }
             break;
         case DEV_TYPE_DLamp:// 普通灯泡
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_VIDEO);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_MOTION_DETECT);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_LIGHT);
             break;
         case DEV_TYPE_Pivot:// 云台
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_VIDEO);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_MOTION_DETECT);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_DOOR_WINDOW);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_TEMPERATURE);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_HUMIDITY);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_BLUETOOTH);
             break;
         // newInstance builds a DbellItem for DEV_TYPE_SBell, which the cast below relies on. An
         // SBell whose bound device is not a DLamp gets no type-specific func bits.
         case DEV_TYPE_SBell:// 门铃
             /**对于DLamp扩展的门铃，相当于DLamp的功能**/
             if (((DbellItem)this).getBindDevice() != null && ((DbellItem)this).getBindDevice().type() == DEV_TYPE_DLamp) {
                 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_VIDEO);
                 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_MOTION_DETECT);
                 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_LIGHT);
             }
             break;
         case DEV_TYPE_GardenLamp:
        	 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_VIDEO);
        	 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_MOTION_DETECT);
        	 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_LIGHT);
        	 device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_DOOR_WINDOW);
        	 break;
         // Repeaters get no video or motion bits; they get only light, door/window and repeater.
         case DEV_TYPE_Repeater: // 中继器
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_LIGHT);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_DOOR_WINDOW);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_REPEATER);
             break;
         case DEV_TYPE_SIMPLE_REPEATER: // 简化版中继器
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_DOOR_WINDOW);
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_REPEATER);
             if (CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_buzzer_setting)) {
             }
             break;
         default:
             break;
         }
         /**** 以下由设备扩展能力位决定,各种设备都有*****************/
         if (isExtendValid(2)) {
             // Extend bits map to func positions as follows: 2→8, 3→9, 4→10, 10→12, 11→13, 21→14,
             // 22→15, 23→16, 24→17 and 27→18. These positions are set for every device type after
             // the type-specific bits.
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_SOUND_DETECT);
         }
         if (isExtendValid(3)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_SPOE);
         }
         if (isExtendValid(4)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_ALARM_CLOUD_RECORDING);
         }
         // support_cvr, not an extend bit, sets CLOUD_RECORDING, and if_cvr plays no part here.
         if (support_cvr == 1) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_CLOUD_RECORDING);
         }
         if (isExtendValid(10)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_ZOOM);
         }
         if (isExtendValid(11)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_TALK);
         }
         if (isExtendValid(21)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_SDCARD_REMOTE_PLAYBACK);
         }
         if (isExtendValid(22)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_360_DETECT);
         }
         if (isExtendValid(23)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_PASSIVE_DEVICE);
         }
         if (isExtendValid(24)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_H265);
         }
         if (isExtendValid(27)) {
             device_capacity_func |= (1L << DeviceItem.CAPACITY_FUNC_DUPLEX_TALK);
         }
         return true;
    }

    /**
     * 解析设备控制能力值
     **/
    public boolean parseDeviceCapacityCtrl() {
        // For example, an Ipc with device_extend_capacity 0x3 gets positions 12, 13 and 14
        // (0x7000) from the switch. It then gets positions 0, 1 and 11 (0x803) from the shared
        // block, adding 0x7803 in total.
        switch (type()) {
        case DEV_TYPE_Ipc:
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SHARE_MANEGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_STORAGE_MANAGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_CAMERA_SCHEDULE);
            break;
        case DEV_TYPE_Nvr:
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SHARE_MANEGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_STORAGE_MANAGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_NVR_CHANNEL_MANAGE);
            break;
        case DEV_TYPE_Dvr:
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_STORAGE_MANAGE);
            break;
        case DEV_TYPE_DBell:
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SHARE_MANEGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_STORAGE_MANAGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_DBELL_PUSH_SCHEDULE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_DBELL_VOICE_MESSAGE);
            if (isExtendValid(23)) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SMART_ACCESS);
            }
            break;
        case DEV_TYPE_DLamp:
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SHARE_MANEGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_STORAGE_MANAGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_LAMP_LIGHT_CONTROL);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_NIGHT_VISION_SCHEDULE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_LIGHT_SCHEDULE);
            break;
        case DEV_TYPE_Pivot:
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SHARE_MANEGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_STORAGE_MANAGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_CAMERA_SCHEDULE);
            if (isExtendValid(23)) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SMART_ACCESS);
            }
            if (isExtendValid(25)) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SMART_ACCESS_PRESET);
            }
            break;
        // Every SBell gets the sharing, storage and bell controls. The three lamp controls are
        // added only when the bound device is a DLamp, the same test the func parse uses.
        case DEV_TYPE_SBell:// 门铃
            /**对于DLamp扩展的门铃，相当于DLamp的功能+门铃功能**/
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SHARE_MANEGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_STORAGE_MANAGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_DBELL_PUSH_SCHEDULE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_DBELL_VOICE_MESSAGE);
            if (((DbellItem)this).getBindDevice() != null && ((DbellItem)this).getBindDevice().type() == DEV_TYPE_DLamp) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_LAMP_LIGHT_CONTROL);
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_NIGHT_VISION_SCHEDULE);
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_LIGHT_SCHEDULE);
            }
            break;
        case DEV_TYPE_GardenLamp:
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SHARE_MANEGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_STORAGE_MANAGE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_CAMERA_SCHEDULE);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_LAMP_LIGHT_CONTROL);
            if (isExtendValid(23)) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SMART_ACCESS);
            }
            if (isExtendValid(25)) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SMART_ACCESS_PRESET);
            }
            break;
        case DEV_TYPE_Repeater:
            // Repeaters get night-light and signal-strength controls but no sharing or storage
            // bits.
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_NIGHT_LIGHT_SET);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SIGNAL_STRENGTH);
            if (isExtendValid(23)) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SMART_ACCESS);
            }
            if (isExtendValid(25)) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SMART_ACCESS_PRESET);
            }
            break;
        case DEV_TYPE_SIMPLE_REPEATER:
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SIGNAL_STRENGTH);
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_BUZZER_SET);
            if (isExtendValid(23)) {
                device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SMART_ACCESS);
            }
            break;
        default:
            break;
        }
        /**********************与设备型号无关的检索属性，由设备扩展能力位决定**********************/
        if (isExtendValid(0)) {
            // Extend bits map to ctrl positions as follows: 0→0, 1→1, 6→2, 9→3, 16→4, 17→5, 18→6,
            // 19→7, 20→8, 25→9 and 28→10.
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_DEVICE_ON_NOTIFY_SCHEDULE);
        }
        if (isExtendValid(1)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SYNC_INTERFACE);
        }
        if (isExtendValid(6)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_TIMEZONE_SET);
        }
        if (isExtendValid(9)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_PT_CONTROL);
        }
        if (isExtendValid(16)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_DEVICE_MUTE);
        }
        if (isExtendValid(17)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SDCARD_MANAME);
        }
        if (isExtendValid(18)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_SENSITIVITY_ALARM_EMAIL_PUSHING_FREQUENCE);
        }
        if (isExtendValid(19)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_INFRAERD);
        }
        if (isExtendValid(20)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_FLIP_SCREEN);
        }
        // Extend bit 25 sets PRESET_SET here for every type, and for Pivot, GardenLamp and
        // Repeater the switch above already used the same bit for SMART_ACCESS_PRESET.
        if (isExtendValid(25)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_PRESET_SET);
        }
        if (isExtendValid(28)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_NIGHT_LIGHT);
        }
        // ALARM_NOFITY_SCHEDULE (position 11) needs both extend bits 0 and 1, the same pair
        // isDeviceon requires before it trusts device_on.
        if (isExtendValid(0) && isExtendValid(1)) {
            device_capacity_ctrl |= (1L << DeviceItem.CAPACITY_CTRL_ALARM_NOFITY_SCHEDULE);
        }
        return true;
    }

    /**
     * 判断两个设备内容是否相等
     *
     * @param o - object
     */
    @Override
    public boolean equals(Object o) {
        // Identity is device_type plus physical_id, and every other field is ignored, so an
        // updated copy of a device equals the old one.
        return o != null && (o instanceof DeviceItem) && ((DeviceItem) o).device_type == this.device_type && this.physical_id.equals(((DeviceItem) o).physical_id);
    }

    @Override
    public int hashCode() {
        // The hash combines the same two fields that equals compares, so equal devices hash alike
        // and items can serve as HashMap or HashSet keys.
        return 31 * device_type + (physical_id != null ? physical_id.hashCode() : 0);
    }

    /**
     * Ipc, Nvr and Dvr share CameraItem, DBell and SBell share DbellItem, and both repeater types
     * share RepeaterItem, with the type passed on in each case. Any other type, the sensor types
     * included, returns null.
     */
    public static DeviceItem newInstance(String gid, int type) {
        DeviceItem item = null;
        switch (type) {
        case DEV_TYPE_Ipc:
        case DEV_TYPE_Nvr:
        case DEV_TYPE_Dvr:
            item = new CameraItem(gid, type);
            break;
        case DEV_TYPE_Pivot:
            item = new PivotItem(gid);
            break;
        case DEV_TYPE_DLamp:
            item = new DLampItem(gid);
            break;
        case DEV_TYPE_DBell:
        case DEV_TYPE_SBell:
            item = new DbellItem(gid, type);
            break;
        case DEV_TYPE_Repeater:
            item = new RepeaterItem(gid, type);  //中继器
            break;
        case DEV_TYPE_SIMPLE_REPEATER:
            item = new RepeaterItem(gid, type);  //简化版中继器
            break;
        case DEV_TYPE_Group:
            item = new DeviceGroup(gid);
            break;
        case DEV_TYPE_GardenLamp:
        	item = new GardenLampItem(gid);
        	break;
        default:
            break;
        }
        return item;
    }

    /**
     * 通过json创建设备
     */
    public static DeviceItem createFromJson(JSONObject jsonObj) {
        // An object with physical_id uses it together with device_type, and an object with only
        // gid becomes a group. {"gid":"g1"}, for example, gives a DeviceGroup whose physical_id is
        // "g1".
        String physical_id = null;
        int device_type = -1;
        DeviceItem item = null;
        try {
            if (jsonObj.has("physical_id")) {
                physical_id = jsonObj.getString("physical_id");
                // When physical_id is present, device_type is required, and a missing one makes
                // getInt throw so null is returned.
                device_type = jsonObj.getInt("device_type");
            } else if (jsonObj.has("gid")) {
                physical_id = jsonObj.getString("gid");
                // An object with neither key leaves physical_id null and device_type -1, which
                // newInstance turns into null.
                device_type = DEV_TYPE_Group;
            }
            item = newInstance(physical_id, device_type);
            if (item != null) {
                // The result of fromJsonObj is ignored, so a device whose body failed part-way is
                // still returned with whatever fields were read.
                item.fromJsonObj(jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }
}
