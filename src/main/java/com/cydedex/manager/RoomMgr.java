/*
 * Manages rooms for the signed-in user by pairing a local RoomTable with server requests from
 * RoomRequest. Reads go to the table asynchronously and hand their results to caller listeners.
 * Create, update and delete go to the server first. Only a successful reply is written back to the
 * table, moves the listed devices into the room in DeviceTable and posts an EventMsg. refreshRooms
 * merges the server list into the table and then reports the table's contents, and getRoomById
 * falls back on it when a room is not stored locally. One instance is kept per user id, and each
 * public method checks getTable before doing any work.
 */
package com.cydedex.manager;

import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RoomInfo;
import com.cydedex.data.RoomItem;
import com.cydedex.data.RoomType;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.mode.ControlModeInfo;
import com.cydedex.data.newdata.mode.ModeInfoFractory;
import com.cydedex.database.DeviceTable;
import com.cydedex.database.RoomTable;
import com.cydedex.database.UserDatabase;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.net.NetUtil;
import com.cydedex.request.RoomRequest;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.homedevice.NewHomeDeviceFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomMgr {
    /**
     * Cached table handle; getTable replaces it when it is null or reports closed, so other code
     * reaches it through getTable rather than reading this field.
     */
    private RoomTable mRoomTable = null;

    /**
     * Returns false without calling the listener when no table is available; otherwise returns
     * true, and the listener later receives the table's room list. A null listener is allowed.
     */
    public boolean getRooms(final OnGetRoomsListener l) {
        if (getTable() == null) return false;

        getTable().startQueryList(new RoomTable.OnQueryListListener() {
            @Override
            public void onResult(List<RoomItem> lst) {
                if (null != l) {
                    l.onResult(lst);
                }
            }
        });
        return true;
    }

    /**
     * Same contract as getRooms, but the result maps integer keys to RoomInfo entries, each
     * holding a room and its device list.
     */
    public boolean getRoomsAndDevices(final OnGetRoomsAndDevicesListener l) {
        if (getTable() == null) return false;

        getTable().startQueryRoomsAndDevice(new RoomTable.OnQueryRoomsAndDevicesListener() {
            @Override
            public void onResult(Map<Integer, RoomInfo> roomMap) {
                l.onResult(roomMap);
            }
        });
        return true;
    }

    /**
     * Builds one ControlModeInfo from every room's devices and reports it through
     * onControlDataChange, together with the physical id of the first device in a sharing state
     * (null when there is none). Nothing is reported when no table is available or the query
     * yields a null map.
     */
    public void getDevicesAndRoomsToControlModeWithGroup(final NewHomeDeviceFragment.OnDataChangeListener l) {
        if (getTable() == null) return;
        getTable().startQueryRoomsAndDevice(new RoomTable.OnQueryRoomsAndDevicesListener() {
            @Override
            public void onResult(Map<Integer, RoomInfo> roomMap) {
                if (roomMap != null) {
                    Set<Integer> keyset = roomMap.keySet();
                    DeviceItem deviceItem;
                    ControlModeInfo controlInfo = new ControlModeInfo();
                    // A TreeMap keeps the collected entries ordered by their integer key.
                    controlInfo.infoMap = new TreeMap<Integer, List<BaseInfo>>();
                    String shareDeviceId = null;
                    for (Integer key : keyset) {
                        RoomInfo roomInfo = roomMap.get(key);
                        List<DeviceItem> deviceData = roomInfo.deviceItemList;
                        if (deviceData != null) {
                            for (int i = 0; i < deviceData.size(); i++) {
                                deviceItem = deviceData.get(i);
                                // DVR devices are skipped unless the build shows them
                                if (deviceItem != null && (CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_dvr_device) || deviceItem.type() != 2)) {
                                    // Groups are expanded: their member devices are looked up by
                                    // devIds, and the members' functions are merged into one map
                                    // keyed by integer before it is folded into controlInfo. Group
                                    // members are then skipped in the non-group branch below.
                                    if (deviceItem.isGroup()) {
                                        DeviceGroup group = (DeviceGroup) deviceItem;
                                        if (group.devIds != null) {
                                            List<DeviceItem> devices = DeviceMgr.getInstanceDevices(group.devIds);
                                            Map<Integer, BaseInfo> infoMap = new HashMap<Integer, BaseInfo>();
                                            if (devices != null && devices.size() > 0) {
                                                for (DeviceItem value : devices) {
                                                    ModeInfoFractory.collectGroupFunction(infoMap, value, group, roomInfo.roomItem.getName());
                                                }
                                            }
                                            ModeInfoFractory.changeControlInfoFromDeviceItemWithGroup(controlInfo, infoMap);
                                        }
                                    } else {
                                        // A non-group device is considered only if it has no
                                        // hub_id or isExtendValid(9) holds, and only if it is not
                                        // a group member. Owned devices go in directly, and
                                        // devices that are neither owned nor sharing go in unless
                                        // they are cancelled.
                                        if (Utils.isEmpty(deviceItem.hub_id) || deviceItem.isExtendValid(9)) {
                                            if (!deviceItem.isGroupMember()) {
                                                if (deviceItem.isOwned()) {
                                                    ModeInfoFractory.changeControlInfoFromDeviceItem(controlInfo, deviceItem, roomInfo.roomItem.getName());
                                                } else if (deviceItem.isSharing()) {
                                                    // devices still being shared are only reported, not added
                                                    if (TextUtils.isEmpty(shareDeviceId)) {
                                                        // Only the first sharing device's id is kept; later
                                                        // ones leave it unchanged.
                                                        shareDeviceId = deviceItem.physical_id;
                                                    }
                                                } else if (!deviceItem.isCanceled()) {
                                                    ModeInfoFractory.changeControlInfoFromDeviceItem(controlInfo, deviceItem, roomInfo.roomItem.getName());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Called once per query, after every room has been walked, even if nothing was
                    // added.
                    l.onControlDataChange(controlInfo, shareDeviceId);
                }
            }
        });
    }


    /**
     * Holds a room id and an integer result fixed at construction; Item starts null and is set
     * separately.
     */
    public static final class RoomInfoResult {
        public final int roomId;
        public final int result;

        public RoomItem Item = null;

        public RoomInfoResult(int id, int r) {
            roomId = id;
            result = r;
        }
    }

    public interface OnGetRoomsAndDevicesListener {
        void onResult(Map<Integer, RoomInfo> rooms);
    }

    public interface OnGetRoomsListener {
        void onResult(List<RoomItem> rooms);
    }

    public interface OnGetRoomListner {
        void onResult(RoomItem room);
    }

    /**
     * Looks in the local table first. On a miss it refreshes from the server with this roomId and,
     * on success, passes on the first room of the list the refresh reports, which is the table
     * contents after the merge. The listener is not called when the refresh fails or yields no
     * rooms, nor when no table is available.
     */
    public void getRoomById(final int roomId, final OnGetRoomListner l) {
        if (getTable() == null) return;

        getTable().getRoomItemFromTable(roomId, new RoomTable.OnQueryRoomListener() {
            @Override
            public void onResult(RoomItem info) {
                if (null != info) {
                    l.onResult(info);
                } else {
                    refreshRooms(roomId, new OnRefreshRoomsListener() {
                        @Override
                        public void onResult(int result, boolean reload, List<RoomItem> rooms) {
                            if (!NetUtil.IsSuccess(result)) return;

                            if (null != rooms && rooms.size() > 0) {
                                l.onResult(rooms.get(0));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Prefers the room type list stored in the profile under key_room_type_list, a JSON array of
     * objects with type and type_name. When that string is empty, it asks UserManager for preset
     * info with argument 1 and passes roomTypeList on success only.
     */
    public void getRoomTypeList(final OnGetRoomTypeListListener l) {
        String jsonStr = UserProfile.readString("key_room_type_list", "");
        if(!TextUtils.isEmpty(jsonStr)){
            List<RoomType> roomList = null;
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    // The list is created lazily, so a stored empty array reaches the listener as
                    // null.
                    if (roomList == null) {
                        roomList = new ArrayList<RoomType>();
                    }
                    roomList.add(new RoomType(jsonObj.getInt("type"), jsonObj.getString("type_name")));
                }
                l.onResult(roomList);
            } catch (JSONException e) {
                // On a parse error the listener is not called.
                e.printStackTrace();
            }
        }else {
            UserManager.getPresetInfo(1, new UserManager.OnGetPresetInfoListener() {
                @Override
                public void onResult(int result, UserManager.PresetInfoResult Item) {
                    if (NetUtil.IsSuccess(result)) {
                        l.onResult(Item.roomTypeList);
                    }
                }
            });
        }
    }

    /**
     * An empty backgroundPath selects the request without an image. Either way, the observer
     * receives groupIdList so it can move grouped devices into the new room once the server
     * answers. The return value is the request's own, or false when there is no table.
     */
    public boolean createRoom(RoomItem info, final OnCreateRoomListener l) {
        if (getTable() == null) return false;
        return TextUtils.isEmpty(info.backgroundPath) ? RoomRequest.roomCreateWithoutPic(info, new OnCreateRoomObserver(info.groupIdList, l)) : RoomRequest.roomCreateWithPic(info, new OnCreateRoomObserver(info.groupIdList, l));
    }

    private class OnCreateRoomObserver implements RoomRequest.OnRoomCommonListener {
        private OnCreateRoomListener listener;
        private List<String> groupIdList;

        public OnCreateRoomObserver(List<String> groupIdList, OnCreateRoomListener listener) {
            this.groupIdList = groupIdList;
            this.listener = listener;
        }

        /**
         * On success, the reply's data object becomes the RoomItem, which is inserted into the
         * table before the listed devices and groups are pointed at its roomId; an event with code
         * 3 then carries it. The finally block reports to the listener in every case: room is null
         * on failure or when parsing throws, and non-null if a later step throws.
         */
        @Override
        public void onResult(int result, JSONObject jsonObj) {
            RoomItem room = null;

            try {
                if (NetUtil.IsSuccess(result)) {
                    JSONObject jsonRoom = jsonObj.getJSONObject("data");

                    room = RoomItem.createFromJson(jsonRoom);

                    getTable().startInsert(room, null);

                    if (null != room.deviceIdList && room.deviceIdList.size() > 0) {
                        DeviceTable deviceTable = DeviceTable.getCurrInstance();
                        for (String ph_id : room.deviceIdList) {
                            deviceTable.updateDeviceRoomId(ph_id, room.roomId, null);
                        }
                    }
                    // Group ids come from the caller's item rather than from the reply, and are
                    // stored through the same updateDeviceRoomId call as devices.
                    if (groupIdList != null && groupIdList.size() > 0) {
                        DeviceTable deviceTable = DeviceTable.getCurrInstance();
                        for (String ph_id : groupIdList) {
                            deviceTable.updateDeviceRoomId(ph_id, room.roomId, null);
                        }
                    }

                    EventMsgUtils.postEventMsg(new EventMsg(3, room));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (null != listener) {
                    listener.onResult(result, room);
                }
            }
        }
    }

    /**
     * Asks the server for the room list, passing roomId to the request as given. On success the
     * listener gets the merged table contents; otherwise it gets the failure code.
     */
    public boolean refreshRooms(final int roomId, final OnRefreshRoomsListener l) {
        if (getTable() == null) return false;

        return RoomRequest.getRoomList(roomId, new OnRefreshRoomsObserver(l));
    }

    private class OnRefreshRoomsObserver implements RoomRequest.OnGetListListener {
        private OnRefreshRoomsListener mListener;
        /**
         * Accumulates rooms across onResult calls on this observer; on failure it is passed as it
         * stands, so it is null unless an earlier reply succeeded.
         */
        List<RoomItem> mValidRoom = null;

        public OnRefreshRoomsObserver(OnRefreshRoomsListener l) {
            mListener = l;
        }

        @Override
        public void onResult(int result, List<RoomItem> remote, int addition) {
            if (!NetUtil.IsSuccess(result)) {
                if (null != mListener) mListener.onResult(result, false, mValidRoom);
                return;
            }

            // A null or empty reply adds nothing, so mValidRoom may stay null and null is then
            // merged.
            if (!Utils.isEmpty(remote)) {
                for (RoomItem info : remote) {
                    if (null == mValidRoom) mValidRoom = new ArrayList<RoomItem>();
                    mValidRoom.add(info);
                }
            }

            updateRoomTable(mValidRoom);
        }

        /**
         * Merges the server list into the table, then re-reads the table so the listener sees the
         * stored rows. The reported result is 0, and reload carries whether the merge changed
         * anything. With no table, the listener gets -1 and a null list.
         */
        private void updateRoomTable(List<RoomItem> remote) {
            RoomTable table = getTable();

            if (null == table) {
                if (null != mListener) {
                    mListener.onResult(-1, false, null);
                }
            } else {
                table.startMergeList(remote, new RoomTable.OnMergeListListener() {
                    @Override
                    public void onResult(final boolean modified) {
                        // Going through getTable again reopens the database and replaces the
                        // handle if it was closed while the merge ran.
                        RoomTable table = getTable();
                        table.startQueryList(new RoomTable.OnQueryListListener() {
                            @Override
                            public void onResult(List<RoomItem> lst) {
                                if (null != mListener) {
                                    mListener.onResult(0, modified, lst);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Only after the server confirms is the local row deleted and an event with code 4 carrying
     * the id posted. The listener gets a plain success flag either way.
     */
    public boolean deleteRoom(final int roomId, final OnDeleteRoomListener l) {
        if (getTable() == null) return false;

        return RoomRequest.deleteRoom(roomId, new RoomRequest.OnRoomCommonListener() {
            @Override
            public void onResult(int result, JSONObject jsonObj) {
                if (NetUtil.IsSuccess(result)) {
                    getTable().startDelete(roomId, null);

                    EventMsgUtils.postEventMsg(new EventMsg(4, roomId));
                }

                if (null != l) {
                    l.onResult(NetUtil.IsSuccess(result));
                }
            }
        });
    }

    /**
     * Mirrors createRoom: the request without an image is chosen when backgroundPath is empty, and
     * OnUpdateRoomObserver handles the reply.
     */
    public boolean updateRoomInfo(RoomItem item, final OnUpdateRoomListener l) {
        if (getTable() == null) return false;

        return TextUtils.isEmpty(item.backgroundPath) ? RoomRequest.updateWithoutPic(item, new OnUpdateRoomObserver(item.groupIdList, l)) : RoomRequest.updateWithPic(item, new OnUpdateRoomObserver(item.groupIdList, l));
    }

    public interface OnUpdateRoomListener {
        void onResult(int result, RoomItem newItem);
    }

    private class OnUpdateRoomObserver implements RoomRequest.OnRoomCommonListener {
        private OnUpdateRoomListener listener;
        private List<String> groupIdList;

        public OnUpdateRoomObserver(List<String> groupIdList, OnUpdateRoomListener listener) {
            this.groupIdList = groupIdList;
            this.listener = listener;
        }

        /**
         * Same flow as OnCreateRoomObserver, except that the existing row is updated instead of
         * inserted and the event code is 2. The listener is likewise always called, with room null
         * on failure.
         */
        @Override
        public void onResult(int result, JSONObject jsonObj) {
            RoomItem room = null;

            try {
                if (NetUtil.IsSuccess(result)) {
                    JSONObject jsonRoom = jsonObj.getJSONObject("data");

                    room = RoomItem.createFromJson(jsonRoom);

                    getTable().updateRoomInfo(room, 65535, null);

                    if (null != room.deviceIdList && room.deviceIdList.size() > 0) {
                        DeviceTable deviceTable = DeviceTable.getCurrInstance();
                        for (String ph_id : room.deviceIdList) {
                            deviceTable.updateDeviceRoomId(ph_id, room.roomId, null);
                        }
                    }

                    if (groupIdList != null && groupIdList.size() > 0) {
                        DeviceTable deviceTable = DeviceTable.getCurrInstance();
                        for (String ph_id : groupIdList) {
                            deviceTable.updateDeviceRoomId(ph_id, room.roomId, null);
                        }
                    }

                    EventMsgUtils.postEventMsg(new EventMsg(2, room));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (null != listener) {
                    listener.onResult(result, room);
                }
            }
        }
    }

    public static interface OnGetRoomTypeListListener {
        public void onResult(List<RoomType> roomList);
    }

    public static interface OnCreateRoomListener {
        public void onResult(int result, RoomItem room);
    }

    public static interface OnRefreshRoomsListener {
        public void onResult(int result, boolean reload, List<RoomItem> rooms);
    }

    public static interface OnDeleteRoomListener {
        public void onResult(boolean ok);
    }

    /**
     * Pairs a user id with that user's manager; it is replaced whenever the signed-in user
     * changes.
     */
    protected static Pair<String, RoomMgr> gCurrInstance = null;

    private RoomMgr() {
    }

    /**
     * Opens the current user's database on every call before taking the shared RoomTable instance,
     * so the handle follows the active user and is replaced once closed.
     */
    public RoomTable getTable() {
        UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());

        if (null == mRoomTable || mRoomTable.isClosed()) {
            mRoomTable = RoomTable.getCurrInstance();
        }

        return mRoomTable;
    }

    /**
     * Returns null when no user is signed in; a different user id discards the previous manager
     * along with its cached table.
     */
    static public RoomMgr getCurrInstance() {
        String currUser = UserManager.userId();
        if (TextUtils.isEmpty(currUser)) return null;

        if (null == gCurrInstance || !currUser.equals(gCurrInstance.first)) {
            gCurrInstance = new Pair<String, RoomMgr>(currUser, new RoomMgr());
        }

        return gCurrInstance.second;
    }

}
