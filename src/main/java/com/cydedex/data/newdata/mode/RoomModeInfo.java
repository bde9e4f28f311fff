/*
 * Builds a room record by copying a RoomItem's id, name, room type and type name, creation time,
 * background and default flag.
 */
package com.cydedex.data.newdata.mode;

import com.cydedex.data.RoomItem;

public class RoomModeInfo extends BaseModeInfo {

    /** 房间roomID */
    public int id;
    /** 创建时间 */
    public long create_time;
    /** 房间名称 */
    public String name;
    /** 房间背景 */
    public String background;
    /** 房间类别名称 */
    public String typeName;
    /** 房间类別 */
    public int type = BaseModeInfo.MODE_TYPE_ROOM;
    /** 是否为默认房间 */
    public boolean is_default;

    public RoomModeInfo(RoomItem info) {
        setRoomInfo(info);
    }

    /**
     * Can be called again on an existing record to refresh it in place; every listed field is
     * overwritten.
     */
    public void setRoomInfo(RoomItem info) {
        this.id = info.roomId;
        this.name = info.nickName;
        // Reads the fields of roomType directly, so a RoomItem whose roomType is null throws a
        // NullPointerException here.
        this.type = info.roomType.type;
        this.typeName = info.roomType.typeName;
        this.create_time = info.createTime;
        this.background = info.background;
        this.is_default = info.isDefault;
    }

}
