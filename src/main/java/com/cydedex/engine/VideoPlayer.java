/*
 * Wraps one ClientCore playback handle and relays its decoded audio, video and channel events to a
 * single VideoCallback. create or createWithMode runs first: it gets the handle from the
 * subclass's createHandle, records the player in a static handle map and registers with the
 * bandwidth classifier. Native code pushes frames through the On* methods, which forward them at
 * once. Channel events are posted to eventHandler and processed on the creating thread, where
 * handleChannelEvent advances the integer play, sound and record states that the public commands
 * check before issuing ClientCore calls. release undoes create and discards queued events.
 */
package com.cydedex.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.JsonUtil;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.libcore.ChannelObserver;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.support.util.Logger;

import java.io.Serializable;
import java.util.HashMap;

import app.video.VideoCallback;

/**
 * 视频播放基类
 */
@SuppressLint("HandlerLeak")
public abstract class VideoPlayer implements ChannelObserver, ConnectionClassManager.ConnectionClassStateChangeListener {
    // keep video layout width and height
    protected int videoWidth = 0;
    /**
     * videoWidth and videoHeight hold the last frame size reported to the callback. Both start at
     * 0, so the first frame always triggers onVideoSize, and Z_DESTROY_HANDLE_OK sets them back to
     * 0.
     */
    protected int videoHeight = 0;

    /**
     * Commands and events move it. stopPlay sets 2, pausePlay moves 3 to 5 and resumePlay moves 4
     * to 6. The first raw or YUV data moves 1 to 3, and the start, broken, finish and stop events
     * set it as traced in handleChannelEvent. Frames are forwarded only while it is 3.
     */
    protected int playState = 0;        // 播放状态
    /**
     * Moves 0 to 1 in openSound, 1 to 3 on Z_OPEN_SOUND_OK, 3 to 2 in closeSound and 2 to 0 on
     * Z_CLOSE_SOUND_OK. A failed open returns 1 to 0.
     */
    protected int soundState = 0;       // 声音状态

    /*播放传输通道*/
    protected int connectionType = -1;
    /*播放流*/
    protected int handle = -1;

    /**
     * Set by create and createWithMode, and set to null when Z_DESTROY_HANDLE_OK is handled, after
     * which the null-checked paths stop reporting.
     */
    protected VideoCallback callback = null;
    /**
     * Static, so all players share it. Each handle other than -1 (boxed as Integer) maps to its
     * player; create adds the entry and release removes it.
     */
    private static HashMap playersByHandle = new HashMap();

    /**
     * Allows one first-frame notification per session. The handler resets it on failure, broken,
     * stop and finish events, so a restarted stream reports again.
     */
    protected boolean firstFrameReceived = false;

    private long timestamp = 0;
    private double bandwidth = 0;
    // connection detect
    private ConnectionClassManager connectionClassManager;
    /**
     * Both come from library singletons in create. The handler starts sampling when arg1 is 24,
     * and stops sampling and resets the manager when arg1 is 25, 26 or 27.
     */
    private DeviceBandwidthSampler bandwidthSampler;

    /*录制状态指示*/
    private int recordState = 0;

    @Override
    public void OnAbsoluteTime(int nAbsTime) {
        // Forwarded without checking playState or callback.
        callback.OnAbsoluteTime(nAbsTime);
    }

    @Override
    public void OnAudioData(byte[] raw, int length) {
        // Audio reaches the callback only when playState is 3, sound has been confirmed open
        // (state 3 after Z_OPEN_SOUND_OK) and the chunk is at most 320 bytes; a 640-byte buffer,
        // for example, is dropped whole.
        if (playState == 3 && callback != null) {
            if (soundState == 3 && length <= 320) {
                callback.onStreamData(raw, length);
            }
        }
    }

    @Override
    public void OnChannelEvent(int channelID, String result, int event) {
        // Runs on the thread the native layer calls from. The text goes in obj and channelID in
        // arg1 of a what=1 message, and the handler reads arg1 both as a ZEventCode ordinal and as
        // the bandwidth code; the event parameter is not used.
        Logger.logDebugMessage("code = " + channelID + " -- content = " + result);
        Message msg = eventHandler.obtainMessage(1, result);
        msg.arg1 = channelID;
        eventHandler.sendMessage(msg);
    }

    @Override
    public void OnRGBData(int[] data, int width, int height, int abs_ms) {
        if (playState == 3 && callback != null) {
            // A size change is reported before the frame of that size; 640x360 followed by
            // 1280x720 gives one onVideoSize(1280, 720), then the frame.
            if (videoWidth != width || videoHeight != height) {
                videoWidth = width;
                videoHeight = height;

                callback.onVideoSize(width, height);
            }

            callback.onRgbFrame(data, abs_ms);
        }
    }

    @Override
    public void OnRawData(byte[] raw, int length, int abs_ms) {
        // Data arriving while start is pending (state 1) moves the state to 3, possibly before
        // Z_START_PLAY_OK arrives. That is why handleChannelEvent accepts both 1 and 3 for start
        // events.
        if (playState == 1) {
            playState = 3;
        }

        if (playState == 3 && callback != null) {
            callback.onRawData(raw, length, abs_ms);
        }
    }

    @Override
    public void OnVideoData(byte[] y, byte[] u, byte[] v, int width, int height, int abs_ms) {
        // Same promotion from 1 to 3 as in OnRawData.
        if (playState == 1) {
            playState = 3;
        }

        if (playState == 3 && callback != null) {
            if (videoWidth != width || videoHeight != height) {
                videoWidth = width;
                videoHeight = height;

                callback.onVideoSize(width, height);
                try {
                    // Holds the calling native thread for 10 ms after announcing a new size and
                    // before passing on that frame. An interrupt is only printed, and the frame is
                    // still delivered.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The first frame of a session posts what=2 with arg1 16, so onPlayEvent(16, true,
            // ...) runs on the handler thread rather than on the decoding thread.
            if (!firstFrameReceived) {
                Logger.logDebugMessage("receive first frame data");
                firstFrameReceived = true;
                Message msg = eventHandler.obtainMessage(2, "j_receive_first_video_frame");
                msg.arg1 = 16;
                eventHandler.sendMessage(msg);
            }

            callback.onVideoFrame(y, u, v, abs_ms);
        }
    }

    /**
     * Built in a field initializer with the no-argument constructor, so it binds to the Looper of
     * the thread that constructs the player. All channel-event state changes are serialized on
     * that thread.
     */
    final Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String result = (String) msg.obj;
                // arg1 indexes ZEventCode.values() by ordinal; a value outside that range throws
                // ArrayIndexOutOfBoundsException here.
                ZEventCode event = ZEventCode.values()[msg.arg1];
                // State updates and callback reports happen before the switch below. So
                // onPlayStartFailed sees playState already at 0 and connectionType at -1 whenever
                // the prior state was 1 or 3.
                handleChannelEvent(event, result);

                switch (event) {
                    case Z_START_PLAY_FAILED:
                        onPlayStartFailed(event, result);
                        // 继续执行，重置首帧标记
                    case Z_PLAY_BROKEN:
                    case Z_STOP_PLAY_OK:
                    case Z_PLAY_FINISH:
                    case Z_RESUME_PLAY_FAILED:
                        firstFrameReceived = false;
                        break;
                }
            } else if (msg.what == 2) {
                String desc = (String) msg.obj;
                // what=2 comes only from OnVideoData, where arg1 is 16.
                callback.onPlayEvent(msg.arg1, true, desc);
            }

            Logger.logDebugMessage("args = " + msg.arg1);
            // Runs for both message kinds. For what=1 arg1 is the channel id; for what=2 it is 16,
            // which falls to default.
            switch (msg.arg1) {
                case 24:
                    bandwidthSampler.startSampling();
                    break;
                case 25:
                case 26:
                case 27:
                    bandwidthSampler.stopSampling();

                    // Also clears the manager's accumulated bandwidth estimate, so the next
                    // sampling session starts from none.
                    connectionClassManager.reset();
                    break;
                default:
                    break;
            }
        }

    };

    public int getSoundState() {
        return soundState;
    }

    public int getRecordState() {
        return recordState;
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        // Issues StopPlay whatever the current state, then sets 2. Z_STOP_PLAY_OK later moves 2 to
        // 0. Info kind 1 carries playState, kind 2 soundState and kind 16 recordState.
        ClientCore.StopPlay(handle);
        playState = 2;
        if (callback != null) {
            callback.onPlayInfo(1, playState);
        }
    }

    /**
     * 停止录制
     */
    public void stopRecord() {
        // 停止录制
        if (handle != -1 && recordState == 3) {
            // Stops only a confirmed recording (state 3). startRecord moves 0 to 1,
            // Z_START_RECORD_OK moves 1 to 3 and this moves 3 to 2. Z_RECORD_OK, Z_RECORD_FAILED
            // and Z_RECORD_BROKEN then set 0 whatever the prior state.
            ClientCore.StopRecord(handle);
            recordState = 2;
            if (callback != null) {
                callback.onPlayInfo(16, recordState);
            }
        }
    }

    /**
     * 释放播放资源信息
     */
    protected void release() {
        // Unregistering comes first, so no bandwidth-state callbacks reach a player being torn
        // down.
        if (connectionClassManager != null) {
            connectionClassManager.remove(this);
        }

        //  停止录制
        stopRecord();

        // 停止播放
        stopPlay();

        // Record and play are stopped above while the handle is still valid. Only then is the
        // handle destroyed, removed from the static map and set to -1, which turns later
        // handle-checked commands into no-ops and makes a second release skip this block.
        if (handle != -1) {
            ClientCore.DestroyHandle(handle);
            playersByHandle.remove(handle);
            handle = -1;

            if (callback != null) {
                callback.onPlayEvent(17, false, "j_from_VideoPlayer_onDestroy");
            }
        }

        // 删除未处理事件
        if (eventHandler != null) {
            // Discards queued channel events, including any pending Z_STOP_PLAY_OK or
            // Z_DESTROY_HANDLE_OK, so none are handled for this player after release.
            eventHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 基类封装播放操作
     *
     * @param callback 播放回调
     */
    public void create(VideoCallback callback) {
        Logger.logDebug();
        this.callback = callback;
        // -1 means no handle. The player then stays out of the map, but onPlayEvent(15, true, ...)
        // is sent in either case.
        handle = createHandle(0);
        connectionClassManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();
        // Registers whatever the handle value; release removes the registration.
        connectionClassManager.register(this);

        if (handle != -1)
            playersByHandle.put(handle, this);
        if (this.callback != null) {
            this.callback.onPlayEvent(15, true, "j_create_device_handle");
        }
    }

    /**
     * 关闭声音
     */
    public void closeSound() {
        // Requires playState 3 and sound confirmed open. Sets 2 and waits for Z_CLOSE_SOUND_OK to
        // reach 0.
        if (handle != -1 && playState == 3 && soundState == 3) {
            ClientCore.CloseSound(handle);
            soundState = 2;
            if (callback != null) {
                callback.onPlayInfo(2, soundState);
            }
        }
    }

    /**
     * Empty. saveState stores soundState under "audio_state", but nothing here reads it back.
     */
    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Same sequence as create but passes mode to createHandle; create is this with mode 0.
     */
    public void createWithMode(VideoCallback callback, int mode) {
        Logger.logDebug();
        this.callback = callback;
        handle = createHandle(mode);
        connectionClassManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();
        connectionClassManager.register(this);

        if (handle != -1)
            playersByHandle.put(handle, this);
        if (this.callback != null) {
            this.callback.onPlayEvent(15, true, "j_create_device_handle");
        }
    }

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
        // Only logs; the quality is neither stored nor acted on.
        Logger.logDebugMessage("bandwidthstate:" + bandwidthState.toString());
    }

    /**
     * 恢复播放
     */
    public void resumePlay() {
        // Accepts only state 4. The state becomes 6 before ResumePlay is issued, and the callback
        // gets info kind 1.
        if (handle != -1 && playState == 4) {
            playState = 6;
            ClientCore.ResumePlay(handle);
            if (callback != null) {
                callback.onPlayInfo(1, playState);
            }
        }
    }

    public void saveState(Bundle outState) {
        outState.putInt("audio_state", soundState);
    }

    public void setDecodeMode(boolean ispress, int speed) {
        int nPress = 0;
        if (ispress) nPress = 1;
        // Maps the flag to 1 or 0. The call takes no handle, so the setting is not tied to this
        // player's handle.
        ClientCore.SetDecodeMode(nPress, speed);
    }

    /**
     * 处理ChannelEvent
     * @param event   事件码
     * @param result  事件描述
     */
    protected void handleChannelEvent(ZEventCode event, String result) {
        // Most cases change a state only from the value its command set, so a late or duplicate
        // event is ignored. Finish, record broken/ok/failed and destroy apply unconditionally.
        switch (event) {
            // 启动播放成功
            case Z_START_PLAY_OK: {
                if (playState == 1 || playState == 3) {
                    playState = 3;
                    // result is parsed as JSON. "desc" becomes the callback text, and "conn_type"
                    // is mapped by resolveConnectionType to 0 through 4 or -1.
                    String desc = JsonUtil.parseString(result, "desc");
                    int nConnect = JsonUtil.parseInt(result, "conn_type");
                    connectionType = resolveConnectionType(nConnect);
                    if (callback != null) {
                        callback.onPlayEvent(1, true, desc);
                    }
                }
                break;
            }

            // 启动播放失败
            case Z_START_PLAY_FAILED: {
                if (playState == 1 || playState == 3) {
                    playState = 0;
                    connectionType = -1;
                    if (callback != null) {
                        String reason = JsonUtil.parseString(result, "reason");
                        callback.onPlayEvent(1, false, reason);
                    }
                }
                break;
            }
            // 播放中断
            case Z_PLAY_BROKEN: {
                if (playState == 3) {
                    // A broken stream returns to 1, the pending-start value, so the next raw or
                    // YUV frame moves it back to 3.
                    playState = 1;
                    connectionType = -1;
                    if (callback != null) {
                        String reason = JsonUtil.parseString(result, "reason");
                        callback.onError(1, reason);
                    }
                }
                break;
            }
            // 播放结束
            case Z_PLAY_FINISH: {
                // Applies from any state and reports through onError kind 2 rather than
                // onPlayEvent.
                playState = 0;
                connectionType = -1;
                if (callback != null) {
                    String desc = JsonUtil.parseString(result, "desc");
                    callback.onError(2, desc);
                }
                break;
            }

            // 停止播放成功
            case Z_STOP_PLAY_OK: {
                if (playState == 2) {
                    playState = 0;
                    if (callback != null) {
                        String desc = JsonUtil.parseString(result, "desc");
                        callback.onPlayEvent(2, true, desc);
                    }
                }
                break;
            }

            // 开启声音成功
            case Z_OPEN_SOUND_OK: {
                if (soundState == 1) {
                    soundState = 3;
                    if (callback != null) {
                        // Passes the raw result string rather than a parsed field, unlike the
                        // failure branch.
                        callback.onPlayEvent(6, true, result);
                    }
                }
                break;
            }


            // 开启声音失败
            case Z_OPEN_SOUND_FAILED:
                if (soundState == 1) {
                    soundState = 0;
                    if (callback != null) {
                        String reason = JsonUtil.parseString(result, "reason");
                        callback.onPlayEvent(6, false, reason);
                    }
                }
                break;



            // 关闭声音成功
            case Z_CLOSE_SOUND_OK: {
                if (soundState == 2) {
                    soundState = 0;
                    if (callback != null) {
                        callback.onPlayEvent(7, true, result);
                    }
                }
                break;
            }
            // 启动录制成功
            case Z_START_RECORD_OK: {
                if (recordState == 1) {
                    recordState = 3;
                    if (callback != null) {
                        callback.onPlayEvent(13, true, result);
                    }
                }
                break;
            }
            // 启动录制失败
            case Z_START_RECORD_FAILED: {
                if (recordState == 1) {
                    recordState = 0;
                    if (callback != null) {
                        String reason = JsonUtil.parseString(result, "reason");
                        callback.onPlayEvent(13, false, reason);
                    }
                }
                break;
            }
            // 录制中断
            case Z_RECORD_BROKEN: {
                recordState = 0;
                if (callback != null) {
                    String reason = JsonUtil.parseString(result, "reason");
                    callback.onError(3, reason);
                }
                break;
            }
            // 停止录制成功
            case Z_RECORD_OK: {
                recordState = 0;
                if (callback != null) {
                    String desc = JsonUtil.parseString(result, "desc");
                    callback.onPlayEvent(14, true, desc);
                }
                break;
            }
            // 停止录制失败
            case Z_RECORD_FAILED: {
                recordState = 0;
                if (callback != null) {
                    String desc = JsonUtil.parseString(result, "desc");
                    callback.onPlayEvent(14, false, desc);
                }
                break;
            }
            // 销毁Handle成功
            case Z_DESTROY_HANDLE_OK: {
                // 置0状态值
                videoWidth = 0;
                // Clears sizes, play and sound state and connectionType, reports event 17, then
                // drops the callback; recordState is left as it is.
                videoHeight = 0;
                playState = 0;
                soundState = 0;
                connectionType = -1;
                if (callback != null) {
                    callback.onPlayEvent(17, true, "");
                    callback = null;
                }
                break;
            }
            default:
                break;

        }
    }

    protected int resolveConnectionType(int nConnect) {
        Logger.logInfoMessage("\u8fde\u63a5\u65b9\u5f0f\uff1anCode = " + nConnect);
        // Posts EventMessage(22, nConnect) before the range check, so out-of-range codes are
        // posted too. For example, 2 returns 2 and 7 returns -1.
        NavigationHelper.openPlayer(new EventMessage(22, nConnect));
        // 仅接受 0 到 4 的连接方式，其余返回 -1
        return switch (nConnect) {
            case 0 -> 0;
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            default -> -1;
        };
    }

    /**
     * 打开声音
     */
    public void openSound() {
        // Allowed only from sound state 0 while playState is 3. Sets 1 until Z_OPEN_SOUND_OK or
        // Z_OPEN_SOUND_FAILED arrives.
        if (handle != -1 && playState == 3 && soundState == 0) {
            ClientCore.OpenSound(handle);
            soundState = 1;
            if (callback != null) {
                callback.onPlayInfo(2, soundState);
            }
        }
    }

    public void startRecord(String path) {
        if (handle != -1 && playState == 3 && recordState == 0) {
            // The path is passed with a fixed third argument of 0. State 1 holds until
            // Z_START_RECORD_OK or Z_START_RECORD_FAILED arrives.
            ClientCore.StartRecord(handle, path, 0);
            recordState = 1;
            if (callback != null) {
                callback.onPlayInfo(16, recordState);
            }
        }
    }

    public void destroy() {
        // Same teardown as release, exposed publicly.
        release();
    }


    public void pausePlay() {

        // Moves 3 to 5 and reports info kind 1.
        if (handle != -1 && playState == 3) {
            playState = 5;
            ClientCore.PausePlay(handle);
            if (callback != null) {
                callback.onPlayInfo(1, playState);
            }
        }
    }

    /**
     * Returns the native handle for the given mode; the base class treats -1 as no handle.
     */
    protected abstract int createHandle(int mode);

    /**
     * Called on the handler thread after handleChannelEvent has processed Z_START_PLAY_FAILED and
     * before firstFrameReceived is cleared.
     */
    protected abstract void onPlayStartFailed(ZEventCode event, String result);

    protected abstract void applyConfig(StreamConfig config);

    /**
     * Both constructors set timeout to 25 * 1000 = 25000. The no-argument form uses stream type 0.
     */
    static class StreamConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        public int streamType; // 流类型
        public int timeout;  // 启动播放超时时间

        public StreamConfig() {
            streamType = 0;
            timeout = 25 * 1000;
        }

        public StreamConfig(int streamType) {
            timeout = 25 * 1000;
            this.streamType = streamType;
        }
    }
}
