/*
 * Decides whether a device's own extension flags grant a given function or control capability. The
 * entry point picks one of two private mappers by category. Each mapper rebuilds a bitmask from
 * nothing on every call: it tests extension indices on the DeviceItem, sets the matching
 * LocalDeviceCapacityMgr bit position, and then tests the requested position against that mask.
 * Nothing is cached, so the answer follows the item's current extension state.
 */
package com.cydedex.support.devicecapacity;

import com.cydedex.data.DeviceItem;

/**
 * 功能描述：设备功能管理类
 */

public class DeviceCapacityMgr {

    /**
     * Filled on the first getInstance call; the instance has no fields, so all callers share one
     * stateless object.
     */
    private static DeviceCapacityMgr mInstance = null;

    private DeviceCapacityMgr() {

    }

    public static DeviceCapacityMgr getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceCapacityMgr();
        }
        return mInstance;
    }

    /**
     * 设备功能是否满足
     */
    public boolean isDeviceCapacityOk(DeviceItem deviceItem, int type, int subType) {
        boolean isOk = false;

        // Any type other than the FUNC or CTRL constants matches no case and leaves the result
        // false. The item is dereferenced without a null check, so callers must pass a non-null
        // item; LocalDeviceCapacityMgr screens out null earlier through the share-relation check.
        switch (type) {
            case LocalDeviceCapacityMgr.DEVICE_CAPACITY_TYPE_FUNC:
                isOk = isDeviceCapacityFuncOk(deviceItem, subType);
                break;
            case LocalDeviceCapacityMgr.DEVICE_CAPACITY_TYPE_CTRL:
                isOk = isDeviceCapacityCtrlOk(deviceItem, subType);
                break;
        }

        return isOk;
    }

    // 设备扩展能力位映射到功能位
    private boolean isDeviceCapacityFuncOk(DeviceItem deviceItem, int funcType) {
        boolean isOk = true;

        // Held as a long, but each bit comes from an int shift of 0x01; the function positions set
        // here run from 8 to 18.
        long device_capacity_func = 0;
        if (deviceItem.isExtendValid(2)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_SOUND_DETECT);
        }
        if (deviceItem.isExtendValid(3)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_SPOE);
        }
        if (deviceItem.isExtendValid(4)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_ALARM_CLOUD_RECORDING);
        }
        // Cloud recording is the one function bit taken from support_cvr rather than an extension
        // index, and only the exact value 1 sets it.
        if (deviceItem.support_cvr == 1) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_CLOUD_RECORDING);
        }
        if (deviceItem.isExtendValid(10)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_ZOOM);
        }
        if (deviceItem.isExtendValid(11)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_TALK);
        }
        if (deviceItem.isExtendValid(21)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_SDCARD_REMOTE_PLAYBACK);
        }
        if (deviceItem.isExtendValid(22)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_360_DETECT);
        }
        if (deviceItem.isExtendValid(23)) {
            // Extension index 23 also sets the smart-access control bit in isDeviceCapacityCtrlOk,
            // so one device flag feeds both categories.
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_PASSIVE_DEVICE);
        }
        if (deviceItem.isExtendValid(24)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_H265);
        }
        if (deviceItem.isExtendValid(27)) {
            device_capacity_func |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_FUNC_DUPLEX_TALK);
        }


        // Example: funcType CAPACITY_FUNC_ZOOM is 12, so the probe is 1 << 12 = 4096. If extension
        // 10 is valid the mask holds 4096 and the method returns true; otherwise the AND is 0 and
        // it returns false. A funcType whose bit is never set above always gives false.
        isOk = ((0x01 << funcType) & device_capacity_func) == 0 ? false : isOk;

        return isOk;
    }

    // 设备扩展能力位映射到控制位
    private boolean isDeviceCapacityCtrlOk(DeviceItem deviceItem, int ctrlType) {
        boolean isOk = true;

        long device_capacity_ctrl = 0;
        if (deviceItem.isExtendValid(0)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_DEVICE_ON_NOTIFY_SCHEDULE);
        }
        if (deviceItem.isExtendValid(1)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SYNC_INTERFACE);
        }
        if (deviceItem.isExtendValid(6)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_TIMEZONE_SET);
        }
        if (deviceItem.isExtendValid(9)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_PT_CONTROL);
        }
        if (deviceItem.isExtendValid(16)) {
            device_capacity_ctrl |= 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_DEVICE_MUTE;
        }
        if (deviceItem.isExtendValid(17)) {
            device_capacity_ctrl |= 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SDCARD_MANAME;
        }
        if (deviceItem.isExtendValid(18)) {
            device_capacity_ctrl |= 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SENSITIVITY_ALARM_EMAIL_PUSHING_FREQUENCE;
        }
        if (deviceItem.isExtendValid(19)) {
            device_capacity_ctrl |= 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_INFRAERD;
        }
        if (deviceItem.isExtendValid(20)) {
            device_capacity_ctrl |= 0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_FLIP_SCREEN;
        }
        if (deviceItem.isExtendValid(23)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SMART_ACCESS);
        }
        // Extension index 25 is tested twice and sets two control bits: smart-access preset (23)
        // and preset set (9).
        if (deviceItem.isExtendValid(25)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_SMART_ACCESS_PRESET);
        }
        if (deviceItem.isExtendValid(25)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_PRESET_SET);
        }
        if (deviceItem.isExtendValid(28)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_NIGHT_LIGHT);
        }

        // The alarm notify schedule bit is derived rather than read: it needs both extension 0 and
        // extension 1 to be valid. For example, extension 0 alone sets only bit 0 and leaves bit
        // 11 clear.
        if (deviceItem.isExtendValid(0) && deviceItem.isExtendValid(1)) {
            device_capacity_ctrl |= (0x01 << LocalDeviceCapacityMgr.CAPACITY_CTRL_ALARM_NOFITY_SCHEDULE);
        }

        // Uses the same probe as the function check; for ctrlType CAPACITY_CTRL_SMART_ACCESS (22)
        // it returns true only when extension 23 was valid.
        isOk = ((0x01 << ctrlType) & device_capacity_ctrl) == 0 ? false : isOk;

        return isOk;
    }
}
