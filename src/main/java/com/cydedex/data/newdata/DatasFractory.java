/*
 * Turns the device and room data held by RoomMgr and DeviceMgr into list data for one of three
 * groupings, then hands it to a NewHomeDeviceFragment.OnDataChangeListener. Both managers are
 * looked up through getCurrInstance on every call. If a needed manager is null, no data is
 * delivered. The one exception is the device grouping, which always calls the listener.
 */
package com.cydedex.data.newdata;

import android.text.TextUtils;

import com.cydedex.data.RoomItem;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.cydedex.data.newdata.mode.RoomModeInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.RoomMgr;
import com.cydedex.ui.homedevice.NewHomeDeviceFragment;

import java.util.ArrayList;
import java.util.List;

public class DatasFractory {

    // groupType: 0 = by room, 1 = by device, 2 = control
    public void createDatas(int groupType, NewHomeDeviceFragment.OnDataChangeListener listener) {
        // Any groupType other than 0, 1 or 2 matches no case, so the listener is not called at
        // all.
        switch (groupType) {
            case 0:
                getRoomDataWithGroup(listener);
                break;
            case 1:
                getDeviceDataWithGroup(listener);
                break;
            case 2:
                getControlDataWithGroup(listener);
                break;
        }
    }

    private void getRoomDataWithGroup(NewHomeDeviceFragment.OnDataChangeListener listener) {
        RoomMgr roomMgr = RoomMgr.getCurrInstance();
        if (roomMgr != null) {
            roomMgr.getRooms(new RoomMgr.OnGetRoomsListener() {
                @Override
                public void onResult(List<RoomItem> roomItemList) {
                    // This listener is called only from inside the RoomMgr rooms callback. A null
                    // or empty room list is reported as a null list with a null url.
                    if (roomItemList != null && roomItemList.size() != 0) {
                        // Keeps the first non-empty url. For rooms that return null, "a", "b" it
                        // ends as "a". If no room returns a non-empty url, it holds the last url
                        // seen.
                        String fristPicUrl = null;
                        List<RoomModeInfo> list = new ArrayList<>();
                        for (RoomItem roomItem : roomItemList) {
                            RoomModeInfo info = new RoomModeInfo(roomItem);
                            DeviceMgr deviceMgr = DeviceMgr.getCurrInstance();
                            // A room is added only when DeviceMgr exists, so a missing manager
                            // yields an empty list, not null.
                            if (deviceMgr != null) {
                                String url = deviceMgr.getDevicesByRoomModeInfoWithGroup(info);
                                if (TextUtils.isEmpty(fristPicUrl)) {
                                    fristPicUrl = url;
                                }
                                list.add(info);
                            }
                        }
                        listener.onRoomDataChange(list, fristPicUrl);
                        return;
                    }
                    listener.onRoomDataChange(null, null);
                }
            });
        }
    }

    private void getDeviceDataWithGroup(NewHomeDeviceFragment.OnDataChangeListener listener) {
        List<DeviceModeInfo> deviceModeInfos = new ArrayList<DeviceModeInfo>();
        String url = null;
        DeviceMgr deviceMgr = DeviceMgr.getCurrInstance();
        if (deviceMgr != null) {
            // The empty list is passed to DeviceMgr, and the same list object goes to the
            // listener. Without a manager, the listener gets an empty list and a null url.
            url = deviceMgr.getDevicesByDeviceModeWithGroup(deviceModeInfos);
        }
        listener.onDeviceDataChange(deviceModeInfos, url);
    }

    private void getControlDataWithGroup(NewHomeDeviceFragment.OnDataChangeListener listener) {
        RoomMgr roomMgr = RoomMgr.getCurrInstance();
        if (roomMgr != null) {
            // RoomMgr takes the listener itself and delivers the control-mode data directly.
            roomMgr.getDevicesAndRoomsToControlModeWithGroup(listener);
        }
    }
}
