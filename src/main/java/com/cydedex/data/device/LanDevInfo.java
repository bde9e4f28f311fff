/*
 * Describes a device found on the local network: id, model, a coarse category, channel count, IP,
 * port and MAC. JSON parsing fills the raw dev_type and dev_name, then derives devType from bits
 * 16-23 of dev_type and copies dev_name into devModel. isIpc, isNvr and isDvr read devType. The
 * record passes between components as a Parcelable whose write and read orders must match.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.UrlConfig;

import com.cydedex.data.base.ParcelableItem;
import com.nine.nson.Nson;

import org.json.JSONObject;

public class LanDevInfo extends ParcelableItem {
    private static final long serialVersionUID = 1L;

    /**
     * The raw JSON values are kept private; other code uses devType and devModel, which are
     * derived from them.
     */
    private int dev_type;
    private String dev_name;

    public String devModel;
    public String device_id;
    /**
     * -1 means no known category; 0, 1 and 2 are the values tested by isIpc, isNvr and isDvr.
     */
    public int devType = -1;
    public int channel_count;

    public String ip;
    public int port;
    public String device_mac;


    public LanDevInfo() {

    }

    public LanDevInfo(String deviceId, int devType) {
        this.device_id = deviceId;
        this.devType = devType;
    }

    public static LanDevInfo createFromJson(JSONObject json) {
        return ParcelableItem.createFromJson(LanDevInfo.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            // Must run after Nson.fromJson, because it reads the freshly mapped dev_type.
            devType = transLanDevType(dev_type);
            devModel = dev_name;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private int transLanDevType(int deviceType) {
        // Bits 16-23 form the kind. Example: 0x00050000 gives kind 5 and devType 1 (isNvr);
        // 0x00070000 gives 2 (isDvr); a kind of 8 or more hits default and stays -1.
        int devKind = (deviceType & 0x00FF0000) >> 16;
        int devTypeVla = -1;
        switch (devKind) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
                devTypeVla = 0;
                break;
            case 0x04:
            case 0x07:
                devTypeVla = 2;
                break;
            case 0x05:
            case 0x06:
                devTypeVla = 1;
                break;
            default:
                break;
        }
        return devTypeVla;
    }

    public boolean isIpc() {
        return devType == 0;
    }

    public boolean isDvr() {
        return devType == 2;
    }

    public boolean isNvr() {
        return devType == 1;
    }



    public JSONObject toJsonObj() {
        // JSON output is always an empty object.
        return new JSONObject();
    }

    public String iconUrl(){
        // devModel is null until it is set by JSON, a Parcel or a subclass.
        return UrlConfig.iconUrl(devModel);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public LanDevInfo createFromParcel(Parcel source) {
            return new LanDevInfo(source);
        }

        public LanDevInfo[] newArray(int size) {
            return new LanDevInfo[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eight values are written in a fixed order. LanDevInfo(Parcel) reads them back in that
        // order, and AddDevInfo appends its own fields after them.
        dest.writeString(device_id);
        dest.writeInt(devType);
        dest.writeString(devModel);
        dest.writeString(ip);
        dest.writeInt(channel_count);
        dest.writeInt(port);
        dest.writeInt(dev_type);
        dest.writeString(device_mac);
    }

    /**
     * Construct
     *
     * @param source
     */
    public LanDevInfo(Parcel source) {
        // dev_name is not in the parcel and stays null; devModel already carries its value.
        device_id = source.readString();
        devType = source.readInt();
        devModel = source.readString();
        ip = source.readString();
        channel_count = source.readInt();
        port = source.readInt();
        dev_type = source.readInt();
        device_mac = source.readString();
    }
}   // EOC
