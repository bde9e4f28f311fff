/*
 * Combines a main device player with an optional second DevicePlayer so they start, stop and tear
 * down as one unit. Video, raw and RGB frames from the main player are dropped; video reaches the
 * upper callback only through eventRelay, which forwards the second player's events after
 * filtering some out. Audio from the main player is forwarded once play and sound are both in
 * state 3. handleChannelEvent drives playState through 0, 1, 2 and 3, and reports results to the
 * callback. startPlay and stopMainPlay issue the ClientCore requests, and those channel events
 * later complete each transition.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.os.Message;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import app.util2.JsonUtil;

import app.video.VideoCallback;

public class SbellPlayer extends DbellPlayer {

    /**
     * Start request whose stream type is set by the constructor; applyConfig casts its config
     * argument to this type and reads timeout, streamType and requestConnectType.
     */
    private class PlayRequest extends NetPlayer.AddressRequest {
        private static final long serialVersionUID = 1L;
        
        /**
         * Stays 0 unless startPlay sets it; applyConfig passes it to ClientCore only in the live
         * case (playType 0).
         */
        public int requestConnectType = 0;
      
        public PlayRequest(int stream) {
            streamType = stream;
        }
    }
    
  
    /**
     * 第二个设备的播放器.
     */
    protected DevicePlayer subPlayer;

    /** Position to start from; a stop or break resets it to 0. */
    protected int startPosition = 0;
    
    /**
     * 把子播放器的事件转发给上层回调.
     */
    final VideoCallback eventRelay = new VideoCallback() {

        @Override
        public void onVideoFrame(byte[] y, byte[] u, byte[] v, int videoFormat) {
            // Frames from the second player are the only video the callback receives, since this
            // player's own OnVideoData returns without forwarding.
            if (callback != null) {
                callback.onVideoFrame(y, u, v, videoFormat);
            }
        }

        @Override
        public void onStreamData(byte[] aviBufData, int aviLen) {
        }

        @Override
        public void onPlayInfo(int event, int connectType) {
            if (callback != null) {
            	// Play-info events 2, 4 and 32 from the second player are swallowed, so the
            	// callback does not see them twice when the main player reports the same kinds;
            	// every other event is passed through with its connect type.
            	if (event == 2 || event == 4 || event == 32)
            		return;
            	
                callback.onPlayInfo(event, connectType);
            }
        }

        @Override
        public void onPlayEvent(int event, boolean success, String desc) {
            if (callback == null)
                return;

            // Event 1 is passed on only when it succeeded, so (1, false) is dropped and (1, true)
            // is forwarded; events 6 to 10, 15 and 17 are always dropped, and any other code is
            // forwarded unchanged.
            switch (event) {
                case 1:
                    if (!success)
                        return;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 17:
                    return;
            }

            callback.onPlayEvent(event, success, desc);
        }

        @Override
        public void OnAbsoluteTime(int absTime) {
            if (callback != null) {
                callback.OnAbsoluteTime(absTime);
            }
        }

        @Override
        public void onRgbFrame(int[] rgb_data, int format) {
            if (callback != null) {
                callback.onRgbFrame(rgb_data, format);
            }
        }

        @Override
        public void onRawData(byte[] yuv_data, int length, int format) {
            if (callback != null) {
                callback.onRawData(yuv_data, length, format);
            }
        }

        @Override
        public void onVideoSize(int width, int height) {
            if (callback != null) {
                callback.onVideoSize(width, height);
            }
        }

        @Override
        public void onError(int msgType, String msgJson) {
            if (callback != null) {
                callback.onError(msgType, msgJson);
            }
        }
    };

    public SbellPlayer(DeviceItem item, DeviceItem devItem) {
        // Uses slave id 0 for both the main and the second player.
        this(item, devItem, 0);
    }
    
    public SbellPlayer(DeviceItem item, DeviceItem devItem, int slaveId) {
        super(item, slaveId);
        // With a null devItem there is no second player, and create, startLive, stopPlay and
        // destroy then act on the main player alone.
        if (devItem != null)
            subPlayer = new DevicePlayer(devItem, slaveId);
    }

    // 本播放器的视频帧不回调上层
    @Override
    public void OnVideoData(byte[] y, byte[] u, byte[] v, int w, int h, int format) {
        return;
    }

    @Override
    public void OnAudioData(byte[] aviBufData, int aviLen) {
        // Audio is forwarded only while playState is 3 (playing), soundState is 3 and a callback
        // is set; anything that arrives earlier is discarded, not buffered.
        if (playState != 3 || callback == null || soundState != 3) {
            return;
        }

        // The first forwarded frame posts message 2, with arg1 16, to eventHandler; later frames
        // skip this until firstFrameReceived is cleared again.
        if (!firstFrameReceived) {
            firstFrameReceived = true;
            
            Message msg = eventHandler.obtainMessage(2, "j_receive_first_audio_frame");
            msg.arg1 = 16;
            eventHandler.sendMessage(msg);
        }
        callback.onStreamData(aviBufData, aviLen);
    }

    @Override
    public void OnRawData(byte[] yuv_data, int length, int format) {
        return;
    }

    @Override
    public void OnRGBData(int[] rgb_data, int w, int h, int format) {
        return;
    }

    @Override
    public void stopPlay() {
        // Talk is stopped before the main stream, and the second player is stopped last.
        stopTalk();
        stopMainPlay();
        stopSubPlayer();
    }
    
    @Override
    protected void release() {
        super.release();      
    }

    /**
     * 设置事件回调.
     * 
     * @param cb
     *            - 事件处理器.
     */
    @Override
    public void create(VideoCallback cb) {
        // The second player is wired to eventRelay before the main player stores cb; the relay
        // forwards to callback, so it stays silent until super.create sets it.
        if (subPlayer != null)
            subPlayer.create(eventRelay);
            
        super.create(cb);
    }
    

    
    @Override
    public void startLive(int stream) {
        // Starts the main stream and then the second player's live stream with the same stream
        // type.
        startPlay(stream);
        playSubPlayer(stream);
    }
    
    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
    }
    
    // playState: 0 空闲, 1 连接中, 2 停止中, 3 播放中
    @Override
    protected void handleChannelEvent(ZEventCode event, String param) {
        switch (event) {
            case Z_START_PLAY_OK: {
                // A start result counts only while connecting (state 1); it moves to playing,
                // derives connectionType from conn_type and reports event 33 as successful.
                if (playState == 1) {
                    playState = 3;

                    String msg = JsonUtil.parseString(param, "desc");
                    connectionType = resolveConnectionType(JsonUtil.parseInt(param, "conn_type"));

                    if (callback != null)
                        callback.onPlayEvent(33, true, msg);
                }

                // Sound is opened on every start success, even when the state check above did not
                // match, whenever it was requested or enabled; soundState then becomes 1.
                if (soundPending || soundEnabled) {
                    soundPending = false;
                    ClientCore.OpenSound(handle);
                    soundState = 1;
                }
    
            }
                break;
    
            case Z_STOP_PLAY_OK: {
                // A stop confirmation is ignored unless stopMainPlay has moved the state to 2; it
                // returns to 0, resets startPosition and reports event 34.
                if (playState != 2)
                    break;

                playState = 0;
                startPosition = 0;
    
                String msg = JsonUtil.parseString(param, "desc");
    
                if (callback != null)
                    callback.onPlayEvent(34, true, msg);
            }
                break;
    
            case Z_START_PLAY_FAILED: {
                if (playState != 1)
                    break;
    
                // A failed start from state 1 returns to idle, clears connectionType and reports
                // event 33 with success false and the reason text.
                playState = 0;
                connectionType = -1;
    
                if (callback != null) {
                    String msg = JsonUtil.parseString(param, "reason");
                    callback.onPlayEvent(33, false, msg);
                }
            }
                break;
    
            case Z_PLAY_FINISH: {
                // Only a finish during playback counts; it goes to idle and reports error 5 with
                // the desc text.
                if (playState != 3)
                    break;
    
                playState = 0;
                connectionType = -1;
    
                if (callback != null) {
                    String msg = JsonUtil.parseString(param, "desc");
                    callback.onError(5, msg);
                }
            }
                break;
    
            case Z_PLAY_BROKEN: {
                if (playState != 3)
                    break;
    
                // A broken stream drops back to 1 (connecting), not to 0, resets position and
                // connection type, and reports error 4.
                playState = 1;
                startPosition = 0;
                connectionType = -1;
    
                if (callback != null) {
                    String msg = JsonUtil.parseString(param, "desc");
                    callback.onError(4, msg);
                }
            }
                break;

            default:
                // Events this class does not handle go to DbellPlayer unchanged.
                super.handleChannelEvent(event, param);
                break;
        }
    }
    
    @Override
    protected void applyConfig(VideoPlayer.StreamConfig config) {

        String ip = deviceItem.upnp_ip;
        int port = deviceItem.upnp_port;

        // A null ip or a port of 0 blanks both values, so a device with an ip but port 0 is
        // started with "" and 0.
        if (ip == null || port ==0) {
            ip = "";
            port = 0;
        }

        // config must be a PlayRequest, otherwise the cast throws ClassCastException.
        PlayRequest pr = (PlayRequest) config;

        // playType 0 starts live play, 1 playback and 2 cloud play; any other value sends no
        // request.
        switch (playType) {
            case 0: {
                ClientCore.StartRealPlay(handle, pr.timeout, pr.streamType, ip, port, pr.requestConnectType);
            }
                break;

            case 1: {
                ClientCore.StartPlayBack(handle, pr.timeout, "", ip, port, pr.streamType, 0);
            }
                break;

            case 2: {
                ClientCore.StartCloudPlay(handle, pr.timeout, "");
            }
                break;
        }
    }
    
    @Override
    public void destroy() {
        // The second player is destroyed after the main one and then set to null, so later
        // sub-player calls become no-ops.
        super.destroy();
        if (subPlayer != null) {
            subPlayer.destroy();
            subPlayer = null;
        }
    }
    
    public DevicePlayer getSubPlayer() {
        return subPlayer;
    }

    public void playSubPlayer(int stream) {
        if (subPlayer != null)
            subPlayer.startLive(stream);
    }
    
    public void startPlay(int stream) {
        Logger.logDebug();
        PlayRequest request = new PlayRequest(stream);
        // Live starts from startPlay always request connect type 4.
        request.requestConnectType = 4;

        request.set(deviceItem.upnp_ip, deviceItem.upnp_port);
        // applyConfig reads the address straight from deviceItem, not from the request built here.
        applyConfig(request);

        int prevState = playState;
        playState = 1;
        // The callback is told (32768, 1) only when the state really changes; a second startPlay
        // while already connecting still sends a request but no notification.
        if (callback != null && prevState != playState) {
            callback.onPlayInfo(32768, 1);
        }
    }
    
    public void stopSubPlayer() {
        if (subPlayer != null)
            subPlayer.stopPlay();
    }
    
    public void stopMainPlay() {
        // Stopping is allowed only from 1, 3 or 4. State 2 lets Z_STOP_PLAY_OK finish the stop and
        // return to 0.
        if (playState != 1 && playState != 3 && playState != 4)
            return;

        ClientCore.StopPlay(handle);

        // Stays 2 until Z_STOP_PLAY_OK arrives, so a repeat stop call in the meantime returns at
        // the guard above.
        playState = 2;

        if (callback != null)
            callback.onPlayInfo(32768, 2);
    }
    
}
