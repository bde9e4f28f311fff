/*
 * Decides which function and control capabilities a device gets from its numeric type alone,
 * independent of its extension flags. The entry point chooses the function or control mapper by
 * category. Each mapper builds shared bundles of bit positions, ORs the bundle for the item's type
 * into an empty mask, and tests the requested position. Type 8 items are cast to DbellItem and
 * gain the lamp bundle only when their bound device has type 6.
 */
package com.cydedex.support.devicecapacity;

import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceItem;

/**
 * 功能描述：设备类型管理类
 */

public class DeviceTypeCapacityMgr {

    private static DeviceTypeCapacityMgr mInstance = null;

    private DeviceTypeCapacityMgr() {

    }

    public static DeviceTypeCapacityMgr getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceTypeCapacityMgr();
        }
        return mInstance;
    }

    /**
     * 设备类型是否满足
     */
    public boolean isDeviceTypeCapacityOk(DeviceItem deviceItem, int type, int subType) {
        boolean isOk = false;

        // Types other than FUNC and CTRL match no case and return false.
        switch (type) {
            case LocalDeviceCapacityMgr.DEVICE_CAPACITY_TYPE_FUNC:
                isOk = isDeviceTypeCapacityFuncOk(deviceItem, subType);
                break;
            case LocalDeviceCapacityMgr.DEVICE_CAPACITY_TYPE_CTRL:
                isOk = isDeviceTypeCapacityCtrlOk(deviceItem, subType);
                break;
        }

        return isOk;

    }

    // 按设备类型给出功能位
    private boolean isDeviceTypeCapacityFuncOk(DeviceItem deviceItem, int subType) {
        boolean isOk = false;

        long capacity_type_func = 0;
        // The base bundle is motion detect (bit 1) plus video (bit 0), which is mask 3; the light
        // bundle adds bit 2, giving 7.
        long chineseCapacity = 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_MOTION_DETECT | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_VIDEO;
        long lightCapacity = chineseCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_LIGHT;

        // Types not listed here, such as 4, 5 and 9 to 13, reach default and keep a zero mask, so
        // every subType is refused for them.
        switch (deviceItem.type()) {
            case 0:
                capacity_type_func |= chineseCapacity;
                break;
            case 1:
                capacity_type_func |= chineseCapacity;
                break;
            case 2:
                capacity_type_func |= chineseCapacity;
                break;
            case 3:
                capacity_type_func |= (chineseCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_DOOR_WINDOW);
                break;
            case 6:
                capacity_type_func |= lightCapacity;
                break;
            case 7:
                capacity_type_func |= (chineseCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_DOOR_WINDOW | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_TEMPERATURE | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_HUMIDITY | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_BLUETOOTH);
                break;
            case 8:
                // A type 8 item must be a DbellItem or the cast throws ClassCastException. With no
                // bound device, or a bound device of another type, the doorbell gets no function
                // bits.
                DbellItem mDbellItem = (DbellItem) deviceItem;
                if (mDbellItem.getBindDevice() != null && mDbellItem.getBindDevice().type() == 6) {
                    capacity_type_func |= lightCapacity;
                }
                break;
            case 14:
                capacity_type_func |= (lightCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_DOOR_WINDOW);
                break;
            case 15:
                // Types 15 and 16 leave out the video and motion bits. For type 16 the mask is
                // 1<<3 | 1<<6 = 72, so subType CAPACITY_FUNC_VIDEO (0) tests 1 & 72 = 0 and
                // returns false.
                capacity_type_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_LIGHT | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_DOOR_WINDOW | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_REPEATER);
                break;
            case 16:
                capacity_type_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_DOOR_WINDOW | 0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_REPEATER);
                break;
            default:
                break;
        }

        // Example: type 6 yields mask 7; subType CAPACITY_FUNC_LIGHT (2) tests 4 & 7 = 4, which is
        // non-zero, so the result is true.
        isOk = ((0x01 << subType) & capacity_type_func) != 0;

        return isOk;
    }

    // 按设备类型给出控制位
    private boolean isDeviceTypeCapacityCtrlOk(DeviceItem deviceItem, int subType) {
        boolean isOk = false;

        long capacity_type_ctrl = 0;

        // Share and storage management (bits 12 and 13, mask 12288) form the base for most types.
        // The doorbell bundle adds push schedule and voice message, the lamp bundle adds three
        // lighting controls, and the smart-access bundle holds bits 22 and 23.
        long shareStorageCapacity = 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SHARE_MANEGE | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_STORAGE_MANAGE;
        long dbellCapacity = shareStorageCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_DBELL_PUSH_SCHEDULE | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_DBELL_VOICE_MESSAGE;
        long lampCapacity = 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_LAMP_LIGHT_CONTROL | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_NIGHT_VISION_SCHEDULE | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_LIGHT_SCHEDULE;
        long smartAccessCapacity = 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SMART_ACCESS | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SMART_ACCESS_PRESET;

        switch (deviceItem.type()) {
            case 0:
                capacity_type_ctrl |= shareStorageCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_CAMERA_SCHEDULE;
                break;
            case 1:
                capacity_type_ctrl |= shareStorageCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_NVR_CHANNEL_MANAGE;
                break;
            case 2:
                capacity_type_ctrl |= shareStorageCapacity;
                break;
            case 3:
                // Type 3 gets only the plain smart-access bit, not the preset bit, so
                // CAPACITY_CTRL_SMART_ACCESS_PRESET is refused here even though types 7, 14 and 15
                // grant it.
                capacity_type_ctrl |= dbellCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SMART_ACCESS;
                break;
            case 6:
                capacity_type_ctrl |= shareStorageCapacity | lampCapacity;
                break;
            case 7:
                capacity_type_ctrl |= shareStorageCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_CAMERA_SCHEDULE | smartAccessCapacity;
                break;
            // The doorbell keeps its own bundle and also gains the lamp controls only when bound
            // to a type 6 device, in the same way as the function mapper.
            case 8:
                capacity_type_ctrl |= dbellCapacity;
                DbellItem mDbellItem = (DbellItem) deviceItem;
                if (mDbellItem.getBindDevice() != null && mDbellItem.getBindDevice().type() == 6) {
                    capacity_type_ctrl |= lampCapacity;
                }
                break;
            case 14:
                capacity_type_ctrl |= shareStorageCapacity | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_CAMERA_SCHEDULE | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_LAMP_LIGHT_CONTROL | smartAccessCapacity;
                break;
            case 15:
                // Types 15 and 16 carry no share or storage management bits, so those controls are
                // refused for them.
                capacity_type_ctrl |= 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_NIGHT_LIGHT_SET | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SIGNAL_STRENGTH | smartAccessCapacity;
                break;
            case 16:
                capacity_type_ctrl |= 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SIGNAL_STRENGTH | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_BUZZER_SET | 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SMART_ACCESS;
                break;
            default:
                break;
        }

        // Example: type 0 gives 12288 | 1<<14 = 28672; subType CAPACITY_CTRL_CAMERA_SCHEDULE (14)
        // tests 16384 & 28672, which is non-zero, so the result is true.
        isOk = ((0x01 << subType) & capacity_type_ctrl) != 0;

        return isOk;
    }
}
