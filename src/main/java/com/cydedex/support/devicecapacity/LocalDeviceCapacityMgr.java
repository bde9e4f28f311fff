/*
 * Holds the bit-position constants for two capability categories and combines the other managers
 * into one check. isCapacityValid first asks DeviceShareRelationMgr whether the relation is
 * acceptable. For owned devices it then requires both the type-based and the extension-based
 * answer; for shared devices it also requires the share permission, checked first. The checks are
 * joined with &&, so a false result stops the chain and later managers are not called.
 */
package com.cydedex.support.devicecapacity;

import com.cydedex.data.DeviceItem;

/**
 * 功能描述：设备功能管理类
 */

public class LocalDeviceCapacityMgr {
    /**
     * Category selectors passed as type; DeviceCapacityMgr, DeviceTypeCapacityMgr and
     * SharePermisionMgr each branch on them and return false for any other value.
     */
    public static final int DEVICE_CAPACITY_TYPE_FUNC = 1;
    public static final int DEVICE_CAPACITY_TYPE_CTRL = 2;

    /**
     * The positions from here down are shift counts for 0x01, not flag values. Function and
     * control positions are separate spaces that reuse numbers: 1 is both
     * CAPACITY_FUNC_MOTION_DETECT and CAPACITY_CTRL_SYNC_INTERFACE, so a subType only has meaning
     * together with its category.
     */
    public static final int CAPACITY_FUNC_VIDEO = 0;

    public static final int CAPACITY_CTRL_SYNC_INTERFACE = 1;
    // 时区
    public static final int CAPACITY_CTRL_TIMEZONE_SET = 2;
    // 光流检测
    public static final int CAPACITY_FUNC_MOTION_DETECT = 1;
    // 微光
    public static final int CAPACITY_FUNC_LIGHT = 2;
    // 门磁
    public static final int CAPACITY_FUNC_DOOR_WINDOW = 3;
    // 温度
    public static final int CAPACITY_FUNC_TEMPERATURE = 4;
    // 湿度
    public static final int CAPACITY_FUNC_HUMIDITY = 5;
    // 转发器控制
    public static final int CAPACITY_FUNC_REPEATER = 6;
    // 蓝牙
    public static final int CAPACITY_FUNC_BLUETOOTH = 7;
    // 声音检测
    public static final int CAPACITY_FUNC_SOUND_DETECT = 8;
    // spoe 供电开关
    public static final int CAPACITY_FUNC_SPOE = 9;
    // 报警云录像
    public static final int CAPACITY_FUNC_ALARM_CLOUD_RECORDING = 10;
    // 云录制
    public static final int CAPACITY_FUNC_CLOUD_RECORDING = 11;
    // 变倍
    public static final int CAPACITY_FUNC_ZOOM = 12;
    // 设备功能：对讲
    public static final int CAPACITY_FUNC_TALK = 13;
    // 设备管理远程回放
    public static final int CAPACITY_FUNC_SDCARD_REMOTE_PLAYBACK = 14;
    // 360 联动
    public static final int CAPACITY_FUNC_360_DETECT = 15;
    /**
     * Position 16 in the function space is set by extension index 23 in DeviceCapacityMgr.
     */
    public static final int CAPACITY_FUNC_PASSIVE_DEVICE = 16;
    // h265 支持
    public static final int CAPACITY_FUNC_H265 = 17;
    // 双工对讲
    public static final int CAPACITY_FUNC_DUPLEX_TALK = 18;

    // 关闭设备画面／声音，接收推送通知时间
    public static final int CAPACITY_CTRL_DEVICE_ON_NOTIFY_SCHEDULE = 0;
    // 关闭设备画面／声音
    public static final int CAPACITY_CTRL_DEVICE_MUTE = 4;
    // PT 控制
    public static final int CAPACITY_CTRL_PT_CONTROL = 3;
    // SD 卡功能：开关，格式化
    public static final int CAPACITY_CTRL_SDCARD_MANAME = 5;
    // 灵敏度/报警邮件发送频率
    public static final int CAPACITY_CTRL_SENSITIVITY_ALARM_EMAIL_PUSHING_FREQUENCE = 6;
    // 红外控制
    public static final int CAPACITY_CTRL_INFRAERD = 7;
    // 翻转控制
    public static final int CAPACITY_CTRL_FLIP_SCREEN = 8;
    // 摄像头时间表
    public static final int CAPACITY_CTRL_CAMERA_SCHEDULE = 14;
    /**
     * Preset set (9) and smart-access preset (23) are both set by extension index 25; position 11
     * is derived from extensions 0 and 1 together.
     */
    public static final int CAPACITY_CTRL_PRESET_SET = 9;
    public static final int CAPACITY_CTRL_NIGHT_LIGHT = 10;
    public static final int CAPACITY_CTRL_ALARM_NOFITY_SCHEDULE = 11;
    // 分享管理
    public static final int CAPACITY_CTRL_SHARE_MANEGE = 12;
    // 存储设备管理
    public static final int CAPACITY_CTRL_STORAGE_MANAGE = 13;
    // NVR 通道管理
    public static final int CAPACITY_CTRL_NVR_CHANNEL_MANAGE = 15;
    // 门铃:推送时间表
    public static final int CAPACITY_CTRL_DBELL_PUSH_SCHEDULE = 16;
    // 门铃:语音留言
    public static final int CAPACITY_CTRL_DBELL_VOICE_MESSAGE = 17;
    public static final int CAPACITY_CTRL_LAMP_LIGHT_CONTROL = 18;
    public static final int CAPACITY_CTRL_NIGHT_VISION_SCHEDULE = 19;
    // 灯光控制定时
    public static final int CAPACITY_CTRL_LIGHT_SCHEDULE = 20;
    // 夜视设置
    public static final int CAPACITY_CTRL_NIGHT_LIGHT_SET = 21;
    // 智能接待
    public static final int CAPACITY_CTRL_SMART_ACCESS = 22;
    // 智能接待与预制点联动
    public static final int CAPACITY_CTRL_SMART_ACCESS_PRESET = 23;
    // 无源设备信号灯设置
    public static final int CAPACITY_CTRL_SIGNAL_STRENGTH = 24;
    // 无源设备蜂鸣设置
    public static final int CAPACITY_CTRL_BUZZER_SET = 25;

    public static boolean isCapacityValid(DeviceItem deviceItem, int type, int subType) {
        // Runs first so that a null item, or an is_owner value other than 0 or 1, returns false
        // before isOwned is called on the item.
        boolean isOk = isShareRelationOk(deviceItem);

        if (isOk) {
            if(deviceItem.isOwned()) {
                isOk = isDeviceTypeCapacityOk(deviceItem, type, subType)
                        && isDeviceCapacityOk(deviceItem, type, subType);
            }else {
                // Example: for a shared type 7 device and ctrl subType CAPACITY_CTRL_SMART_ACCESS
                // (22), the permission check has no case for 22 and returns true, and type 7
                // includes bit 22. The device check then passes if extension 23 is valid, so the
                // result is true.
                isOk = isSharePermissionOk(deviceItem, type, subType)
                        && isDeviceTypeCapacityOk(deviceItem, type, subType)
                        && isDeviceCapacityOk(deviceItem, type, subType);
            }
        }

        return isOk;
    }

    private static boolean isShareRelationOk(DeviceItem deviceItem) {
        return DeviceShareRelationMgr.getInstance().isShareRelationOk(deviceItem);
    }

    private static boolean isSharePermissionOk(DeviceItem deviceItem, int type, int subType) {
        return SharePermisionMgr.getInstance().isSharePermissionOk(deviceItem, type, subType);
    }

    private static boolean isDeviceTypeCapacityOk(DeviceItem deviceItem, int type, int subType) {
        return DeviceTypeCapacityMgr.getInstance().isDeviceTypeCapacityOk(deviceItem, type, subType);
    }

    private static boolean isDeviceCapacityOk(DeviceItem deviceItem, int type, int subType) {
        return DeviceCapacityMgr.getInstance().isDeviceCapacityOk(deviceItem, type, subType);
    }

}
