/*
 * Adds live talk, stream switching, device record queries and cloud playback on top of NetPlayer,
 * picking the behaviour from playType (0 live, 1 device playback, 2 cloud url, 4 cloud time).
 * startLive and startPlayAt build a request subclass and pass it to requestPlay, and applyConfig
 * turns that request into the matching ClientCore start call. Replies from the native layer arrive
 * in handleChannelEvent, which advances talkState and pendingStreamType, adjusts playState and
 * fires the player callback or the single stored record-query callback. The cloud slice list in
 * cloudRecord is filled by the query methods or restoreState and is then read by the time lookup
 * helpers, applyConfig and nextPlaybackTime.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import account.DaoTaskRunner;
import account.RecordSliceDao;
import app.api.CloudApi;
import app.http.ErrorCodes;
import app.prefs.DecodePrefs;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.JsonUtil;

public class DevicePlayer extends NetPlayer {

    /**
     * Receives cloud slices for a requested date. The offset argument is not in one unit:
     * queryCloudRecords passes offset_seconds when it filters and OffsetTime (milliseconds) when
     * it does not, and queryRecordsByDay passes offset_seconds. The reason is null on success and
     * empty when queryCloudRecords found nothing.
     */
    public interface RecordSliceCallback {
        public void onRecordSlices(CalendarDate requestDate, List<RecordSlice> slices, long offset, String reason);
    }

    /**
     * Cloud-time request; starttime is in milliseconds and applyConfig sends it in seconds after
     * subtracting the record offset.
     */
    static class CloudTimePlayRequest extends StreamConfig {
        private static final long serialVersionUID = 1L;
        public long starttime = 0;
        public CloudTimePlayRequest(long starttime) {
            this.starttime = starttime;
        }
    }

    /**
     * Cloud-url request; applyConfig appends the start time and encrypt parameters to url.
     */
    static class CloudUrlPlayRequest extends StreamConfig {
        private static final long serialVersionUID = 1L;
        public long starttime = 0;
        public String url = null;
        public CloudUrlPlayRequest(long starttime, String url) {
            this.starttime = starttime;
            this.url = url;
        }
    }

    /**
     * Device playback request; starttime is the UTC string made by startPlayAt, remote is 1 or 0
     * from device extension flag 21, and the stream type is fixed at 2.
     */
    static class PlaybackRequest extends AddressRequest {
        private static final long serialVersionUID = 1L;
        public String starttime = null;
        public int remote = 0;
        public PlaybackRequest(String starttime, int remote) {
            this.remote = remote;
            this.starttime = starttime;
            this.streamType = 2;
        }
    }

    /**
     * Live request; startLive sets requestConnectType to 2, 4 or 5.
     */
    static class RealPlayRequest extends AddressRequest {
        private static final long serialVersionUID = 1L;
        public int requestConnectType = 0;
        public RealPlayRequest(int streamType) {
            this.streamType = streamType;
        }
    }

    /**
     * Cloud slices plus OffsetTime in milliseconds, which applyConfig subtracts from a slice-based
     * start time. Saved whole in saveState, so its contents must stay serializable.
     */
    static class CloudRecord implements Serializable {
        private static final long serialVersionUID = 1L;
        public long OffsetTime = 0;
        public List<RecordSlice> RecordList = null;
    }

    /**
     * Position bookkeeping for cloud playback: StartTime is the requested start, CurrSlice the
     * video slice holding it, and Increment the total gap skipped so far by nextPlaybackTime.
     */
    static class PlaybackState implements Serializable {
        private static final long serialVersionUID = 1L;
        public long Increment = 0;
        public long StartTime = 0;
        public RecordSlice CurrSlice = null;        // current seek slice
        public PlaybackState(long startTime) {
            this.StartTime = startTime;
        }
    }

    /**
     * Record date, source from the device
     */
    public interface RecordDateCallback {
        /**
         * dates is null and reason set on failure; on success reason is null and dates holds
         * whatever parsed before any error.
         */
        public void onRecordDates(List<CalendarDate> dates, String reason);
    }

    public interface RecordListCallback {
        /**
         * offset is always 0 here; slices and requestDate may be null when the reply could not be
         * parsed.
         */
        public void onRecordList(CalendarDate requestDate, List<LocalRecordSlice> slices, long offset, String reason);
    }

    /**
     * Set only by queryRecordsByDay; shifts slice times and OffsetTime there and the offset passed
     * to StartAppCloudPlay in cloud-time mode.
     */
    int timezoneOffsetHours = 0;

    /**
     * Talk status
     */
    protected int talkState = 0;

    /**
     * switch device stream 
     */
    protected int pendingStreamType = -1;

    /**
     * Only one date query is tracked; a new query replaces the callback, and it is cleared once a
     * reply is delivered.
     */
    private RecordDateCallback recordDateCallback = null;
    /**
     * Keeps the requested date as well so a failure can be reported against it; cleared after any
     * reply.
     */
    private RecordListRequest recordListRequest = null;
    /**
     * Shared slice list for the cloud modes; null until a query succeeds or state is restored.
     */
    protected CloudRecord cloudRecord = null;
    /**
     * Recreated by applyConfig on every cloud start; null until the first one.
     */
    protected PlaybackState playbackState = null;
    private boolean useDefaultConnect = false;
    /**
     * Built once on the first cloud-url start and reused afterwards.
     */
    private String cloudPlaybackUrl = null;
    /**
     * When true, startLive ignores the stored stream type and changeStreamType stores nothing.
     */
    private boolean skipStreamTypeSetting = false;

    private static class RecordListRequest {
        final RecordListCallback callback;
        public CalendarDate request;
        public RecordListRequest(RecordListCallback callback, CalendarDate date) {
            this.callback = callback;
            request = date;
        }
    }

    public DevicePlayer(DeviceItem deviceItem, int channel) {
        super(deviceItem, channel);
    }

    public DevicePlayer(DeviceItem deviceItem, int channel, int mediaType) {
        super(deviceItem, channel, mediaType);
    }

    /**
     * Returns true when the request was sent, not when dates were found; the result arrives later
     * as Z_GET_RECORD_DATE_OK or FAILED. Refused outside device playback or with no open handle
     * (-1).
     */
    public boolean queryRecordDates (CalendarDate start, CalendarDate end, RecordDateCallback callback) {
        Logger.logDebug();
        if (!isDevicePlayback() || handle == -1) return false;

        recordDateCallback = callback;

        // build query param
        if (deviceItem.upnp_ip != null && deviceItem.upnp_port != 0) {
            ClientCore.GetRecordDate(handle, deviceItem.upnp_ip, deviceItem.upnp_port,
                    start.toString(), end.toString(), deviceItem.isExtendValid(21, false) ? 1 : 0);
        }else{
            ClientCore.GetRecordDate(handle, "", 0,
                    start.toString(), end.toString(), deviceItem.isExtendValid(21, false) ? 1 : 0);
        }
        return true;
    }

    /**
     * Scans every slice for the window from time to one day later: a slice ending inside the
     * window raises the result to its end, and a slice spanning the window's end sets it to one
     * second before that end. E.g. slices ending at time+1h and time+3h give time+3h. Returns 0
     * outside the cloud modes, with no slices, or with no match.
     */
    public long findRecordEndTime(long time) {
        if(!isCloudUrlMode() && !isCloudTimeMode()) return 0;
        if (cloudRecord == null || CommonUtils.isListEmpty(cloudRecord.RecordList)) return 0;

        long ret = 0;
        for(RecordSlice slice : cloudRecord.RecordList) {
            if(ret == 0) {
                //当前片段的结束时间
                if(time <= slice.getEndTime() && slice.getEndTime() <= time+86400000L) {
                    ret = slice.getEndTime();
                } else if(slice.getStartTime() <= time+86400000L &&
                        slice.getEndTime() >= time+86400000L) {
                    // 当前片段跨天
                    ret = time + 86400000L - 1000;
                }
            }

            if(ret != 0) {
                //当前片段的结束时间
                if(time <= slice.getEndTime() && slice.getEndTime() <= time+86400000L) {
                    if(ret < slice.getEndTime()) {
                        ret = slice.getEndTime();
                    }
                } else if(slice.getStartTime() <= time + 86400000L
                        && slice.getEndTime() >= time + 86400000L) {
                    // 当前片段跨天
                    ret = time + 86400000L - 1000;
                }
            }
        }
        return ret;
    }

    /**
     * Returns time itself when a slice contains it; otherwise the earliest slice start within one
     * day after time. E.g. time 10:00 with slices 11:00–12:00 and 10:30–10:40 gives 10:30. Returns
     * 0 outside the cloud modes, with no slices, or with no match.
     */
    public long findRecordStartTime(long time) {
        if(!isCloudUrlMode() && !isCloudTimeMode()) return 0;
        if (cloudRecord == null || CommonUtils.isListEmpty(cloudRecord.RecordList)) return 0;

        long ret = 0;
        for(RecordSlice slice : cloudRecord.RecordList) {
            if(ret == 0) {
                //点在当前片段中
                if(time >= slice.getStartTime() && time <= slice.getEndTime()) {
                    ret = time;
                } else if(time <= slice.getStartTime() && slice.getStartTime() <= time+86400000L) {
                    ret = slice.getStartTime();
                }
            }

            if(ret != 0) {
                //点在当前片段中
                if(time >= slice.getStartTime() && time <= slice.getEndTime()) {
                    ret = time;
                } else if (time <= slice.getStartTime() && slice.getStartTime() <= time+86400000L) {
                    if(ret > slice.getStartTime()) {
                        ret = slice.getStartTime();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Same contract as queryRecordDates; the reply is matched in handleChannelEvent through
     * recordListRequest.
     */
    public boolean queryRecordList(CalendarDate request, RecordListCallback callback)
    {
        if (!isDevicePlayback() || handle == -1) return false;

        recordListRequest = new RecordListRequest(callback, request);

        // build query param
        if (deviceItem.upnp_ip != null && deviceItem.upnp_port != 0) {
            ClientCore.GetRecordList(handle, deviceItem.upnp_ip, deviceItem.upnp_port, request.toString(), deviceItem.isExtendValid(21, false) ? 1 : 0);
        }else{
            Logger.logDebugTagged("DevicePlayer", "---isExtendValid:" +deviceItem.isExtendValid(21, false));
            ClientCore.GetRecordList(handle, "", 0, request.toString(), deviceItem.isExtendValid(21, false) ? 1 : 0);
        }
        return true;
    }

    @Override
    public void stopPlay() {
        // The talk is stopped before the base stop; stopTalk does nothing unless live, with a
        // handle and a talk state other than 0.
        stopTalk();
        super.stopPlay();
    }

    /**
     * Talk state is reported only for live play; every other mode reads as 0.
     */
    public int getTalkState() {
        if(isLive()) {
            return talkState;
        }
        return 0;
    }

    public boolean isCloudTimeMode() {
        return playType == 4;
    }

    public boolean isCloudUrlMode() {
        return playType == 2;
    }

    public boolean isDevicePlayback() {
        return playType == 1;
    }

    public boolean isLive() {
        return playType == 0;
    }

    /**
     * Asks the local DAO for slices from one day before date to one day after, in seconds. A
     * non-empty result replaces cloudRecord; an empty one keeps any earlier list, which is then
     * reported, and a null result skips the callback. With finalDate set, only slices overlapping
     * its begin-to-end range are passed on.
     */
    public void queryCloudRecords(final CalendarDate date, final CalendarDate finalDate, final RecordSliceCallback callback) {
        // The one-day margin on each side catches slices that cross midnight in the device's zone.
        long beginMillis = date.getBeginMillis() - 86400000L;
        long endMillis = date.getEndMillis() + 86400000L;

        long beginTime = beginMillis / 1000;
        long endTime = endMillis / 1000;
        final RecordSlice query = new RecordSlice(getDeviceId(), beginTime, endTime);
        RecordSliceDao dao = RecordSliceDao.getInstance();
        if (dao != null) {
            dao.queryRecordSlices(query, new DaoTaskRunner.ListCallback() {
                @Override
                public void onResult(List data) {
                    if (data != null) {
                        if (data.size() > 0) {
                            cloudRecord = new CloudRecord();
                            cloudRecord.OffsetTime = deviceItem.offset_seconds * 1000;
                            cloudRecord.RecordList = data;
                        }
                        if (callback != null) {
                            if (cloudRecord == null) {
                                callback.onRecordSlices(date, null, 0, "");
                            } else {
                                if(finalDate != null) {
                                    List<RecordSlice> slices = new ArrayList<>();
                                    for (RecordSlice cslice : cloudRecord.RecordList) {
                                        if (finalDate.getBeginMillis() < cslice.getEndTime()
                                                && finalDate.getEndMillis() > cslice.getStartTime())
                                            slices.add(cslice);
                                    }
                                    callback.onRecordSlices(date, slices, deviceItem.offset_seconds, null);
                                } else {
                                    callback.onRecordSlices(date, cloudRecord.RecordList, cloudRecord.OffsetTime, null);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns what CloudApi.getRecordsByDate returns; the callback fires only on success, so
     * callback must not be null then. Each slice is moved by cloudtimeDiff and the daylight-saving
     * difference in hours (times 3600), e.g. diff 0 and 1 hour subtracts 3600. The existing list
     * object is refilled rather than replaced, and the same slices are then deleted from the local
     * DAO.
     */
    public boolean queryRecordsByDay(String deviceId, final CalendarDate query, final CalendarDate finalQuery, final RecordSliceCallback callback ){
        return CloudApi.getRecordsByDate(deviceId, channel, query, new CloudApi.RecordListCallback(){
            @Override
            public void onRecordList(int resultCode, final List<RecordSlice> slices, int cloudtimeDiff) {
                    if (ErrorCodes.isSuccess(resultCode)) {
                        timezoneOffsetHours = DateUtils.compareDaylightSaving(query.year(),query.month(),query.day(),deviceItem.time_zone);

                        for (RecordSlice slice : slices) {
                            slice.setStartTime(slice.start_time + cloudtimeDiff - timezoneOffsetHours * 3600L);
                            slice.setEndTime(slice.end_time + cloudtimeDiff - timezoneOffsetHours * 3600L);
                        }
                        if (cloudRecord == null) {
                            cloudRecord = new CloudRecord();
                            cloudRecord.OffsetTime = deviceItem.offset_seconds * 1000 - timezoneOffsetHours * 3600000L;
                            cloudRecord.RecordList = slices;
                        } else {
                            cloudRecord.OffsetTime = deviceItem.offset_seconds * 1000 - timezoneOffsetHours * 3600000L;
                            cloudRecord.RecordList.clear();
                            cloudRecord.RecordList.addAll(slices);
                        }
                        callback.onRecordSlices(query, cloudRecord.RecordList, deviceItem.offset_seconds, null);

                        RecordSliceDao dao = RecordSliceDao.getInstance();
                        if(dao != null) {
                            Logger.logDebugTagged("robin", "-------CloudRecordMgr--------1");
                            dao.deleteRecords(slices, new DaoTaskRunner.DoneCallback() {
                                @Override
                                public void onDone(boolean result) {
                                    Logger.logDebugTagged("robin", "-------CloudRecordMgr--------2");
                                }
                            });
                        }
                    }
                }
            });

    }

    /**
     * Only video slices count, and a slice covers start inclusive to end exclusive; outside the
     * cloud modes or with no slices it returns false.
     */
    public boolean hasRecordAt(long time) {
        if(!isCloudUrlMode() && !isCloudTimeMode()) return false;
        if (cloudRecord == null || CommonUtils.isListEmpty(cloudRecord.RecordList)) return false;

        for(RecordSlice slice : cloudRecord.RecordList) {
            if(!slice.isVideoRecord()) continue;
            if(slice.getStartTime() <= time && time < slice.getEndTime()){
                return true;
            }
        }
        return false;
    }


    /**
     * Data is sent only while live, with playState 3 and talkState 3; device type 2 uses the DVR
     * talk call.
     */
    public void sendTalkData(byte[] data, int len) 
    {
        if(handle == -1 || !isLive() || playState != 3) return;
        if (deviceItem == null || talkState != 3) {
            return;
        }
        if(deviceItem.type() == 2) {
            ClientCore.DVRTalkSendData(handle, data, len);
        } else {
            ClientCore.TalkSendData(handle, data, len);
        }
    }

    /** Live play connects with the default connect type (2) from now on. */
    public void useDefaultConnect() {
        useDefaultConnect = true;
    }

    /**
     * The live stream type stored for this device and channel (what startLive would use in place of
     * its argument), or -1 when none is stored.
     */
    public int skipStreamTypeSetting() {
        return DecodePrefs.getDecodeInt("videa_media_stream_type_live" + deviceId + "-" + channel, -1);
    }

    public void setSkipStreamTypeSetting(boolean skip) {
        skipStreamTypeSetting = skip;
    }

    /**
     * Any current play is stopped first, then playState 1 and onPlayInfo(1, 1) are set before the
     * request goes out.
     */
    protected void startCloudTimePlay(long start_time) {
        stopPlay();
        
        playState = 1;
        if (callback != null) {
            callback.onPlayInfo(1, 1);
        }
        
        requestPlay(new CloudTimePlayRequest(start_time));
    }

    protected void startCloudUrlPlay(long start_time) {
        stopPlay();
        
        playState = 1;
        if (callback != null) {
            callback.onPlayInfo(1, 1);
        }
        
        // The url is built from the device's cvr address only when none has been built yet.
        if (TextUtils.isEmpty(cloudPlaybackUrl)) {
            cloudPlaybackUrl = CloudApi.buildPlaybackUrl(deviceItem.cvr_addr, getDeviceId(), 0);
        }
        requestPlay(new CloudUrlPlayRequest(start_time, cloudPlaybackUrl));
    }




    @Override
    public void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        // cloud_record is restored only when the bundle's device_id equals this player's device
        // id, so one device's slices are not applied to another.
        if (bundle != null && bundle.containsKey("cloud_record")) {
            if (bundle.containsKey("device_id") && getDeviceId().equals(bundle.getString("device_id"))) {
                cloudRecord = (CloudRecord) (bundle.getSerializable("cloud_record"));
            }
        }
    }

    /**
     * Live (0) and other play types do nothing here; live play starts through startLive.
     */
    public void startPlayAt(long time)
    {
        switch(playType) {
        case 2: // cloud url
            startCloudUrlPlay(time);
            break;
        case 4: // cloud time
            startCloudTimePlay(time);
            break;
        case 1: // device playback
            startPlayback(DateUtils.formatUtc(time));
            break;
        }
    }

    protected void startPlayback(String time)
    {
        // The remote flag mirrors the extension-21 flag used by the record queries.
        PlaybackRequest request = new PlaybackRequest(time, deviceItem.isExtendValid(21, false) ? 1 : 0);
        request.set(deviceItem.upnp_ip, deviceItem.upnp_port);
        requestPlay(request);
    }

    /**
     * In live mode the choice is stored first, unless skipStreamTypeSetting, even when no switch
     * can happen now. A switch needs a handle, a non-cloud mode, playState 3 or 4, no change in
     * flight and a type other than -1; mediaType is updated only on Z_CHANGE_STREAM_OK.
     */
    public void changeStreamType(int streamType) {
        if (playType == 0 && !skipStreamTypeSetting) {
            DecodePrefs.putDecodeInt("videa_media_stream_type_live" + deviceId + "-" + channel, streamType);
        }

        if (handle == -1 || isCloudUrlMode() || isCloudTimeMode()) return;
        if (playState != 3 && playState != 4) return;

        if (pendingStreamType != -1 || streamType == -1) return;
        pendingStreamType = streamType;
        ClientCore.ChangeStream(handle, streamType);
    }

    @Override
    public void resumePlay() {
        if ((isDevicePlayback() || isCloudUrlMode() || isCloudTimeMode())) {
            super.resumePlay();
        }
    }

    /**
     * A stored type for this device and channel replaces the argument unless
     * skipStreamTypeSetting. The preference read happens before the playType check, so a non-live
     * call still reads it and then returns.
     */
    public void startLive(int streamType)
    {
        if (!skipStreamTypeSetting) {
            streamType = DecodePrefs.getDecodeInt("videa_media_stream_type_live" + deviceId + "-" + channel , streamType);
        }
        if(playType != 0) return;

        RealPlayRequest request = new RealPlayRequest(streamType);
        request.set(deviceItem.upnp_ip, deviceItem.upnp_port);
        // Connect type 2 when useDefaultConnect was called; otherwise 4 for device types 3 and 8
        // and 5 for all others.
        if(useDefaultConnect) {
            request.requestConnectType = 2;
        }else{
            if (deviceItem.type() == 3 || deviceItem.type() == 8) {
                request.requestConnectType = 4;
            } else {
                request.requestConnectType = 5;
            }
        }
        requestPlay(request);
    }

    /**
     * Needs live play with a handle, playState 3 and a talk not already at state 3. The
     * audio_encrypt parameter follows extension flag 18 (default true) and is set before the talk
     * starts; talkState 1 then waits for Z_START_TALK_OK or FAILED.
     */
    public void startTalk() {
        
        if(handle == -1 || !isLive() ||
                playState != 3) return;
        
        if (deviceItem == null || talkState == 3) {
            return;
        }

        if (deviceItem.isExtendValid(18, true)) {
            Logger.logDebugTagged("DevicePlayer", "audio_encrypt true");
            ClientCore.SetParams(handle, String.format("{\"audio_encrypt\":1}", 1));
        }
        else {
            Logger.logDebugTagged("DevicePlayer", "audio_encrypt false");
            ClientCore.SetParams(handle, String.format("{\"audio_encrypt\":0}", 0));
        }

        if(deviceItem.type() == 2) {
            ClientCore.StartDVRTalk(handle);
        } else {
            ClientCore.StartTalk(handle);
        }

        talkState = 1;
        if (callback != null) {
            callback.onPlayInfo(4, 1);
        }
    }

    /**
     * cloudRecord is saved whole, so it can be large; talk_state is written too.
     */
    @Override
    public void saveState(Bundle bundle) {
        bundle.putInt("talk_state", talkState);
        bundle.putSerializable("cloud_record", cloudRecord);
        super.saveState(bundle);
    }

    /**
     * Sets talkState 2 and waits for the stop reply; returns early when not live, with no handle,
     * or when talkState is already 0.
     */
    public void stopTalk(){
        if(handle == -1 || !isLive()) return;
        
        if (deviceItem == null || talkState == 0) {
            return;
        }

        if(deviceItem.type() == 2) {
            ClientCore.StopDVRTalk(handle);
        } else {
            ClientCore.StopTalk(handle);
        }
        talkState = 2;
        if (callback != null) {
            callback.onPlayInfo(4, 2);
        }
    }

    /**
     * Talk replies act only in the state that sent the request (1 for start, 2 for stop, 3 for
     * send), so a late reply cannot move talkState. Events handled here without calling the base
     * method, such as pause, resume and stream changes, get their playState change and callback
     * only from this method.
     */
    @Override
    protected void handleChannelEvent(ZEventCode event, String info) {
        int i = 0;

        switch (event) {
        case Z_START_PLAY_OK:
            super.handleChannelEvent(event, info);
            // Sound requested while starting (soundState 3) is opened now that play has started,
            // and soundState becomes 1.
            if(soundState == 3) {
                ClientCore.OpenSound(handle);
                soundState = 1;
            }
            break;
        case Z_STOP_PLAY_OK:
            // Stopping or a broken play ends any talk, so talkState goes back to 0 before the base
            // handling.
            talkState = 0;
            super.handleChannelEvent(event, info);
            break;
        case Z_PLAY_BROKEN:
            talkState = 0;
            super.handleChannelEvent(event, info);
            break;
        case Z_PAUSE_PLAY_OK:
            // Only playState 5 moves to 4; other states stay as they are.
            if(playState == 5) {
                playState  = 4;
            }
            if(callback != null) {
                callback.onPlayEvent(3, true, info);
            }
            break;
        case Z_RESUME_PLAY_OK:
            // A successful resume moves playState 6 to 3, a failed one moves 6 back to 4.
            if(playState == 6) {
                playState = 3;
            }

            if (callback != null) {
                callback.onPlayEvent(4, true, info);
            }
            break;
        case Z_RESUME_PLAY_FAILED:
            if(playState == 6) {
                playState = 4;
            }
            if (callback != null) {
                String reason = JsonUtil.parseString(info, "reason");
                callback.onPlayEvent(4, false, reason);
            }
            break;
        case Z_CHANGE_STREAM_OK:
            // The pending type becomes mediaType only on success; a failure just clears it, so a
            // new change can be requested.
            if (pendingStreamType != -1) {
                mediaType = pendingStreamType;
                pendingStreamType = -1;
            }
            if (callback != null) {
                callback.onPlayEvent(5, true, info);
            }
            break;
        case Z_CHANGE_STREAM_FAILED:
            if (pendingStreamType != -1) {
                pendingStreamType = -1;
            }
            if (callback != null) {
                String reason = JsonUtil.parseString(info, "reason");
                callback.onPlayEvent(5, false, reason);
            }
            break;
        case Z_START_TALK_OK:
            if(talkState == 1){
                talkState = 3;
                if(callback != null){
                    String desc = JsonUtil.parseString(info, "desc");
                    callback.onPlayEvent(8, true, desc);
                }
            }
            break;
        case Z_START_TALK_FAILED:
            if(talkState == 1){
                talkState = 0;
                if(callback != null){
                    String reason = JsonUtil.parseString(info, "reason");
                    callback.onPlayEvent(8, false, reason);
                }
            }
            break;
        case Z_STOP_TALK_OK:
            if(talkState == 2){
                talkState = 0;
                if(callback != null){
                    callback.onPlayEvent(9, true, info);
                }
            }
            break;
        case Z_STOP_TALK_FAILED:
            if(talkState == 2) {
                // A failed stop leaves the talk running, so the state returns to 3.
                talkState = 3;
                if (callback != null) {
                    String reason = JsonUtil.parseString(info, "reason");
                    callback.onPlayEvent(9, false, reason);
                }
            }
            break;
        case Z_SEND_TALK_FAILED:
            if(talkState == 3) {
                if (callback != null) {
                    String reason = JsonUtil.parseString(info, "reason");
                    callback.onPlayEvent(10, false, reason);
                }
            }
            break;
        case Z_GET_RECORD_DATE_OK:
            ArrayList<CalendarDate> dates = new ArrayList<CalendarDate>();

            // A parse error is printed and the dates parsed so far are still delivered with a null
            // reason.
            try {
                JSONObject o = new JSONObject(info);
                JSONArray ary = o.getJSONArray("record_date");
                for (; ary != null && i < ary.length(); i++) {
                    dates.add(CalendarDate.fromString(ary.getJSONObject(i).getString("date")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (recordDateCallback != null) {
                recordDateCallback.onRecordDates(dates, null);
                recordDateCallback = null;
            }
            break;
        case Z_GET_RECORD_DATE_FAILED:
            if (recordDateCallback != null) {
                String reason = JsonUtil.parseString(info, "reason");
                recordDateCallback.onRecordDates(null, reason);
                recordDateCallback = null;
            }
            break;
        case Z_GET_RECORD_LIST_OK:
            CalendarDate req_date = null;
            ArrayList<LocalRecordSlice> slices = null;
            // On a parse error req_date and slices may stay null, and they are still delivered
            // with a null reason.
            try {
                JSONObject o = new JSONObject(info);
                req_date = CalendarDate.fromString(o.getString("date"));
                slices = JsonUtil.parseItemList(o, "play_list", LocalRecordSlice.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            /**
             * 回调
             */
            if (recordListRequest != null && recordListRequest.callback != null) {
                recordListRequest.callback.onRecordList(req_date, slices, 0, null);
                recordListRequest = null;
            }
            break;
        case Z_GET_RECORD_LIST_FAILED:
            if (recordListRequest != null && recordListRequest.callback != null) {
                String reason = JsonUtil.parseString(info, "reason");
                // The failure is reported against the date stored when the query was made.
                recordListRequest.callback.onRecordList(recordListRequest.request, null, 0, reason);
                recordListRequest = null;
            }
            break;
        default:
            super.handleChannelEvent(event, info);
            break;
        }
    }

    /**
     * config must be the request subclass for the current playType, since each case casts it. For
     * the cloud modes the video slice holding the start becomes CurrSlice and OffsetTime is
     * subtracted; e.g. start 1,000,000 ms with OffsetTime 200,000 sends 800,000. With no
     * cloudRecord the start is sent unchanged and CurrSlice stays null.
     */
    @Override
    protected void applyConfig(StreamConfig config) {
        switch(playType) {
        case 0: // live
            RealPlayRequest rpr = (RealPlayRequest)config;
            ClientCore.StartRealPlay(handle, config.timeout, config.streamType, rpr.getIp(), rpr.port, rpr.requestConnectType);
            mediaType = config.streamType;
            break;
        case 1: // device playback
            PlaybackRequest pb = (PlaybackRequest)config;
            Logger.logDebugMessage("timeout = " + config.timeout + " -- starttime = " + pb.starttime + " -- ip = " + pb.getIp() + " -- port = " + pb.port);
            ClientCore.StartPlayBack(handle, config.timeout, pb.starttime, pb.getIp(), pb.port, config.streamType, pb.remote);
            mediaType = config.streamType;
            break;
        case 2: // cloud url
            CloudUrlPlayRequest cup = (CloudUrlPlayRequest)config;
            long startTime;
            if (cloudRecord != null) {
                playbackState = new PlaybackState(cup.starttime);
                for (RecordSlice slice : cloudRecord.RecordList) {
                    if (!slice.isVideoRecord()) continue;
                    if (slice.getStartTime() <= cup.starttime && cup.starttime <= slice.getEndTime()) {
                        playbackState.CurrSlice = slice;
                        break;
                    }
                }
                startTime = playbackState.StartTime - cloudRecord.OffsetTime;
            } else {
                playbackState = new PlaybackState(cup.starttime);
                startTime = playbackState.StartTime;
            }
            String ds = DateUtils.formatUtc(startTime);
            // The url gets start_time as a UTC string and encrypt=1, separated by semicolons.
            String url = cup.url + ";start_time=" + ds + ";encrypt=1";
            Logger.logDebugMessage("timeout = " + config.timeout + " -- url = " + url);
            ClientCore.StartCloudPlay(handle, config.timeout, url);
            mediaType = config.streamType;
            break;
        case 4: // cloud time
            CloudTimePlayRequest ctpr = (CloudTimePlayRequest)config;
            if (cloudRecord != null) {
                playbackState = new PlaybackState(ctpr.starttime);
                for (RecordSlice slice : cloudRecord.RecordList) {
                    if (!slice.isVideoRecord()) continue;
                    if (slice.getStartTime() <= ctpr.starttime && ctpr.starttime <= slice.getEndTime()) {
                        playbackState.CurrSlice = slice;
                        break;
                    }
                }
                startTime = playbackState.StartTime - cloudRecord.OffsetTime;
            } else {
                playbackState = new PlaybackState(ctpr.starttime);
                startTime = playbackState.StartTime;
            }
            // Cloud-time play takes whole seconds as a string, and the offset is offset_seconds
            // minus the daylight-saving hours times 3600.
            String startTimeStr = (startTime / 1000) + "";
            Logger.logDebugMessage("timeout = " + config.timeout + " -- startTime = " + startTimeStr  + " -- offset_seconds = " + deviceItem.offset_seconds);
            ClientCore.StartAppCloudPlay(handle, config.timeout, startTimeStr, (int)deviceItem.offset_seconds-(timezoneOffsetHours * 3600));
            mediaType = config.streamType;
            break;
        }
    }

    /**
     * Snaps time to the start of the first main-type slice that contains it, starts up to 15 s
     * after it, or ended up to 15 s before it. E.g. slice 100,000–200,000 and time 210,000 gives
     * 100,000. Otherwise, or outside the cloud modes, time is returned as is.
     */
    public long alignToRecord(long time) {
        if(!isCloudUrlMode() && !isCloudTimeMode()) return time;
        if (cloudRecord == null || CommonUtils.isListEmpty(cloudRecord.RecordList)) return time;

        for(RecordSlice slice : cloudRecord.RecordList) {
            if(slice.isTypeMainRecord()){
                if(slice.getStartTime() <= time && time <= slice.getEndTime()) return slice.getStartTime();
                if(slice.getStartTime() > time && slice.getStartTime()-time <= 15*1000) return slice.getStartTime();
                if(slice.getEndTime() < time && time-slice.getEndTime() <= 15*1000) return slice.getStartTime();
            }
        }
        return time;
    }

    /**
     * pos is the play position in milliseconds since StartTime. When StartTime plus Increment plus
     * pos leaves CurrSlice, it walks the list in that direction to the next normal-type slice that
     * leaves a gap and jumps over it. E.g. CurrSlice 0–100, next slice 150–200, StartTime 0 and
     * pos 120 give curr 120, a change of 50, a return of 170 and Increment 50. Returns 0 before
     * any cloud start.
     */
    public long nextPlaybackTime(long pos) {
        if (playbackState == null) return 0;
        if (playbackState.CurrSlice == null) return playbackState.StartTime + pos;
        long curr = playbackState.StartTime + playbackState.Increment + pos;
        if(playbackState.CurrSlice.getStartTime() > curr
                || curr > playbackState.CurrSlice.getEndTime()){
            boolean forward = playbackState.CurrSlice.getEndTime() < curr;
            // The walk depends on RecordList order, since neighbours are found by index from
            // CurrSlice.
            int i = cloudRecord.RecordList.indexOf(playbackState.CurrSlice);
            i = forward ? i+1 : i-1;
            while(i >= 0 && i < cloudRecord.RecordList.size()){
                RecordSlice slice = cloudRecord.RecordList.get(i);
                if(slice.isTypeNormalRecord()){
                    long change = 0;
                    if(forward && curr < slice.getStartTime()){
                        change = slice.getStartTime() - playbackState.CurrSlice.getEndTime();
                    }
                    if(!forward && slice.getEndTime() < curr){
                        change = slice.getEndTime() - playbackState.CurrSlice.getStartTime();
                    }
                    if(change != 0){
                        playbackState.Increment += change;
                        playbackState.CurrSlice = slice;
                        return curr + change;
                    }
                }
                i = forward ? i+1 : i-1;
            }
        }
        return curr;
    }

    /**
     * Device playback is not ready while playState is 1 or 6, the cloud modes only while it is 6;
     * live uses the base rule.
     */
    @Override
    protected boolean isReadyToPlay() {
        switch(playType) {
        case 1: // device playback
            return playState != 1 && playState != 6;
        case 2: // cloud url
        case 4: // cloud time
            return playState != 6;
        default:
            return super.isReadyToPlay();
        }
    }

    @Override
    public void pausePlay() {
        // Live play cannot be paused; only the playback and cloud modes reach the base method.
        if ((isDevicePlayback() || isCloudUrlMode() || isCloudTimeMode())) {
            super.pausePlay();
        }
    }
}
