/*
 * Holds one captured media record (photo, video, alert or clip) for a device channel, with
 * annotated fields mapped to the "media" table and filled from JSON through Nson. The constructors
 * that take a picture stamp the current time and format its display date, and the device-version
 * constructors also derive screen_type from the version string. The display date lives in
 * mYmdTime, which has no field annotation and is rebuilt from mTime by getYmdTime whenever it is
 * empty.
 */
package com.cydedex.data;

import com.nine.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONObject;

import app.model2.JsonModel;
import app.util2.CommonUtils;
import app.util2.DateUtils;

@DBTableAnnotation(tableName = "media")
public class MediaItem extends JsonModel {

    /**
     * Type codes kept in mType: isVideo accepts both VIDEO (1) and CLIP (3), isAlert only ALERT
     * (2), and setType clears the video path only for PHOTO (0).
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_ALERT = 2;
    public static final int TYPE_CLIP = 3;

    private static final long serialVersionUID = 1L;
    @DBFieldAnnotation
    public String mName = null;
    @DBFieldAnnotation
    public String mDevId = null;
    /**
     * The only field flagged isUnique; it may still be null since notNull is false.
     */
    @DBFieldAnnotation(isUnique = true, notNull = false)
    public String mPicture = null;
    @DBFieldAnnotation(notNull = false)
    public String mVideo = null;
    @DBFieldAnnotation(notNull = false)
    public int mCurrChannel = 0;
    @DBFieldAnnotation(notNull = false)
    public int mChannelNum = 1;
    @DBFieldAnnotation
    public int mSize = 0;
    @DBFieldAnnotation
    public int mType = 0;

    /**
     * Id, mYmdTime, mSection, screen_type, vType and device_version carry no DBFieldAnnotation,
     * unlike the fields above; Id starts at -1.
     */
    public long Id = -1;
    @DBFieldAnnotation
    public long mTime;
    public String mYmdTime;
    public long mSection;
    public int screen_type = 0;
    public int vType = 0;
    public String device_version;

    // screen_type is 1 only when the first version part (without its first char) is "4" and the second is "6"
    private void setScreenType(String devicever){
        // device_version is assigned before parsing, so it keeps the raw string even when parsing
        // fails. Example: "V4.6.1" splits into "V4", "6", "1"; "V4" minus its first char is "4"
        // and the second part is "6", giving 1. A null string, a single part such as "V4", or an
        // empty first part throws, the exception is swallowed, and screen_type keeps its prior
        // value.
        try {
            device_version = devicever;
            String[] devices = device_version.split("\\.");
            boolean check_width = false;
            boolean check_heght = false;
            if (devices[0].substring(1).trim().equals("4")) {
                check_width = true;
            }
            if (devices[1].trim().equals("6")){
                check_heght = true;
            }
            screen_type = (check_width&check_heght)?1:0;
        }catch (Exception e){}
    }

    /**
     * Leaves mTime at 0 and mYmdTime null; getYmdTime formats the date on demand.
     */
    public MediaItem() {

    }

    public MediaItem(int type) {
        super();
        mType = type;
    }

    /**
     * Stamps the current time and formats it at once, so mYmdTime reflects the local date at
     * construction.
     */
    public MediaItem(String picture, int type, String name) {
        super();
        mPicture = picture;
        mName = name;
        mType = type;
        mTime = System.currentTimeMillis();
        setYmdTime(mTime);
    }

    /**
     * Only this overload sets vType (from chisel); the seven-argument overload leaves it at 0.
     */
    public MediaItem(String picture, int type, String name, String deviceId, int currChannel, int channelNumber,String devicever, int chisel) {
        super();
        mPicture = picture;
        mName = name;
        mDevId = deviceId;
        mCurrChannel = currChannel;
        mChannelNum = channelNumber;
        mType = type;
        mTime = System.currentTimeMillis();
        setYmdTime(mTime);
        setScreenType(devicever);
        vType   = chisel;
    }

    public MediaItem(String picture, int type, String name, String deviceId, int currChannel, int channelNumber,String devicever) {
        super();
        mPicture = picture;
        mName = name;
        mDevId = deviceId;
        mCurrChannel = currChannel;
        mChannelNum = channelNumber;
        mType = type;
        mTime = System.currentTimeMillis();
        setYmdTime(mTime);
        setScreenType(devicever);
    }

    @Override
    public String toString() {
        return "MediaItem{" +
                "mName='" + mName + '\'' +
                ", mDevId='" + mDevId + '\'' +
                ", mPicture='" + mPicture + '\'' +
                ", mVideo='" + mVideo + '\'' +
                ", mCurrChannel=" + mCurrChannel +
                ", mChannelNum=" + mChannelNum +
                ", mSize=" + mSize +
                ", mType=" + mType +
                ", Id=" + Id +
                ", mTime=" + mTime +
                ", mYmdTime='" + mYmdTime + '\'' +
                ", mSection=" + mSection +
                ", screen_type=" + screen_type +
                ", vType=" + vType +
                ", device_version='" + device_version + '\'' +
                '}';
    }

    /**
     * Switching to TYPE_PHOTO drops any video path; other types keep mVideo as it is.
     */
    public void setType(int type) {
        mType = type;
        if(type == TYPE_PHOTO)
            mVideo = null;
    }

    public void setVideo(String video) {
        mVideo = video;
    }

    public boolean isVideo() {
        return mType == TYPE_VIDEO || mType == TYPE_CLIP;
    }

    public boolean isAlert() {
        return mType == TYPE_ALERT;
    }

    public String getName() {
        return mName;
    }

    /**
     * Rebuilds the display date from mTime when it is null or empty and caches it in mYmdTime for
     * later calls.
     */
    public String getYmdTime() {
        if(CommonUtils.isNullOrEmpty(mYmdTime))
            setYmdTime(mTime);

        return mYmdTime;
    }

    /**
     * The parameter shadows the field, so this formats the value passed in, not necessarily
     * this.mTime, as abbreviated month, two-digit day and four-digit year.
     */
    public void setYmdTime(long mTime) {
        this.mYmdTime = DateUtils.formatLocal("MMM dd, yyyy", mTime);
    }

    public long getSection() {
        return mSection;
    }

    public void setSection(long mSection) {
        this.mSection = mSection;
    }

    /**
     * Delegates to JsonModel's generic class-based factory.
     */
    public static MediaItem createFromJson(JSONObject jsonObj) {
        return createFromJson(MediaItem.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
