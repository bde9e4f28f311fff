/*
 * Holds one irrigation alarm record filled from a JSON object, with image URL lists, video timing
 * and watering details. fromJsonObj fills the fields, then splits the comma-separated image URLs
 * into the two lists that getUrl and imageCount read. The video start and end are parsed from the
 * video file name on first use and cached, and getVideoTime derives the clip length from them.
 */
package com.cydedex.data;

import android.content.Context;
import android.text.TextUtils;

import app.model2.JsonModel;
import app.util2.StorageUtils;
import com.nine.nson.Nson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationAlarmItem extends JsonModel {
    private static final long serialVersionUID = 1L;
    public static final int ORIGINAL_IMAGE = 1;
    public static final int SMALL_IMAGE = 3;
    public long create_time;
    public String from_id;
    public String passive_id;
    public int analysetype = -1;
    public long video_file_size = 0L;
    public String video_file_name = null;
    public String video_file_url = null;
    public int cloud_playback = 0;
    public int video_status = -1;
    public int water_trend = -1;
    public String pipe_info = "";
    /**
     * Zero means not yet parsed, so a clip ending exactly at midnight is re-parsed on every call.
     */
    private int mVideoEndTime = 0;
    public static final int VIDEO_STATUS_NOT_VIDEO = -1;
    public static final int VIDEO_STATUS_RECORDING = 0;
    public static final int VIDEO_STATUS_SUCCESSED = 1;
    public static final int VIDEO_STATUS_FAILED = 2;

    public boolean isVideo() {
        return !TextUtils.isEmpty(this.video_file_url);
    }
    private int mVideoBeginTime = 0;

    // Start time in seconds of day, read as HHmmss from the video file name
    public int videoBeginTime() {
        // Characters 16 to 21 are read, so "083015" there gives 3600*8 + 60*30 + 15 = 30615. If
        // parsing fails, the stack trace is printed and 0 is returned.
        if (isVideo() && this.mVideoBeginTime == 0) {
            try {
                String tmpDateTime = StorageUtils.getFileName(this.video_file_name);
                this.mVideoBeginTime = 3600 * Integer.valueOf(tmpDateTime.substring(16, 18)).intValue()
                        + 60 * Integer.valueOf(tmpDateTime.substring(18, 20)).intValue()
                        + Integer.valueOf(tmpDateTime.substring(20, 22)).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.mVideoBeginTime;
    }

    // End time in seconds of day, read as HHmmss from the video file name
    public int videoEndTime() {
        // This uses characters 23 to 28, with the same caching and failure rules as
        // videoBeginTime.
        if (isVideo() && this.mVideoEndTime == 0) {
            try {
                String tmpDateTime = StorageUtils.getFileName(this.video_file_name);
                this.mVideoEndTime = 3600 * Integer.valueOf(tmpDateTime.substring(23, 25)).intValue()
                        + 60 * Integer.valueOf(tmpDateTime.substring(25, 27)).intValue()
                        + Integer.valueOf(tmpDateTime.substring(27, 29)).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mVideoEndTime;
    }

    public int getVideoTime() {
        // A clip whose end time is earlier in the day than its start crosses midnight, so one day is added.
        int time = videoEndTime() - videoBeginTime();
        if (time < 0) {
            // For example, a start of 23:59:00 (86340) and an end of 00:01:00 (60) give -86280,
            // and adding 86400 makes 120 seconds.
            time += 24 * 3600;
        }
        return time;
    }

    public static final int VIEW_MODE_DEFAULT = 0;
    public static final int VIEW_MODE_ALERT = 1;
    public static final int VIEW_MODE_CLOUD_PLAY_BACK = 2;
    public int view_mode = 0;
    public int no_read_urgent = 0;

    public int water_level = 0;
    public int watering_time = 10;

    /**
     * The flag selects the list, and any other flag returns null. An index at or above that list's
     * size throws IndexOutOfBoundsException.
     */
    public String getUrl(int flag, int index) {
        if (flag == SMALL_IMAGE) {
            return this.small_url.get(index);
        } else if (flag == ORIGINAL_IMAGE) {
            return this.orig_url.get(index);
        }
        return null;
    }



    public int channel = 0;
    public int type = 0;
    public String id;


    public static IrrigationAlarmItem createFromJson(JSONObject obj) {
        return JsonModel.createFromJson(IrrigationAlarmItem.class, obj);
    }

    public ArrayList<String> orig_url = new ArrayList<String>();
    public ArrayList<String> small_url = new ArrayList<String>();

    @Override
    public boolean fromJsonObj(JSONObject obj) {

        try {
            // A missing or non-numeric create_time throws here, and the item is then reported as
            // failed.
            Nson.fromJson(this, obj);
            // The value is scaled by 1000, so 1700000000 becomes 1700000000000.
            this.create_time = obj.getLong("create_time") * 1000;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Failures in this block still return true, so an alarm without usable image URLs is kept
        // with empty or partly filled lists.
        try {
            JSONObject image_url = obj.getJSONObject("image_url");
            // Key "1" matches ORIGINAL_IMAGE and key "3" matches SMALL_IMAGE. "a,b" yields two
            // entries, and String.split drops trailing empty parts, so "a,b," also yields two.
            String _url = image_url.getString("1");
            if (_url.contains(",")) {
                String _ur[] = _url.split(",");
                for (int j = 0; j < _ur.length; j++) {
                    orig_url.add(_ur[j]);
                }
            } else {
                orig_url.add(_url);
            }

            String _urls = image_url.getString("3");
            if (_urls.contains(",")) {
                String _ur[] = _urls.split(",");
                for (int j = 0; j < _ur.length; j++) {
                    small_url.add(_ur[j]);
                }
            } else {
                small_url.add(_urls);
            }

            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return true;
        }
    }

    public String getDescribe(Context context) {

        // A watering_time of 10 gives "Watering for 10mins".
        return "Watering for " + watering_time + "mins";
    }

    public int imageCount() {
        // Any index below this count is valid for both the original and the small list in getUrl.
        return Math.min(this.orig_url.size(), this.small_url.size());
    }

    public String getUrl(int flag) {
        return this.getUrl(flag, 0);
    }
}
