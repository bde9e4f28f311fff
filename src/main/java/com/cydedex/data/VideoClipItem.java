/*
 * Describes a video clip parsed from JSON. Nson fills the stored fields, then fromJsonObj builds
 * the fields marked @ExcluderAnnotation: the joined picture and video links and two display
 * strings. formatTimeDate reads format_time_length, so it must run after formatTimeLength.
 */
package com.cydedex.data;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ExcluderAnnotation;

import app.model2.JsonModel;

import org.json.JSONObject;

import app.util2.DateUtils;

/**
 * 视频说明
 *
 */
public class VideoClipItem extends JsonModel{
    
    private static final long serialVersionUID = 1L;

    /** video id */
    public long	    clip_id;
    /** video name */
    public String	clip_name;
    /** video description */
    public String	description;
    /** video picture file url */
    public String	picture_file_url;
    /** video picture file name */
    public String	picture_file_name;
    /** video picture url */
    @ExcluderAnnotation
    public String	full_pic_url;
    /** video file url */
    public String	video_file_url;
    /** video file name */
    public String	video_file_name;
    /** full video url */
    @ExcluderAnnotation
    public String   full_video_url;
    /** video start time */
    public long     start_time;
    /** user id */
    public String	user_id;
	public String physical_id;
	
	/** video time length in seconds */
    public int time_length;
    @ExcluderAnnotation
    public String	format_time_length;
    @ExcluderAnnotation
    public String	format_time_date;

    public static VideoClipItem createFromJsonObj( JSONObject jsonObj ) {
        return JsonModel.createFromJson(VideoClipItem.class, jsonObj);
    }
   

    @Override
    public boolean fromJsonObj( JSONObject jsonObject ) {
        try {
            Nson.fromJson(this, jsonObject);
            // start_time is scaled by 1000 in place on each call, e.g. 1500000000 becomes
            // 1500000000000, and formatTimeDate formats the scaled value.
            start_time *= 1000;            
            // A null part is concatenated as the text "null".
            full_pic_url = picture_file_url + picture_file_name;
            full_video_url = video_file_url + video_file_name;
            formatTimeLength(this);
            formatTimeDate(this);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    public static void formatTimeLength( VideoClipItem video ) {
        int min = video.time_length / 60;
        // Example: 125 seconds gives "02'05\""; minutes are not folded into hours, so 3725 gives
        // "62'05\"".
        int sec = video.time_length % 60;
        video.format_time_length = String.format("%02d'%02d\"", min, sec);
    }
    
    public static void formatTimeDate( VideoClipItem video ) {
        String local = DateUtils.formatLocal("M/d/yyyy hh:mm:ss a", video.start_time);
        // The result is the formatted start time, " / ", then the length text, which shows as
        // "null" if formatTimeLength has not run first.
        video.format_time_date = local + " / " + video.format_time_length;
    }
    
}
