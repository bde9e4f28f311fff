/*
 * Holds one alarm event received from the server and turns its codes into display text.
 * fromJsonObj fills the fields through Nson and then scales create_time by 1000. type then selects
 * the label in getDescribe, the flag in getUpdateFlag and the device label in getDeviceName, and
 * for face events the image in getUrl. Video start and end times are parsed lazily from
 * video_file_name and cached. compareTo orders alarms newest first by create_time.
 */
package com.cydedex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.nine.nson.Nson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.model2.JsonModel;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.StorageUtils;

/**
 * Alarm information
 *
 */
public class AlarmItem extends JsonModel implements Comparable<AlarmItem> {
    private static final long serialVersionUID = 1L;

    /**
     * Video play list to send the cloud, also applies to the video functional alarm details.
     */
    public static final int VIEW_MODE_DEFAULT = 0;
    /**
     * Append alarm list
     */
    public static final int VIEW_MODE_ALERT = 1;
    /**
     * Events list cloud playback
     */
    public static final int VIEW_MODE_CLOUD_PLAY_BACK = 2;
    

    public static AlarmItem createFromJson(JSONObject json) {
        return JsonModel.createFromJson(AlarmItem.class, json);
    }

    public String id = null;
    /**
     * Accessory id passed to DeviceItem.getAccessoryName when the device supports accessory names.
     */
    public String passive_id = null;
    public int channel = 0;// 警告Channel ID
    /**
     * Event code; getDescribe, getUpdateFlag, getDeviceName, getAccessoryAlertName and getUrl all
     * branch on it, and any code they do not list falls to their default result.
     */
    public int type = 0;
    public int analysetype = -1;// 视频分析结果，-1为没有分析结果
    public String recog_person = null;
    public String from_id = null;
    public String from_user_id = null;
    public String from_username = null;
    public long video_file_size = 0;

    /**
     * 警告发生时间
     */
    public long create_time = 0;
    public long timestamp = 0;
    public String video_file_name = null;
    public String video_url = null;
    public String video_file_url = null;
    public String locale_video_file_path = null;
    /**
     * Holds one of the VIEW_MODE_ constants above.
     */
    public int view_mode = VIEW_MODE_DEFAULT;
    /**
     * 0为非云播放列表，1为云播放列表
     */
    public int cloud_playback = 0;
    /**
     * 视频录制状态，具体定义见下方VIDEO_STATUS_XX常量定义
     */
    public int video_status = -1;
    public int no_read_urgent = 0; // 紧急按钮触发报警后，服务器返回的为未读的Urgent报警数目
    public int water_level = 0;	// 水位报警级数
    /**
     * 水位变化趋势：0为上升，1为下降，-1为无
     */
    public int water_trend = -1;	// 水位变化

    public int is_main = -1;	// 1 表示主要报警
    public String finger_id = null;
    public String main_id = null;

    /**
     * 是否读过
     */
    public int if_read = 0;
    public String aes_key = null;
    /**
     * 是否上传上一段
     */
    public int video_last = 0;
    public String moving_object = null;	// 什么物体在运动
    public int view_type = 0;	// 云播放列表: 0-缩略图和时间长度，1-fish eye（鱼眼）

    /**
     * messagecard
     */
    public class FaceInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        public List<String> face_url;// 人脸图片路径。
        public String people_id;
        public String face_name;

    }

    public class StrangerInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        public String face_url;// 陌生人图片路径。
        public String face_id;

    }
    /**
     * Filled from JSON for face events; getUrl and getDescribe check the stranger list before
     * people_list.
     */
    public ArrayList<StrangerInfo> stranger_list = new ArrayList<StrangerInfo>();
    public ArrayList<FaceInfo> people_list = new ArrayList<FaceInfo>();

    // videomessage
    public ArrayList<String> orig_url = new ArrayList<String>();


    /**
     * none video status
     */
    public static final int VIDEO_STATUS_NOT_VIDEO = -1;
    /**
     * recording
     */
    public static final int VIDEO_STATUS_RECORDING = 0;
    /**
     * record success
     */
    public static final int VIDEO_STATUS_SUCCESSED = 1;
    /**
     * record failed(no memory-card or others)
     */
    public static final int VIDEO_STATUS_FAILED = 2;

    public static final int ORIGINAL_IMAGE = 1;// original photo
    public static final int SMALL_IMAGE = 3; // smaller photo

    /* original photo url */
    public String image_url = "";
    /* original photo file size */
    public int image_size = 0;

    /**
     * Cached start and end of the clip in seconds of the day; 0 also means not yet parsed, so a
     * failed parse is tried again on the next call.
     */
    private int mVideoBeginTime = 0;
    private int mVideoEndTime = 0;

    /**
     * 根据索引获取对应的url。
     *
     * @return
     */
    public String getUrl(int index) { return getUrl(index, 0); }
    /**
     * For type 34 this prefers the first stranger's face image, as stored, then the first
     * non-empty URL of the first recognised face. Every other type, or a face event with neither,
     * returns image_url.
     */
    public String getUrl(int index, int isvide) {

        if (type == 34) {
            if(!CommonUtils.isListEmpty(stranger_list))
            {
                return stranger_list.get(0).face_url;
            }
            else if(!CommonUtils.isListEmpty(people_list))
            {
                FaceInfo face = people_list.get(0);
                if(!CommonUtils.isListEmpty(face.face_url))
                {
                    String url = face.face_url.get(0);
                    if(!CommonUtils.isNullOrEmpty(url))
                    {
                        return url;
                    }
                }
            }
        }

        return image_url;
    }

    /**
     * 获取视频播放栏时长(秒数)
     *
     * @return
     */
    public int getVideoTime() {
        // Both values are seconds of the day; a value that could not be parsed counts as 0. A clip
        // whose end time is earlier in the day than its start crosses midnight, so one day is added.
        int time = videoEndTime() - videoBeginTime();
        if (time < 0) {
            time += 24 * 3600;
        }
        return time;
    }

    /**
     * 从文件名解析视频开始时间，以当天的秒数表示
     *
     * @return
     */
    public int videoBeginTime() {
        // Without a video URL nothing is parsed and the cached value, initially 0, is returned.
        if(isVideo() && mVideoBeginTime == 0) {
            try {
                String name = StorageUtils.getFileName(video_file_name);
                // Characters 16-17, 18-19 and 20-21 of the bare file name are read as hours,
                // minutes and seconds; if they read 08, 30 and 15 the result is 8*3600 + 30*60 +
                // 15 = 30615. A name too short or not numeric there throws, which is caught and
                // leaves the value unchanged.
                mVideoBeginTime = Integer.valueOf(name.substring(16, 18)) * 60 * 60 + Integer.valueOf(name.substring(18, 20)) * 60 + Integer.valueOf(name.substring(20, 22));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mVideoBeginTime;
    }
    /**
     * 从文件名解析视频结束时间，以当天的秒数表示
     *
     * @return
     */
    public int videoEndTime() {
        if(isVideo() && mVideoEndTime == 0) {
            try {
                String name = StorageUtils.getFileName(video_file_name);
                // Same scheme as videoBeginTime, reading characters 23-24, 25-26 and 27-28 as
                // hours, minutes and seconds.
                mVideoEndTime = Integer.valueOf(name.substring(23, 25)) * 60 * 60 + Integer.valueOf(name.substring(25, 27)) * 60 + Integer.valueOf(name.substring(27, 29));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mVideoEndTime;
    }

    /**
     * 判断该报警是否为视频
     *
     * @return
     */
    public boolean isVideo() {
        // TextUtils.isEmpty treats both null and an empty string as no video.
        return !TextUtils.isEmpty(video_url);
    }

    public boolean isMainMsg() {
        // True only for 1; the default -1 and 0 both mean not main.
        return is_main == 1;
    }

    /**
     * 检测原图数量
     *
     */
    public int imageCount() {
        // The result is only ever 0 or 1. An empty image_url, which is the default, counts as 0.
        int count = 0;
        if (!TextUtils.isEmpty(image_url)) {
            count += 1;
        }
        return count;
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            // Nson fills the fields first; create_time is then read again and multiplied by 1000,
            // so a JSON value of 5 becomes 5000. If the key is missing, getLong throws and the
            // method returns false, while the fields Nson already set stay set.
            create_time = jsonObj.getLong("create_time") * 1000;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 服务器自身的报警名字
     *
     * @param device
     * @return
     */
    public String getDescribe(DeviceItem device) {
        // The motion label is used for every code not listed below and for a type 34 event whose
        // face lists are both empty.
        int resId = R.string.txt_events_alert_move;
        Resources res = AppUtils.getResources();
        switch (type) {
            case 5:
                return res.getString(R.string.txt_events_alert_video);
            case 4:
                return res.getString(R.string.txt_events_alert_io);
            case 7:
                return res.getString(R.string.txt_events_alert_answer);
            case 11:
                return res.getString(R.string.txt_events_alert_calling);
            case 10:
                return res.getString(R.string.txt_events_alert_missed);
            case 8:
                return res.getString(R.string.txt_events_alert_sound);
            case 34:
                // Unknown faces take precedence; more than two known faces get a generic label,
                // otherwise their names are joined with commas.
                if(!CommonUtils.isListEmpty(stranger_list)) {
                    resId = R.string.txt_events_alert_face_unknown;
                } else if(!CommonUtils.isListEmpty(people_list)) {
                    if(people_list.size() > 2) {
                        resId = R.string.txt_events_alert_face_multiple_seen;
                    }else {
                        // Each name gets a trailing comma that is cut off below, so two faces
                        // named x and y give "x,y," trimmed to "x,y".
                        String name = "";
                        for(FaceInfo face : people_list) {
                            name = name + face.face_name + ",";
                        }

                        if(!TextUtils.isEmpty(name)) {
                            name = name.substring(0, name.length()-1);
                        }
                        return String.format(res.getString(R.string.txt_events_alert_face_1_to_2_seen), name);
                    }
                }
                break;
            case 9:
                resId = R.string.txt_events_alert_baby_cry;
                break;
            case 39:
                resId = R.string.txt_events_alert_smartlock_locked;
                break;
            case 38:
                resId = R.string.txt_events_alert_smartlock_unlocked;
                break;
            case 19:
                resId = R.string.txt_events_alert_emergency_button;
                break;
            case 18:
                resId = R.string.txt_events_alert_combustible_gas;
                break;
            case 17:
                resId = R.string.txt_events_alert_smoke;
                break;
            case 20:// In Home
                resId = R.string.txt_events_alert_home_mode;
                break;
            case 21:// Out of Home
                resId = R.string.txt_events_alert_away_mode;
                break;
            case 22:// In Bedtime
                resId = R.string.txt_events_alert_sleep_mode;
                break;
            case 23:// Custom
                resId = R.string.txt_events_alert_custom_mode;
                break;
            // Accessory events put the accessory name before the label; that name falls back to
            // the generic device string.
            case 26:
                return getAccessoryName(device) + " " + res.getString(R.string.txt_events_alert_pir_activated);
            case 27:
                return getAccessoryName(device) + " " + res.getString(R.string.txt_events_alert_remote_controller_activated);
            case 13:
                return res.getString(R.string.txt_events_alert_door_closed);
            case 12:
                return res.getString(R.string.txt_events_alert_door_opened);
            case 24:
                return getAccessoryName(device) + " " + res.getString(R.string.txt_events_alert_buzzer_open);
            case 25:
                return getAccessoryName(device) + " " + res.getString(R.string.txt_events_alert_buzzer_close);
            case 28:
                return getWaterSensorDescribe(water_level, water_trend);
        }

        return res.getString(resId);
    }

    /**
     * Types 0, 16 and 26 get the motion flag, and every other type gets the default flag.
     */
    public String getUpdateFlag() {
        int resId = R.string.txt_update_flag_default;
        switch (type) {
            case 0:
            case 16:
            case 26:
                resId = R.string.txt_update_flag_motion;
                break;

            default:
                break;
        }

        return AppUtils.getStringRes(resId);
    }

    /**
     * For a level above 0 the text is the level word, a trend word and a level label joined by
     * spaces, so level 2 with trend 0 gives the level, rise and level-2 strings in that order. A
     * trend other than 0 or 1 adds nothing between the spaces, and a level above 5 gets no label.
     * Level -1 gives the overflow text, 0 the normal text, and any other negative level an empty
     * string.
     */
    private String getWaterSensorDescribe(int waterLevel, int waterTrend) {
        Resources res = AppUtils.getResources();
        StringBuilder sb = new StringBuilder();
        if (waterLevel > 0) {
            sb.append(res.getString(R.string.water_sensor_water_level));
            sb.append(" ");
            switch (waterTrend) {
                case 0:
                    sb.append(res.getString(R.string.water_sensor_word_rise));
                    break;
                case 1:
                    sb.append(res.getString(R.string.water_sensor_word_drop));
                    break;
            }
            sb.append(" ");
            switch (waterLevel) {
                case 1:
                    sb.append(res.getString(R.string.water_sensor_level_1));
                    break;
                case 2:
                    sb.append(res.getString(R.string.water_sensor_level_2));
                    break;
                case 3:
                    sb.append(res.getString(R.string.water_sensor_level_3));
                    break;
                case 4:
                    sb.append(res.getString(R.string.water_sensor_level_4));
                    break;
                case 5:
                    sb.append(res.getString(R.string.water_sensor_level_5));
                    break;
            }
        } else if (waterLevel == -1) {
            sb.append(res.getString(R.string.water_sensor_overflow_alarm));
        } else if (waterLevel == 0) {
            sb.append(res.getString(R.string.water_sensor_normal));
        }
        return sb.toString();
    }

    /**
     * Types 12 and 13 name the accessory; otherwise devices of type 1 or 30 add a channel label
     * counted from 1, so channel 0 shows as 1. A null device gives the generic device string.
     */
    public String getDeviceName(DeviceItem device) {
        String name = AppUtils.getStringRes(R.string.txt_Device);
        switch (type) {
            case 12:
            case 13:
                return getAccessoryName(device);
            default:
                if (device != null) {
                    if (device.type() == 1 || device.type() == 30) {
                        return device.device_name + "-" + AppUtils.getFormattedString(R.string.txt_nvr_alarm_channel, String.valueOf(channel + 1));
                    } else {
                        return device.device_name;
                    }
                }
        }

        return name;
    }

    public String getAccessoryName(DeviceItem device) {
        String name = AppUtils.getStringRes(R.string.txt_Device);
        // The accessory name is looked up only when isExtendValid(23, false) holds; otherwise, or
        // with a null device, the generic device string is kept.
        if (device != null && device.isExtendValid(23, false)) {
            name = device.getAccessoryName(passive_id) ;
        }

        return name;
    }

    /**
     * Returns the accessory name only for types 12 and 13, and an empty string for every other
     * type.
     */
    public String getAccessoryAlertName(DeviceItem device) {
        switch (type) {
            case 12:
            case 13:
                return getAccessoryName(device);
            default:
                return "";
        }
    }

    /**
     * Compares the other item's time to this one's, reversing the natural order so that sorting
     * puts the newest first: a time of 2000 sorts before 1000.
     */
    @Override
    public int compareTo(AlarmItem other) {
        Long otherTime = other.create_time;
        Long ownTime = create_time;
        return otherTime.compareTo(ownTime);
    }

    @Override
    public String toString() {
        return "id = "+id + " video_last = " + video_last + " video_status = " + video_status + " view_mode = " + view_mode +
        " cloud_playback = " + cloud_playback + " is_main = " + is_main;
    }
}
