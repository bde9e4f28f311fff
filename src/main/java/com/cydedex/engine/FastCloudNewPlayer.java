/*
 * Plays back a time range from one device channel through ClientCore. createHandle opens a device
 * handle and sets its AES key and flash_back flag; playRange marks playback as starting and passes
 * a TimeRangeParams to applyConfig, which turns the range into the JSON that StartFastCloudPlay2
 * takes; handleChannelEvent then tracks pause, resume and finish.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.JsonUtil;

public class FastCloudNewPlayer extends VideoPlayer {
    private int channel;
    private String filePath;
    private DeviceItem device;

    public FastCloudNewPlayer(DeviceItem d, int chan, String path) {
        device = d;
        channel = chan;
        filePath = path;
    }

    @Override
    protected int createHandle(int mode) {
        boolean isH265 = device != null && device.isExtendValid(24, false);
        // The first argument is 1 only for a device that is not on the new platform; the last is 1
        // when extend flag 24 is set.
        int addr = ClientCore.CreateDeviceHandle(device != null && !device.isNewPlatformDevice() ? 1 : 0, device.physical_id, channel, this, 5, (isH265 ? 1 : 0));

        if (!TextUtils.isEmpty(device.aes_key)) {
            ClientCore.SetParams(addr, String.format("{\"aes_key\":\"%s\"}", device.aes_key));
        }
        // flash_back is set to 1 on every handle, after the optional key.
        ClientCore.SetParams(addr, String.format("{\"flash_back\":%d}", 1));
        return addr;
    }

    public void playRange(long start, long end) {
        playState = 1;
        if (callback != null) callback.onPlayInfo(1, 1);

        if (handle == -1) {
            return;
        }

        applyConfig(new TimeRangeParams(start, end));
    }

    @Override
    protected void onPlayStartFailed(ZEventCode code, String rawMsg) {

    }

    @Override
    protected void handleChannelEvent(ZEventCode code, String rawMsg) {
        switch (code) {
        // Unlike AlertPlayer, no sound is opened after a start.
        case Z_START_PLAY_OK:
            super.handleChannelEvent(code, rawMsg);
            break;
        case Z_PAUSE_PLAY_OK:
            if (playState == 5) {
                playState = 4;
            }

            if (callback != null) callback.onPlayEvent(3, true, rawMsg);
            break;
        case Z_RESUME_PLAY_OK:
            if (playState == 6) {
                playState = 3;
            }
            if (callback != null) callback.onPlayEvent(4, true, rawMsg);
            break;
        case Z_RESUME_PLAY_FAILED:
            if (playState == 6) {
                playState = 4;
            }
            if (callback != null) {
                String reason = JsonUtil.parseString(rawMsg, "reason");
                callback.onPlayEvent(4, false, reason);
            }
            break;
        case Z_PLAY_FINISH:
            playState = 0;
            soundState = 0;
            if (callback != null) callback.onError(2, rawMsg);
            break;
        default:
            super.handleChannelEvent(code, rawMsg);
            break;
        }
    }

    @Override
    protected void applyConfig(StreamConfig config) {
        // Only TimeRangeParams is accepted; any other StreamConfig fails the cast.
        TimeRangeParams params = (TimeRangeParams) config;

        JSONObject object = new JSONObject();
        try {
            // Integer division turns milliseconds into whole seconds as strings; 90500 and 120999
            // become "90" and "120".
            String start_time = "" + params.startTime/1000;
            String end_time = "" + params.endTime/1000;
            object.put("file_path", filePath);
            object.put("start_time", start_time);
            object.put("end_time", end_time);
            object.put("timezone", device.offset_seconds);

            Logger.logDebugMessage("timeout = "+config.timeout + " -- params = " + object.toString());
            // The play call sits inside the try, so if any put throws, nothing is started and the
            // exception is only printed.
            ClientCore.StartFastCloudPlay2(handle, config.timeout, object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class TimeRangeParams extends StreamConfig {
        private static final long serialVersionUID = 1L;
        public long startTime;
        public long endTime;

        public TimeRangeParams(long startT, long endT) {
            startTime = startT;
            endTime = endT;
        }
    }
}
