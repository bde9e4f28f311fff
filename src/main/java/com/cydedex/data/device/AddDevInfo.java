/*
 * Extends the LAN discovery record with what the add-device flow shows: name, picture URL,
 * firmware version, bind status and a new-platform flag. Instances come from JSON, from a
 * DeviceItem, from constructors or from a Parcel. Parsing and the hub factory both derive
 * devPicUrl from devModel. Parcel writing and reading must list the same fields in the same order,
 * after the parent's fields.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.http.UrlConfig;

import com.cydedex.data.base.ParcelableItem;

import org.json.JSONObject;

public class AddDevInfo extends LanDevInfo {
    private static final long serialVersionUID = 1L;
    public static final int STATUS_UNBIND = 0;
    public static final int STATUS_SELF_BIND = 1;
    public static final int STATUS_OTHER_BIND = 2;

    public String devName;

    public String devPicUrl;
    public String physicalId = "";


    public int trialDuration;
    public String version = null;
    public int bindStatus = STATUS_UNBIND;
    /**
     * 标记设备是否是新平台 0:不是 1:是
     */
    public int isNewPlatformDevice = 1;

    public AddDevInfo() {
        super();
    }


    public static AddDevInfo createFromJson(JSONObject json) {
        return ParcelableItem.createFromJson(AddDevInfo.class, json);
    }

    /**
     * Returns null unless the item exists, is owned, has extend-capacity bit 23 set, and has a
     * type that is neither 30 nor 31. A null or empty name or model becomes an empty string, and a
     * picture URL is built only when a model is present.
     */
    public static AddDevInfo createHubDevInfoFromDeviceItem(DeviceItem deviceItem) {
        if (deviceItem != null
                && deviceItem.isOwned()
                && deviceItem.isExtendValid(23, false)
                && (deviceItem.type() != 30)
                && (deviceItem.type() != 31)) {
            AddDevInfo devInfo = new AddDevInfo();
            devInfo.device_id = deviceItem.physical_id;
            devInfo.devType = deviceItem.device_type;
            if (!TextUtils.isEmpty(deviceItem.device_name)) {
                devInfo.devName = deviceItem.device_name;
            } else {
                devInfo.devName = "";
            }
            if (!TextUtils.isEmpty(deviceItem.device_model)) {
                devInfo.devModel = deviceItem.device_model;
            } else {
                devInfo.devModel = "";
            }
            if (!TextUtils.isEmpty(devInfo.devModel)) {
                devInfo.devPicUrl = UrlConfig.iconUrl(devInfo.devModel);
            }
            devInfo.version = deviceItem.version();
            devInfo.isNewPlatformDevice = deviceItem.isNewPlatformDevice() ? 1 : 0;
            return devInfo;
        } else {
            return null;
        }
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        // The parent maps the JSON and copies dev_name into devModel first, so the URL is built
        // from the model just parsed. The step runs even when the parent returned false, and that
        // false is still passed on.
        boolean ret = super.fromJsonObj(json);
        if (!TextUtils.isEmpty(devModel)) {
            devPicUrl = UrlConfig.iconUrl(devModel);
        }
        return ret;
    }

    @Override
    public JSONObject toJsonObj() {
        // Serializing to JSON yields an empty object, the same as LanDevInfo.
        return new JSONObject();
    }

    public boolean hasBind() {
        // Only STATUS_SELF_BIND counts; STATUS_OTHER_BIND returns false both here and from
        // notBindByAny.
        return bindStatus == STATUS_SELF_BIND ? true : false;
    }

    public boolean notBindByAny() {
        return bindStatus == STATUS_UNBIND ? true : false;
    }

    public AddDevInfo(String deviceId, int devType) {
        super(deviceId, devType);
    }

    public AddDevInfo(String deviceId, int devType, String devPicUrl) {
        super();
        this.device_id = deviceId;
        this.devType = devType;
        this.devPicUrl = devPicUrl;
    }

    public AddDevInfo(String deviceId, int devType, String devPicUrl, String physicalId, int trialDuration) {
        super();
        this.device_id = deviceId;
        this.devType = devType;
        this.devPicUrl = devPicUrl;
        this.physicalId = physicalId;
        this.trialDuration = trialDuration;
    }

    /**
     * The Creator is a raw type, so callers receive an Object from createFromParcel and must cast
     * it to AddDevInfo.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public AddDevInfo createFromParcel(Parcel source) {
            return new AddDevInfo(source);
        }

        public AddDevInfo[] newArray(int size) {
            return new AddDevInfo[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first, and the Parcel constructor reads in this same order, so
        // any field added here must be added there at the same position.
        super.writeToParcel(dest, flags);
        dest.writeString(devName);
        dest.writeString(devPicUrl);
        dest.writeString(version);
        dest.writeInt(bindStatus);
        dest.writeInt(isNewPlatformDevice);
    }

    /**
     * Construct
     *
     * @param source
     */
    public AddDevInfo(Parcel source) {
        // physicalId and trialDuration are not in the parcel, so they keep their initial values ""
        // and 0.
        super(source);
        devName = source.readString();
        devPicUrl = source.readString();
        version = source.readString();
        bindStatus = source.readInt();
        isNewPlatformDevice = source.readInt();
    }
}   // EOC
