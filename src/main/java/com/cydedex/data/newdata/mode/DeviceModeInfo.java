/*
 * Describes one device record: its id, type code, name, picture URL, creation time and online
 * flag, plus the map it inherits from BaseModeInfo. Instances sort newest first by creation time.
 */
package com.cydedex.data.newdata.mode;

public class DeviceModeInfo extends BaseModeInfo implements Comparable<DeviceModeInfo> {
    /**
     * ipc设备
     */
    public static final int DEVICE_TYPE_IPC = 0;
    /**
     * NVR设备
     */
    public static final int DEVICE_TYPE_NVR = 1;
    /**
     * DVR设备
     */
    public static final int DEVICE_TYPE_DVR = 2;
    /**
     * G-LAMPS设备
     */
    public static final int DEVICE_TYPE_GARDENLAMP = 14;
    /**
     * REPEATER设备
     */
    public static final int DEVICE_TYPE_REPEATER = 15;
    /**
     * SIMPLE_REPEATER设备
     */
    public static final int DEVICE_TYPE_SIMPLE_REPEATER = 16;
    /**
     * 分组设备
     */
    public static final int DEVICE_TYPE_GROUP = 0xffff;
    /**
     * 非法设备
     */
    public static final int DEVICE_TYPE_INVALID = -1;
	
    public String id;
    /**
     * The default is DEVICE_TYPE_INVALID (-1), but the only constructor always overwrites it.
     */
    public int type = DEVICE_TYPE_INVALID;
    public String deviceName;
    public String picUrl;
    /**
     * The constructor does not set this, so it stays 0 until assigned, and compareTo orders by it.
     */
    public long createTime;

    public boolean isOnline = false;

    public DeviceModeInfo(String id, int type, String deviceName, String picUrl, boolean isOnline) {
        this.id = id;
        this.type = type;
        this.deviceName = deviceName;
        this.picUrl = picUrl;
        this.isOnline = isOnline;
    }

    @Override
    public int compareTo(DeviceModeInfo another) {
        // Compares the other record's time against this one, which reverses natural order: a
        // record created at 200 sorts before one created at 100.
        return Long.valueOf(another.createTime).compareTo(createTime);
    }
    
}
