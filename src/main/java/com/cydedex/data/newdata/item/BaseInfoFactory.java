/*
 * Static builders that map a DeviceItem, or a RoomModeInfo, onto the matching BaseInfo subclass
 * for the home list. Device-based builders share one mapping: physical_id becomes id, device_name
 * becomes name, then type(), getImageUrl(), room_id and isOnline(). hasCloudService is true only
 * when cloudPeriod() equals exactly 1, so a value of 2 gives false. Some builders cast the
 * DeviceItem to a concrete item class. Passing a device of another class throws
 * ClassCastException.
 */
package com.cydedex.data.newdata.item;

import androidx.annotation.NonNull;

import com.cydedex.data.DLampItem;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.GardenLampItem;
import com.cydedex.data.PivotItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.data.newdata.mode.RoomModeInfo;

public class BaseInfoFactory {

    @NonNull
    public static CameraInfo createCameraInfo(DeviceItem value) {
        return new CameraInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), value.room_id, value.isOnline(), value.cloudPeriod() == 1);
    }

    public static AlertInfo createAlertInfo(DeviceItem value) {
        // The new-message flag always starts false here. The same holds for the emergency flag and
        // the window's open state below.
        return new AlertInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), false, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
    }

    public static EmergencyInfo createEmergencyInfo(DeviceItem value) {
        return new EmergencyInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), false, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
    }

    public static LightInfo createLightInfo(DeviceItem value) {
        LightInfo info = null;
        // device types: 6 = lamp, 8 = doorbell with bound lamp, 14 = garden lamp, 15 = repeater
        switch (value.type()) {
            // light_switch equal to 1 means on; any other value gives off. The same rule applies
            // in each case below.
            case 6:
                DLampItem dLampItem = (DLampItem) value;
                info = new LightInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), dLampItem.light_switch == 1, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
                break;
            // For a doorbell, id, image and switch state come from the bound lamp, while name,
            // type, room, online state and cloud flag come from the doorbell itself.
            case 8:
                DbellItem dbellItem = (DbellItem) value;
                DLampItem dLampItem2 = (DLampItem) dbellItem.getBindDevice();
                // With no bound device, info stays null and null is returned.
                if (dLampItem2 != null) {
                    info = new LightInfo(dLampItem2.physical_id, value.device_name, value.type(), dLampItem2.getImageUrl(), dLampItem2.light_switch == 1, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
                }
                break;
            case 14:
                GardenLampItem gardenLampItem = (GardenLampItem) value;
                info = new LightInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), gardenLampItem.light_switch == 1, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
                break;
            case 15:
                RepeaterItem repeaterItem = (RepeaterItem) value;
                info = new LightInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), repeaterItem.light_switch == 1, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
                break;
        }
        // Null for any type other than 6, 8, 14 or 15, so callers must check.
        return info;
    }

    public static WindowInfo createWindowInfo(DeviceItem value) {
        return new WindowInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), false, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
    }

    public static TemperatureInfo createTemperatureInfo(DeviceItem value) {
        // The value must be a PivotItem. The temperature comes from its temperature_value field.
        PivotItem pivotItem = (PivotItem) value;
        return new TemperatureInfo(pivotItem.physical_id, pivotItem.device_name, pivotItem.type(), pivotItem.getImageUrl(), pivotItem.temperature_value, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
    }

    public static HumidityInfo createHumidityInfo(DeviceItem value) {
        // Same PivotItem cast as the temperature builder. humidity_value becomes the item's
        // humidity.
        PivotItem pivotItem = (PivotItem) value;
        return new HumidityInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), pivotItem.humidity_value, value.room_id, value.isOnline(), value.cloudPeriod() == 1);
    }

    public static RepeaterInfo createRepeaterInfo(DeviceItem value) {
        return new RepeaterInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), value.room_id, value.isOnline(), value.cloudPeriod() == 1);
    }

    public static BluetoothInfo createBluetoothInfo(DeviceItem value) {
        return new BluetoothInfo(value.physical_id, value.device_name, value.type(), value.getImageUrl(), value.room_id, value.isOnline(), value.cloudPeriod() == 1);
    }

    public static RingAlertInfo createRingAlertInfo(DeviceItem item) {
        return new RingAlertInfo(item.physical_id, item.device_name, item.type(), item.getImageUrl(), item.room_id, item.isOnline(), item.cloudPeriod() == 1);
    }

    public static SettingInfo createDeviceSettingInfo(DeviceItem item) {
        return new SettingInfo(item.physical_id, item.device_name, item.type(), item.getImageUrl(), item.room_id, item.isOnline(), item.cloudPeriod() == 1);
    }

    public static SettingInfo createRoomSettingInfo(RoomModeInfo roomModeInfo) {
        // A room has no physical id, so its number is turned into the id string (room 3 becomes
        // "3"). picUrl is null, and online and cloud are both false.
        return new SettingInfo(roomModeInfo.id + "", roomModeInfo.name, roomModeInfo.type, null, roomModeInfo.id, false, false);
    }

    public static ShopInfo createShopInfo(RoomModeInfo roomModeInfo) {
        // Built the same way as the room setting item: the room number as a string id, null
        // picUrl, false flags.
        return new ShopInfo(roomModeInfo.id + "", roomModeInfo.name, roomModeInfo.type, null, roomModeInfo.id, false, false);
    }

    public static ShareInfo createDeviceShareInfo(DeviceItem item) {
        return new ShareInfo(item.physical_id, item.device_name, item.type(), item.getImageUrl(), item.room_id, item.isOnline(), item.cloudPeriod() == 1);
    }

    public static CloudInfo createDeviceCloudInfo(DeviceItem item) {
        return new CloudInfo(item.physical_id, item.device_name, item.type(), item.getImageUrl(), item.room_id, item.isOnline(), item.cloudPeriod() == 1);
    }
}
