/*
 * Plays a video file from local storage and answers one-off queries for a file's recorded time
 * span. requestVideoInfo registers a VideoInfoObserver with the ServerEngine and then asks the
 * native core for the file's info. The observer matches the reply by path, reports the start and
 * end times of day and removes itself. Playback uses the same handle pattern as the other players:
 * createHandle opens a local handle, playFromTime sends a LocalSeekRequest through applyConfig,
 * and channel events update the inherited play and sound state.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.common.TimeOfDay;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.util2.JsonUtil;

public class LocalPlayer extends VideoPlayer
{
    protected String videoPath;
    private int videoType;
    
    public LocalPlayer(String path, int type){
        super();
        videoPath = path;
        videoType = type;
    }

    public static void requestVideoInfo(String path, PlaybackCallback callback) {
        Logger.logDebug();
        // An empty path returns at once, and the callback is never called for it.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // The observer is added before GetVideoInfo is called, so a reply raised during or right
        // after the call already has a listener.
        ServerEngine.getInstance().addObserver(new VideoInfoObserver(path, callback));
        ClientCore.GetVideoInfo(path);
    }

    static class VideoInfoObserver implements GlobalObserver.OnServerObserver {

        String path;
        PlaybackCallback callback;

        public VideoInfoObserver(String path, PlaybackCallback callback) {
            this.path = path;
            this.callback = callback;
        }

        @Override
        public void onEvent(ZEventCode event, String params) {
            switch (event) {
                case Z_GET_VIDEO_INFO_OK:
                    // An OK event with empty params is ignored, and the observer stays registered.
                    if (!TextUtils.isEmpty(params)) {
                        // This local path shadows the field, which is why the requested file is
                        // read as this.path below.
                        String path = null;
                        TimeOfDay startTime = null;
                        TimeOfDay endTime = null;
                        boolean success = false;
                        try {
                            JSONObject resp = (JSONObject) new JSONTokener(params).nextValue();
                            path = resp.getString("file_path");
                            int startHour;
                            int startMin;
                            int startSec;
                            int endHour;
                            int endMin;
                            int endSec;
                            // Each time comes from the nested data object as separate fields; for
                            // example begin 8, 30, 0 becomes TimeOfDay.fromHMS(8, 30, 0).
                            JSONObject timeSizeObj = resp.getJSONObject("data");
                            startHour = timeSizeObj.getInt("begin_hour");
                            startMin = timeSizeObj.getInt("begin_minute");
                            startSec = timeSizeObj.getInt("begin_second");
                            endHour = timeSizeObj.getInt("end_hour");
                            endMin = timeSizeObj.getInt("end_minute");
                            endSec = timeSizeObj.getInt("end_second");
                            startTime = TimeOfDay.fromHMS(startHour, startMin, startSec);
                            endTime = TimeOfDay.fromHMS(endHour, endMin, endSec);
                            success = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // only the answer for the requested file is reported
                            if (this.path.equalsIgnoreCase(path)) {
                                if (callback != null) {
                                    callback.onResult(success, startTime, endTime);
                                }
                                ServerEngine.getInstance().removeObserver(this);
                            }
                        }
                    }
                    break;
                case Z_GET_VIDEO_INFO_FAILED:
                    // A failure with empty params or without a file_path counts as this request's
                    // failure; only a reply naming a different file is skipped.
                    String failedPath = TextUtils.isEmpty(params) ? null : JsonUtil.parseString(params, "file_path");
                    if (!TextUtils.isEmpty(failedPath) && !this.path.equalsIgnoreCase(failedPath)) {
                        break;
                    }
                    if (callback != null) {
                        callback.onResult(false, null, null);
                    }
                    ServerEngine.getInstance().removeObserver(this);
                    break;
            }
        }
    }

    @Override
    protected int createHandle(int type)
    {
        // An empty path gives -1, the value the other methods treat as having no handle.
        if (!TextUtils.isEmpty(videoPath)) {
            Logger.logDebugMessage("mVideoPath:" + videoPath + " vType:" + videoType);
            // Type 1 passes 1 as the last argument; any other type passes 0.
            if (videoType == 1) {
                return ClientCore.CreateLocalPlayHandle(0, videoPath, this, 1);
            }
            else {
                return ClientCore.CreateLocalPlayHandle(0, videoPath, this, 0);
            }
        }
        return -1;
    }

    @Override
    protected void onPlayStartFailed(ZEventCode event, String params) {

    }

    public void playFromTime(String time) {
        if (handle == -1)
            return;

        // Only states 0 and 4 may start a seek; in any other state the call is ignored.
        if (playState != 0 && playState != 4) {
            return;
        }
        applyConfig(new LocalSeekRequest(time));

        playState = 1;
        if (callback != null)
            callback.onPlayInfo(1, 1);
    }

    @Override
    protected void handleChannelEvent(ZEventCode event, String params) {
        switch (event)
        {
            case Z_START_PLAY_OK:
                super.handleChannelEvent(event, params);
                // Sound is opened as soon as playback starts, after the base class has handled the
                // start.
                openSound();
                break;
            case Z_PLAY_FINISH:
                // The end of the file resets both states to 0 and is reported through onError with
                // code 2.
                playState = 0;
                soundState = 0;
                if (callback != null) {
                    callback.onError(2, params);
                }
                break;
            case Z_PAUSE_PLAY_OK:
                if (playState == 5) {
                    playState = 4;
                }
                if (callback != null) {
                    callback.onPlayEvent(3, true, params);
                }
                break;
            // A resume result moves state 6 to 3 on success and to 4 on failure. On failure the
            // message passed on is the reason field of params.
            case Z_RESUME_PLAY_OK:
                if (playState == 6) {
                    playState = 3;
                }

                if (callback != null) {
                    callback.onPlayEvent(4, true, params);
                }
                break;
            case Z_RESUME_PLAY_FAILED:
                if (playState == 6) {
                    playState = 4;
                }
                if (callback != null) {
                    String msg = JsonUtil.parseString(params, "reason");
                    callback.onPlayEvent(4, false, msg);
                }
                break;

            default:
                super.handleChannelEvent(event, params);
        }
    }

    @Override
    protected void applyConfig(StreamConfig configuration) {
        // The cast limits this player to LocalSeekRequest; the start time string goes to the
        // native call unparsed.
        LocalSeekRequest req = (LocalSeekRequest) configuration;
        ClientCore.StartLocalPlay(handle, req.starttime);
    }

    public interface PlaybackCallback {
        void onResult(boolean success, TimeOfDay start, TimeOfDay end);
    }
    
    class LocalSeekRequest extends StreamConfig {
        private static final long serialVersionUID = 1L;
        
        public String starttime;
        
        public LocalSeekRequest(String starttime){
            super();
            this.starttime = starttime;
        }
    }
}
