/*
 * Decides whether a shared device's permission list allows a given function or control capability.
 * The public check picks a category helper. Each helper maps only a few subTypes to a permission
 * key passed to DeviceItem.hasPermission and returns true for every other subType, so sharing does
 * not restrict unlisted capabilities.
 */
package com.cydedex.support.devicecapacity;

import com.cydedex.data.DeviceItem;

/**
 * 功能描述：设备分享权限管理类
 */

public class SharePermisionMgr {

    private static SharePermisionMgr mInstance = null;

    private SharePermisionMgr() {

    }

    public static SharePermisionMgr getInstance() {
        if (mInstance == null) {
            mInstance = new SharePermisionMgr();
        }
        return mInstance;
    }

    public boolean isSharePermissionOk(DeviceItem deviceItem, int type, int subType) {
        boolean isOk = false;

        // A null item, or a type other than FUNC or CTRL, returns false.
        if (deviceItem != null) {
            switch (type) {
                case LocalDeviceCapacityMgr.DEVICE_CAPACITY_TYPE_FUNC:
                    isOk = getSharePermissionbyFunc(deviceItem, subType);
                    break;
                case LocalDeviceCapacityMgr.DEVICE_CAPACITY_TYPE_CTRL:
                    isOk = getSharePermissionbyCtrl(deviceItem, subType);
                    break;
            }
        }

        return isOk;
    }

    private boolean getSharePermissionbyFunc(DeviceItem deviceItem, int funcType) {
        // Starts true so that subTypes without a case, such as CAPACITY_FUNC_MOTION_DETECT (1),
        // pass; only video, light, temperature, humidity and bluetooth consult a permission key.
        boolean isOk = true;

        switch (funcType) {
            case LocalDeviceCapacityMgr.CAPACITY_FUNC_VIDEO:
                isOk = deviceItem.hasPermission("rb");
                break;
            case LocalDeviceCapacityMgr.CAPACITY_FUNC_LIGHT:
                isOk = deviceItem.hasPermission("lighting");
                break;
            case LocalDeviceCapacityMgr.CAPACITY_FUNC_TEMPERATURE:
                isOk = deviceItem.hasPermission("temperature");
                break;
            case LocalDeviceCapacityMgr.CAPACITY_FUNC_HUMIDITY:
                isOk = deviceItem.hasPermission("humidity");
                break;
            case LocalDeviceCapacityMgr.CAPACITY_FUNC_BLUETOOTH:
                isOk = deviceItem.hasPermission("bluetooth");
                break;
        }

        return isOk;
    }

    private boolean getSharePermissionbyCtrl(DeviceItem deviceItem, int ctrlType) {
        // Follows the same default-true rule. Only flip screen, alarm notify schedule and doorbell
        // push schedule consult a key; CAPACITY_CTRL_FLIP_SCREEN (8), for example, returns
        // whatever hasPermission reports for its key.
        boolean isOk = true;

        switch (ctrlType) {
            case LocalDeviceCapacityMgr.CAPACITY_CTRL_FLIP_SCREEN:
                isOk = deviceItem.hasPermission("rotation");
                break;
            case LocalDeviceCapacityMgr.CAPACITY_CTRL_ALARM_NOFITY_SCHEDULE:
                isOk = deviceItem.hasPermission("al");
                break;
            case LocalDeviceCapacityMgr.CAPACITY_CTRL_DBELL_PUSH_SCHEDULE:
                isOk = deviceItem.hasPermission("answering");
                break;
        }

        return isOk;
    }
}
