/*
 * Decides whether the user's relation to a device allows any capability at all: a non-null item
 * passes only when its is_owner field is 0 or 1, and any other value or a null item gives false.
 */
package com.cydedex.support.devicecapacity;

import com.cydedex.data.DeviceItem;

/**
 * 功能描述：设备分享条件管理类
 */

public class DeviceShareRelationMgr {

    private static DeviceShareRelationMgr mInstance = null;

    private DeviceShareRelationMgr() {

    }

    public static DeviceShareRelationMgr getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceShareRelationMgr();
        }
        return mInstance;
    }

    public boolean isShareRelationOk(DeviceItem deviceItem) {
        boolean isOk = false;

        if (deviceItem != null) {
            switch (deviceItem.is_owner) {
                case 0:
                case 1:
                    isOk = true;
                    break;
            }
        }

        return isOk;
    }
}
