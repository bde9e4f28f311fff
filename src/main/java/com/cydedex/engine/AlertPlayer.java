/*
 * Plays one alarm's recorded clip through ClientCore and turns the core's playback events into
 * player states and listener reports. createHandle opens the alert handle and applies the alarm's
 * AES key, playFromTime starts playback at a given time through applyConfig, and
 * handleChannelEvent moves playState and soundState as pause, resume and finish arrive. filePath
 * is shared by createHandle, setFilePath and applyConfig, so the path it holds when playback
 * starts is the one used.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;

import account.DeviceManager;

import app.util2.JsonUtil;

public class AlertPlayer extends VideoPlayer {
    private AlarmItem alarmItem;
    private String filePath = "";
    private int playHandle = -1;

    public AlertPlayer(AlarmItem alarmItem) {
        this.alarmItem = alarmItem;
        // Fills an empty video_url from video_file_url on the caller's own AlarmItem, so the
        // change is visible outside this player.
        if (TextUtils.isEmpty(alarmItem.video_url)) {
            alarmItem.video_url = alarmItem.video_file_url;
        }
    }

    @Override
    protected int createHandle(int mode) {
        // A non-empty local path replaces filePath; otherwise the value from setFilePath, or the
        // initial empty string, goes to the core.
        if (!TextUtils.isEmpty(alarmItem.locale_video_file_path)) {
            filePath = alarmItem.locale_video_file_path;
        }
        // The device lookup may answer only after this returns, so the play handle is created
        // here rather than in its callback.
        DeviceManager.getInstance().getDeviceAsync(this.alarmItem.from_id,
                new DeviceManager.DeviceItemCallback() {

                    @Override
                    public void onDevice(DeviceItem item) {
                        if (item != null) {
                            item.isExtendValid(24, false);
                        }
                    }
                });

        playHandle = ClientCore.CreateAlertPlayHandle(0, filePath, AlertPlayer.this, 0);

        // With no key, no parameters are set on the handle.
        if (!TextUtils.isEmpty(alarmItem.aes_key)) {
            ClientCore.SetParams(playHandle, String.format("{\"aes_key\":\"%s\"}", alarmItem.aes_key));
        }
        return playHandle;
    }

    @Override
    protected void onPlayStartFailed(ZEventCode code, String rawMsg) {

    }

    public void playFromTime(String startTime) {
        if (handle == -1) {
            return;
        }

        // Only states 0, 2 and 4 may start playback; for example state 3 returns here while state
        // 4 continues.
        if (playState != 2 && playState != 4) {
            if (playState != 0) {
                return;
            }
        }
        StartTimeParams params = new StartTimeParams(startTime);
        // The core call runs before playState becomes 1 and the listener gets onPlayInfo(1, 1).
        applyConfig(params);
        playState = 1;

        if (callback != null) callback.onPlayInfo(1, 1);
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    @Override
    protected void handleChannelEvent(ZEventCode code, String rawMsg) {
        switch (code) {
            case Z_START_PLAY_OK:
                super.handleChannelEvent(code, rawMsg);
                openSound();
                break;
            case Z_PAUSE_PLAY_OK:
                // Only state 5 moves to 4, but the listener is told of the pause in any state.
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
                    // The listener gets only the "reason" field of the JSON message, not the whole
                    // message.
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
        // The cast makes StartTimeParams the only config accepted; its start time string goes to
        // the core unchanged.
        StartTimeParams params = (StartTimeParams) config;
        ClientCore.StartAlertPlay(handle, filePath, params.starttime);
    }

    class StartTimeParams extends StreamConfig {
        private static final long serialVersionUID = 1L;
        public String starttime;

        public StartTimeParams(String starttime) {
            this.starttime = starttime;
        }
    }
}
