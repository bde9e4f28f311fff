/*
 * Plays a cloud-stored recording of one device over a time range through a native fast-cloud
 * handle. createHandle opens the handle and sets the device key and a flash_back flag. playRange
 * builds or reuses the playback URL and wraps it with the range in a CloudPlayRequest, which
 * applyConfig turns into JSON for the native start call. Channel events then update the playState
 * and soundState inherited from VideoPlayer and are passed on to the callback, and events not
 * handled here go to the base class.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.CloudApi;

import app.util2.DateUtils;
import app.util2.JsonUtil;

public class FastCloudPlayer extends VideoPlayer
{
    private String playUrl = null;
    private DeviceItem device;
    private int channel;
    private String deviceId;
    
    public FastCloudPlayer(DeviceItem item, int channel, String deviceId){
        device = item;
        this.channel = channel;
        this.deviceId = deviceId;
    }
    
    @Override
    protected int createHandle(int type)
    {
        // The type argument is not used, so the handle is created the same way whatever type is
        // asked for.
        int handle = ClientCore.CreateFastCloudPlayHandle(0, deviceId, this, 0);
        // The key is set only when the device has one; otherwise the handle gets no aes_key
        // parameter.
        if (!TextUtils.isEmpty(device.aes_key)) {
            ClientCore.SetParams(handle, String.format("{\"aes_key\":\"%s\"}", device.aes_key));
        }
        ClientCore.SetParams(handle, String.format("{\"flash_back\":%d}", 1));
        return handle;
    }

    @Override
    protected void onPlayStartFailed(ZEventCode event, String params) {

    }

    @Override
    protected void handleChannelEvent(ZEventCode event, String params) {
        switch (event)
        {
            case Z_START_PLAY_OK:
                super.handleChannelEvent(event, params);
                break;
            case Z_PLAY_FINISH:
                // The end of the range resets both play and sound state to 0 and is reported
                // through onError with code 2, not as a play event.
                playState = 0;
                soundState = 0;
                if (callback != null) {
                    callback.onError(2, params);
                }
                break;
            case Z_PAUSE_PLAY_OK:
                // Only state 5 becomes 4; from any other state the pause is still reported but the
                // state is kept.
                if (playState == 5) {
                    playState = 4;
                }
                if (callback != null) {
                    callback.onPlayEvent(3, true, params);
                }
                break;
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
    
    public void playRange(long start, long end) {
        playState = 1;
        if (callback != null)
            callback.onPlayInfo(1, 1);

        // The URL is built on the first call and kept in playUrl, so later ranges reuse it.
        if (TextUtils.isEmpty(playUrl))
            playUrl = CloudApi.buildPlaybackUrl(device.cvr_addr, device.physical_id, 0);

        // Without a handle nothing is sent, but the state and callback above have already been
        // updated by then.
        if (handle == -1)
            return;

        applyConfig(new CloudPlayRequest(playUrl, start, end));
    }

    @Override
    protected void applyConfig(StreamConfig configuration) {
        // Only a CloudPlayRequest is accepted here; any other StreamConfig fails with
        // ClassCastException.
        CloudPlayRequest req = (CloudPlayRequest) configuration;
        
        JSONObject js = new JSONObject();
        try {
            String starttime = DateUtils.formatUtc(req.startTime);
            String enttime = DateUtils.formatUtc(req.endTime);
            js.put("server_url", req.serverUrl);
            js.put("start_time", starttime);
            js.put("end_time", enttime);
            js.put("encrypt", 1);
            js.put("speed", 2700);
            Logger.logDebugMessage("timeout = " + configuration.timeout + " -- params = " + js.toString());
            ClientCore.StartFastCloudPlay(handle, req.timeout, js.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Carries the URL and the range ends from playRange to applyConfig; the timeout passed to the
     * native call is the field inherited from StreamConfig.
     */
    class CloudPlayRequest extends StreamConfig {
        private static final long serialVersionUID = 1L;
        public String serverUrl;
        public long startTime;
        public long endTime;
        
        public CloudPlayRequest(String serverUrl, long start, long end){
            super();
            this.serverUrl = serverUrl;
            this.startTime = start;
            this.endTime = end;
        }
        
    }

}
