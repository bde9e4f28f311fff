/*
 * Holds the fields shared by every home-list item and writes and reads them through Android's
 * Parcel. Subclasses extend the parcel by calling super first and then appending their own fields.
 * Each subclass's Parcel constructor must read back in exactly the order that writeToParcel wrote.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseInfo implements Parcelable {

    /**
     * Item kinds numbered 0x00 through 0x10, seventeen in all. The subclasses in this package
     * assign them to itemType.
     */
    public static final int TYPE_LIVE = 0x00;
    public static final int TYPE_MOTION = 0x01;
    public static final int TYPE_RING_ALERT = 0x02;
    public static final int TYPE_WINDOW = 0x03;
    public static final int TYPE_TEMPERATURE = 0x04;
    public static final int TYPE_HUMIDITY = 0x05;
    public static final int TYPE_REPEATER = 0x06;
    public static final int TYPE_LIGHT = 0x07;
    public static final int TYPE_BLUETOOTH = 0x08;
    public static final int TYPE_CLOUD = 0x09;
    public static final int TYPE_SHARE = 0x0a;
    public static final int TYPE_SMOKE = 0x0b;
    public static final int TYPE_COMBUSTIBLE_GAS = 0x0c;
    public static final int TYPE_EMERGENCY_BUTTON = 0x0d;
    public static final int TYPE_BUZZER_SETTING = 0x0e;
    public static final int TYPE_SETTING = 0x0f;
    public static final int TYPE_SHOP = 0x10;

    public String id;
    public int type;
    public String name;
    public String picUrl;
    /**
     * The constructor never assigns this, so it stays 0 (equal to TYPE_LIVE) unless set afterwards
     * or restored from a parcel.
     */
    public int itemType;
    /**
     * The constructor does not take this, so it stays null until assigned elsewhere or read from a
     * parcel.
     */
    public String roomName;  //房间名字
    public int roomId; //所在房间号
    public boolean isOnline;//是否在线
    public boolean hasCloudService;


    /**
     * Argument order (id, name, type) differs from the parcel order (id, type, name), so match by
     * name when editing either.
     */
    public BaseInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.picUrl = picUrl;
        this.roomId = roomId;
        this.isOnline = isOnline;
        this.hasCloudService = hasCloudService;
    }

    /**
     * Reads the fields in writeToParcel's order: id, type, name, picUrl, itemType, roomId,
     * roomName, then two boolean bytes. Any reordering here or there misreads every later field.
     */
    protected BaseInfo(Parcel in) {
        id = in.readString();
        type = in.readInt();
        name = in.readString();
        picUrl = in.readString();
        itemType = in.readInt();
        roomId = in.readInt();
        roomName = in.readString();
        // Booleans travel as one byte each. Any nonzero byte reads as true.
        isOnline = in.readByte() != 0;
        hasCloudService = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(picUrl);
        dest.writeInt(itemType);
        dest.writeInt(roomId);
        dest.writeString(roomName);
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeByte((byte) (hasCloudService ? 1 : 0));
    }

    public static final Parcelable.Creator<BaseInfo> CREATOR = new Parcelable.Creator<BaseInfo>() {
        @Override
        public BaseInfo createFromParcel(Parcel in) {
            return new BaseInfo(in);
        }

        @Override
        public BaseInfo[] newArray(int size) {
            return new BaseInfo[size];
        }
    };
}
