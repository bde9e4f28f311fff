/*
 * Stand-in of the native device SDK "libcore" (ClientCore, JNI; not served by any registry).
 * It is no P2P stack, access server, camera or codec: it lets the app's code run against
 * stand-in devices held in this process. A test or a start command registers them
 * (registerDevice, or the system property "libcore.devices" holding a JSON array read at
 * Initialize). Connecting succeeds for well-formed parameters, a LAN scan lists the registered
 * devices, a stream delivers solid-colour frames and events through the handle's ChannelObserver,
 * and PTZ, talk, calls, presets and parameter set/get are answered from each device's own state. What the
 * access server pushes (a device's alarm, a message such as a finished clip) is raised by a run
 * or test, or by the cloud stand-in, and reaches the connected platforms' observers.
 * Events come from one worker thread, as the native callbacks do.
 */
package com.libcore;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ClientCore {

    /** One stand-in device: what a scan reports and the state that commands read and change. */
    static final class Device {
        final String id;
        final JSONObject info;
        final JSONObject params = new JSONObject();
        final JSONObject presets = new JSONObject();
        final JSONArray positions = new JSONArray(); // cruise points saved and not yet taken by the cloud
        int pan = 0, tilt = 0, points = 0;
        long talkBytes = 0;

        Device(String id, JSONObject info) {
            this.id = id;
            this.info = info;
        }
    }

    /** One handle: a device channel, an alarm/local file or a cloud stream. */
    static final class Channel {
        final int handle, platform, channel, playType;
        final String deviceId, file;
        final ChannelObserver observer;
        final JSONObject params = new JSONObject();
        ScheduledFuture<?> pump;
        boolean paused, sound, talk;
        int streamType, frames, lastFrame = -1, timestamp;
        Writer record;
        String recordPath;

        Channel(int handle, int platform, String deviceId, int channel, ChannelObserver observer, int playType, String file) {
            this.handle = handle;
            this.platform = platform;
            this.deviceId = deviceId;
            this.channel = channel;
            this.observer = observer;
            this.playType = playType;
            this.file = file;
        }
    }

    private static final Map<String, Device> devices = new HashMap<>();
    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static final Map<Integer, GlobalObserver> observers = new HashMap<>();
    private static final Map<Integer, Integer> decodeModes = new HashMap<>();
    private static final Map<Integer, Boolean> connected = new HashMap<>();
    private static final Map<String, String> names = new HashMap<>(); // device id -> the name its account gives it
    private static int nextHandle = 1, pushes;
    private static String crashDir;
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "libcore-standin");
        t.setDaemon(true);
        return t;
    });

    // ---------------------------------------------------------------- stand-in devices

    /**
     * Registers (or replaces) a stand-in device. The JSON holds what a LAN scan reports
     * (device_id, dev_type, dev_name, channel_count, ip, port, device_mac) and, optionally, its
     * initial parameters ("params"), SD card state ("sd_card", "free", "used") and device
     * recordings ("records": [{"date", "play_list"}]).
     */
    public static synchronized void registerDevice(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Device d = new Device(o.getString("device_id"), o);
            JSONObject p = o.optJSONObject("params");
            if (p != null) merge(d.params, p);
            devices.put(d.id, d);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad stand-in device: " + json, e);
        }
    }

    private static synchronized void registerFromProperty() {
        String list = System.getProperty("libcore.devices");
        if (list == null || list.isEmpty()) return;
        try {
            JSONArray a = new JSONArray(list);
            for (int i = 0; i < a.length(); i++) registerDevice(a.getJSONObject(i).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad libcore.devices: " + list, e);
        }
    }

    // ---------------------------------------------------------------- set-up and server

    public static void InitBreakpad(String dir) {
        crashDir = dir;
    }

    public static String GetVersion() {
        return "libcore-standin-1.0";
    }

    public static synchronized int Initialize(int platform, GlobalObserver observer, String uuid, String key) {
        observers.put(platform, observer);
        connected.put(platform, false);
        registerFromProperty();
        return 0;
    }

    public static int Initialize(int platform, GlobalObserver observer, String uuid, int cores) {
        return Initialize(platform, observer, uuid, String.valueOf(cores));
    }

    public static synchronized void UnInitialize(int platform) {
        observers.remove(platform);
        connected.remove(platform);
    }

    public static synchronized void SetDecodeMode(int platform, int mode) {
        decodeModes.put(platform, mode);
    }

    /** Parameters are JSON with acc_srv_ip, acc_srv_port and token_id; the answer is an event. */
    public static void ConnectServer(final int platform, String params) {
        String reason = null;
        try {
            JSONObject o = new JSONObject(params);
            if (o.optString("acc_srv_ip").isEmpty() || o.optInt("acc_srv_port") <= 0) reason = "no access server address";
            else if (o.optString("token_id").isEmpty()) reason = "no token";
        } catch (JSONException | NullPointerException e) {
            reason = "bad parameters";
        }
        synchronized (ClientCore.class) {
            connected.put(platform, reason == null);
        }
        if (reason == null) globalEvent(platform, ZEventCode.Z_CONN_ACC_SRV_OK, json("desc", "connect access server ok"));
        else globalEvent(platform, ZEventCode.Z_CONN_ACC_SRV_FAILED, json("reason", reason));
    }

    public static void DisConnectServer(int platform) {
        synchronized (ClientCore.class) {
            connected.put(platform, false);
        }
        globalEvent(platform, ZEventCode.Z_DISCONN_ACC_SRV_OK, json("desc", "disconnect ok"));
    }

    public static void NetworkChanged(int platform) {
    }

    public static void ScanLanDevices() {
        JSONArray list = new JSONArray();
        synchronized (ClientCore.class) {
            for (Device d : devices.values()) list.put(scanInfo(d));
        }
        globalEvent(0, ZEventCode.Z_SCAN_LAN_DEVICES_OK, json("devices", list));
    }

    public static void StartEzLinkListen(final int durationInSecs) {
        JSONArray list = new JSONArray();
        synchronized (ClientCore.class) {
            for (Device d : devices.values()) list.put(scanInfo(d));
        }
        globalEvent(0, ZEventCode.Z_EZ_LINK_LISTEN_OK, json("devices", list));
        worker.schedule(() -> deliverGlobal(0, ZEventCode.Z_EZ_LINK_LISTEN_STOP, json("desc", "timeout")),
                durationInSecs, TimeUnit.SECONDS);
    }

    public static void StopEzLinkListen() {
        globalEvent(0, ZEventCode.Z_EZ_LINK_LISTEN_STOP, json("desc", "stopped"));
    }

    // ---------------------------------------------------------------- what the access server pushes

    /** The name the owner's account gives a device, as the cloud keeps it (the cloud stand-in hands it on
     * binding and renaming): the access server names the device so in what it pushes. */
    public static synchronized void nameDevice(String deviceId, String name) {
        names.put(deviceId, name);
    }

    /**
     * A registered device's alarm, pushed as the access server pushes it to every platform that is
     * connected to it (Z_RECV_PUSH_ALARM): the fields given (alarm_type, text...) with the device's
     * id (dev_id) and name (its account's, else what it reports), an id and the time in seconds added
     * where absent. Returns the alarm's id, or null when the device is not registered or no platform
     * is connected.
     */
    public static String raiseAlarm(String deviceId, JSONObject fields) {
        Device d = device(deviceId);
        if (d == null) return null;
        try {
            JSONObject alarm = new JSONObject(fields.toString()).put("dev_id", d.id);
            if (!alarm.has("id")) alarm.put("id", "p" + nextPush());
            synchronized (ClientCore.class) {
                if (!alarm.has("device_name")) alarm.put("device_name", names.getOrDefault(d.id, d.info.optString("dev_name", d.id)));
            }
            if (!alarm.has("create_time")) alarm.put("create_time", System.currentTimeMillis() / 1000);
            return push(ZEventCode.Z_RECV_PUSH_ALARM, alarm.toString()) ? alarm.getString("id") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The access server's message of that type about a registered device (Z_RECV_COMMON_MSG:
     * {"msg_type", "content" as JSON text}), such as a finished video clip (type 6), to every
     * connected platform; false when the device is not registered or no platform is connected.
     */
    public static boolean serverMessage(String deviceId, int msgType, JSONObject content) {
        if (device(deviceId) == null) return false;
        try {
            return push(ZEventCode.Z_RECV_COMMON_MSG, new JSONObject().put("msg_type", msgType).put("content", content.toString()).toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /** The access server's event of that code that names no device, such as Z_REFRESH_DEVLIST after the
     * cloud changed an account's devices, to every connected platform; false when none is connected. */
    public static boolean serverEvent(ZEventCode code, String content) {
        return push(code, content);
    }

    private static synchronized int nextPush() {
        return ++pushes;
    }

    private static boolean push(ZEventCode code, String content) {
        java.util.List<Integer> to = new java.util.ArrayList<>();
        synchronized (ClientCore.class) {
            for (Map.Entry<Integer, Boolean> e : connected.entrySet()) if (e.getValue()) to.add(e.getKey());
        }
        for (int platform : to) globalEvent(platform, code, content);
        return !to.isEmpty();
    }

    // ---------------------------------------------------------------- handles

    public static int CreateDeviceHandle(int platform, String deviceId, int channel, ChannelObserver observer, int playType, int decType) {
        return newChannel(platform, deviceId, channel, observer, playType, null);
    }

    public static int CreateDeviceHandle(String deviceId, int channel, ChannelObserver observer, int playType, int decType) {
        return CreateDeviceHandle(0, deviceId, channel, observer, playType, decType);
    }

    public static int CreateAlertPlayHandle(int platform, String filePath, ChannelObserver observer, int mode) {
        return newChannel(platform, null, 0, observer, 3, filePath);
    }

    public static int CreateLocalPlayHandle(int platform, String filePath, ChannelObserver observer, int type) {
        return newChannel(platform, null, 0, observer, 3, filePath);
    }

    public static int CreateFastCloudPlayHandle(int platform, String deviceId, ChannelObserver observer, int mode) {
        return newChannel(platform, deviceId, 0, observer, 5, null);
    }

    private static synchronized int newChannel(int platform, String deviceId, int channel, ChannelObserver observer, int playType, String file) {
        int h = nextHandle++;
        channels.put(h, new Channel(h, platform, deviceId, channel, observer, playType, file));
        return h;
    }

    public static void SetParams(int handle, String params) {
        Channel c = channel(handle);
        if (c == null || params == null) return;
        try {
            merge(c.params, new JSONObject(params));
        } catch (JSONException ignored) {
        }
    }

    public static void DestroyHandle(int handle) {
        Channel c;
        synchronized (ClientCore.class) {
            c = channels.remove(handle);
        }
        if (c == null) return;
        stopPump(c);
        closeRecord(c, null);
        channelEvent(c, ZEventCode.Z_DESTROY_HANDLE_OK, json("desc", "handle destroyed"));
    }

    // ---------------------------------------------------------------- play

    public static void StartRealPlay(int handle, int timeout, int streamType, String ip, int port, int connType) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        boolean lan = ip != null && !ip.isEmpty() && port != 0;
        if (d == null) failStart(c, "device offline");
        else if (!lan && !isConnected(c.platform)) failStart(c, "access server not connected");
        else startStream(c, streamType, lan ? 0 : 1);
    }

    public static void StartPlayBack(int handle, int timeout, String startTime, String ip, int port, int streamType, int remote) {
        Channel c = channel(handle);
        if (c == null) return;
        if (device(c.deviceId) == null) failStart(c, "device offline");
        else startStream(c, streamType, 1);
    }

    public static void StartCloudPlay(int handle, int timeout, String url) {
        Channel c = channel(handle);
        if (c == null) return;
        if (url == null || url.isEmpty()) failStart(c, "no cloud address");
        else startStream(c, 2, 2);
    }

    public static void StartAppCloudPlay(int handle, int timeout, String startTime, int offset) {
        Channel c = channel(handle);
        if (c == null) return;
        if (!isConnected(c.platform)) failStart(c, "access server not connected");
        else startStream(c, 2, 2);
    }

    public static void StartFastCloudPlay(int handle, int timeout, String params) {
        startRange(handle, params);
    }

    public static void StartFastCloudPlay2(int handle, int timeout, String params) {
        startRange(handle, params);
    }

    private static void startRange(int handle, String params) {
        Channel c = channel(handle);
        if (c == null) return;
        try {
            new JSONObject(params);
            startStream(c, 2, 2);
        } catch (JSONException | NullPointerException e) {
            failStart(c, "bad parameters");
        }
    }

    public static void StartAlertPlay(int handle, String filePath, String startTime) {
        startFile(handle);
    }

    public static void StartLocalPlay(int handle, String startTime) {
        startFile(handle);
    }

    private static void startFile(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        if (c.file != null && !c.file.isEmpty() && !new File(c.file).isFile()) failStart(c, "file not found");
        else startStream(c, 2, 0);
    }

    public static void StopPlay(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        stopPump(c);
        c.talk = false;
        channelEvent(c, ZEventCode.Z_STOP_PLAY_OK, json("desc", "stop play ok"));
    }

    public static void PausePlay(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        c.paused = true;
        channelEvent(c, ZEventCode.Z_PAUSE_PLAY_OK, json("desc", "pause ok"));
    }

    public static void ResumePlay(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        if (c.pump == null) {
            channelEvent(c, ZEventCode.Z_RESUME_PLAY_FAILED, json("reason", "not playing"));
            return;
        }
        c.paused = false;
        channelEvent(c, ZEventCode.Z_RESUME_PLAY_OK, json("desc", "resume ok"));
    }

    public static void ChangeStream(int handle, int streamType) {
        Channel c = channel(handle);
        if (c == null) return;
        if (c.pump == null) {
            channelEvent(c, ZEventCode.Z_CHANGE_STREAM_FAILED, json("reason", "not playing"));
            return;
        }
        c.streamType = streamType;
        channelEvent(c, ZEventCode.Z_CHANGE_STREAM_OK, json("desc", "stream " + streamType));
    }

    public static void OpenSound(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        c.sound = true;
        channelEvent(c, ZEventCode.Z_OPEN_SOUND_OK, json("desc", "open sound ok"));
    }

    public static void CloseSound(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        c.sound = false;
        channelEvent(c, ZEventCode.Z_CLOSE_SOUND_OK, json("desc", "close sound ok"));
    }

    /** Records the stream's frames into path: a JSON header line, then one line per frame. */
    public static void StartRecord(int handle, String path, int type) {
        Channel c = channel(handle);
        if (c == null) return;
        try {
            Writer w = new FileWriter(path);
            w.write(new JSONObject().put("begin", System.currentTimeMillis()).put("device_id", String.valueOf(c.deviceId)) + "\n");
            synchronized (c) {
                c.record = w;
                c.recordPath = path;
            }
            channelEvent(c, ZEventCode.Z_START_RECORD_OK, json("file_path", path));
        } catch (IOException | JSONException e) {
            channelEvent(c, ZEventCode.Z_START_RECORD_FAILED, json("reason", String.valueOf(e.getMessage())));
        }
    }

    public static void StopRecord(int handle) {
        Channel c = channel(handle);
        if (c != null) closeRecord(c, ZEventCode.Z_RECORD_OK);
    }

    // ---------------------------------------------------------------- talk and calls

    public static void StartTalk(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        if (c.pump == null) {
            channelEvent(c, ZEventCode.Z_START_TALK_FAILED, json("reason", "not playing"));
            return;
        }
        c.talk = true;
        channelEvent(c, ZEventCode.Z_START_TALK_OK, json("desc", "start talk ok"));
    }

    public static void StartDVRTalk(int handle) {
        StartTalk(handle);
    }

    public static void StopTalk(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        c.talk = false;
        channelEvent(c, ZEventCode.Z_STOP_TALK_OK, json("desc", "stop talk ok"));
    }

    public static void StopDVRTalk(int handle) {
        StopTalk(handle);
    }

    public static void TalkSendData(int handle, byte[] data, int length) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        if (!c.talk || d == null) {
            channelEvent(c, ZEventCode.Z_SEND_TALK_FAILED, json("reason", "talk not started"));
            return;
        }
        synchronized (d) {
            d.talkBytes += length;
        }
    }

    public static void DVRTalkSendData(int handle, byte[] data, int length) {
        TalkSendData(handle, data, length);
    }

    public static void AnswerCall(int handle) {
        callEvent(handle, "answered", ZEventCode.Z_ANSWER_CALL_OK, ZEventCode.Z_ANSWER_CALL_FAILED);
    }

    public static void RefuseCall(int handle) {
        callEvent(handle, "refused", ZEventCode.Z_REFUSE_CALL_OK, ZEventCode.Z_REFUSE_CALL_FAILED);
    }

    public static void HangUp(int handle) {
        callEvent(handle, "hung up", ZEventCode.Z_HANGUP_OK, ZEventCode.Z_HANGUP_FAILED);
    }

    public static void PlayVoice(int handle, String voiceId) {
        Channel c = channel(handle);
        Device d = c == null ? null : device(c.deviceId);
        if (d != null) setParam(d, "voice_playing", voiceId);
    }

    /** A doorbell's call command: the device keeps the call's new state in its parameter "call". */
    private static void callEvent(int handle, String state, ZEventCode ok, ZEventCode failed) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        if (d == null) {
            channelEvent(c, failed, json("reason", "device offline"));
            return;
        }
        setParam(d, "call", state);
        channelEvent(c, ok, json("desc", "ok"));
    }

    // ---------------------------------------------------------------- PTZ, presets, settings

    /**
     * Moves the stand-in's pan/tilt by speed in the direction given by the control type, as the
     * app's arrows send it: 1 left, 2 right, 3 up, 4 down (0 stops: the position is only reported).
     */
    public static void PtzConfig(int handle, int controlType, int channel, int speed) {
        Channel c = channel(handle);
        Device d = c == null ? null : device(c.deviceId);
        if (c == null) return;
        if (d == null) {
            channelEvent(c, ZEventCode.Z_PTZ_CONFIG_FAILED, json("reason", "device offline"));
            return;
        }
        int step = Math.max(1, speed);
        synchronized (d) {
            switch (controlType) {
                case 1: d.pan -= step; break;
                case 2: d.pan += step; break;
                case 3: d.tilt += step; break;
                case 4: d.tilt -= step; break;
                default: break;
            }
        }
        channelEvent(c, ZEventCode.Z_PTZ_CONFIG_OK, ptz(d).toString());
    }

    public static void PtzConfigEx(int handle, int direction, int arg1, int arg2) {
        PtzConfig(handle, direction, 0, 1);
    }

    public static void AddPresetPoint(int handle, String point) {
        preset(handle, point, ZEventCode.Z_ADD_PRESET_POINT_OK, ZEventCode.Z_ADD_PRESET_POINT_FAILED);
    }

    public static void ModifyPresetPoint(int handle, String point) {
        preset(handle, point, ZEventCode.Z_MODIFY_PRESET_POINT_OK, ZEventCode.Z_MODIFY_PRESET_POINT_FAILED);
    }

    private static int presetSaves;

    /** Saves a preset at the current position with the accessory it is bound to: the new platform's page sends
     * preset_name and passive_id, the LAN page name and bindDevice (and new_name when it renames "name"). */
    private static void preset(int handle, String point, ZEventCode ok, ZEventCode failed) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        String name = point, newName = null, trigger = "";
        try {
            JSONObject o = new JSONObject(point);
            name = o.optString("preset_name", o.optString("name", point));
            newName = o.optString("new_name", null);
            trigger = o.optString("passive_id", o.optString("bindDevice"));
        } catch (JSONException | NullPointerException ignored) {
        }
        if (d == null || name == null || name.isEmpty()) {
            channelEvent(c, failed, json("desc", d == null ? "device offline" : "no preset name"));
            return;
        }
        synchronized (d) {
            try {
                if (newName != null && !newName.isEmpty()) {
                    d.presets.remove(name);
                    name = newName;
                }
                d.presets.put(name, ptz(d).put("trigger_id", trigger).put("saved", ++presetSaves));
            } catch (JSONException ignored) {
            }
        }
        channelEvent(c, ok, json("desc", name));
    }

    private static int positionSaves;

    /** The cruise points (preset_add: where the camera points, numbered when unnamed) saved on a device since the
     * last call, as it hands them to the cloud (pp_id, pp_name, pp_coord "pan,tilt", create_time); null when no such device. */
    public static JSONArray newPositions(String deviceId) {
        Device d = device(deviceId);
        if (d == null) return null;
        synchronized (d) {
            JSONArray out = new JSONArray();
            while (d.positions.length() > 0) out.put(d.positions.remove(0));
            return out;
        }
    }

    /** The presets a device holds, by name ({pan, tilt, trigger_id, saved}), as it reports them to the cloud; null when no such device. */
    public static JSONObject presets(String deviceId) {
        Device d = device(deviceId);
        if (d == null) return null;
        synchronized (d) {
            try {
                return new JSONObject(d.presets.toString());
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public static void BluetoothPairing(int handle) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        if (d == null) channelEvent(c, ZEventCode.Z_BLUETOOTH_PAIRING_FAILED, json("reason", "device offline"));
        else {
            setParam(d, "bluetooth_paired", 1);
            channelEvent(c, ZEventCode.Z_BLUETOOTH_PAIRING_OK, json("desc", "pairing ok"));
        }
    }

    public static void Buzzer(int handle, int op) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        if (d == null) channelEvent(c, ZEventCode.Z_OPRATE_BUZZER_FAILED, json("reason", "device offline"));
        else {
            setParam(d, "buzzer", op == 1 ? 1 : 0);
            channelEvent(c, ZEventCode.Z_OPRATE_BUZZER_OK, json("buzzer", op == 1 ? 1 : 0));
        }
    }

    public static void DoorLightContrl(int handle, int light, int white, int breathe, int red, int green, int blue, String password, int time) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        if (d == null) {
            channelEvent(c, ZEventCode.Z_DOOR_LIGHT_CONTRL_FAILED, json("reason", "device offline"));
            return;
        }
        setParam(d, "light_switch", light);
        setParam(d, "white_switch", white);
        setParam(d, "breathe_switch", breathe);
        setParam(d, "rgb", red + "," + green + "," + blue);
        channelEvent(c, ZEventCode.Z_DOOR_LIGHT_CONTRL_OK, json("desc", "ok"));
    }

    /**
     * Remote operations by type: 0 query SD card, 1 SD operation (op_type 1 formats), 2 channel
     * operation (answered as a remote reset: op_type 2 reboots a repeater), 3/4 delete/rename a preset, 5 lock/buzzer operation, 6/7 set/get detection area,
     * 10/11 get/operate curtain.
     */
    public static void RemoteOperation(int type, int handle, String params) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        JSONObject p;
        try {
            p = params == null ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            p = new JSONObject();
        }
        ZEventCode[] codes = remoteCodes(type);
        if (d == null) {
            if (codes != null) channelEvent(c, codes[1], json("reason", "device offline"));
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            synchronized (d) {
                switch (type) {
                    case 0:
                    case 1:
                        if (type == 1 && p.optInt("op_type") == 1) {
                            d.info.put("free", d.info.optInt("free", 30000) + d.info.optInt("used", 2000));
                            d.info.put("used", 0);
                        }
                        answer.put("desc", type == 0 ? "query SD card status ok" : "operate SD card ok")
                                .put("free", d.info.optInt("free", 30000)).put("result_code", 0).put("result_reason", "OK")
                                .put("sd_card", d.info.optInt("sd_card", 1)).put("used", d.info.optInt("used", 2000));
                        break;
                    case 3:
                        d.presets.remove(p.optString("preset_name"));
                        answer.put("desc", p.optString("preset_name"));
                        break;
                    case 4:
                        Object at = d.presets.remove(p.optString("preset_name"));
                        if (at != null) d.presets.put(p.optString("preset_new_name"), at);
                        answer.put("desc", p.optString("preset_new_name"));
                        break;
                    case 6:
                        d.params.put("detection_area", p);
                        answer.put("desc", "ok");
                        break;
                    case 7:
                        answer = d.params.optJSONObject("detection_area") != null ? new JSONObject(d.params.getJSONObject("detection_area").toString()) : answer;
                        answer.put("desc", "ok");
                        break;
                    case 10:
                        answer.put("curtain_status", d.params.optInt("curtain_status", 0)).put("screen_status", d.params.optInt("screen_status", 0));
                        break;
                    case 11:
                        d.params.put(p.optInt("is_curtain", 1) == 2 ? "screen_status" : "curtain_status", p.optInt("op_type"));
                        answer.put("curtain_status", d.params.optInt("curtain_status", 0)).put("screen_status", d.params.optInt("screen_status", 0));
                        break;
                    default:
                        // 2 and 5 (and others): the operation is kept in the device's state.
                        d.params.put("op_" + type, p);
                        answer = p;
                        break;
                }
            }
        } catch (JSONException ignored) {
        }
        if (codes != null) channelEvent(c, codes[0], answer.toString());
    }

    private static ZEventCode[] remoteCodes(int type) {
        switch (type) {
            case 0: return new ZEventCode[]{ZEventCode.Z_SD_QUERY_OK, ZEventCode.Z_SD_QUERY_FAILED};
            case 1: return new ZEventCode[]{ZEventCode.Z_SD_OPERATE_OK, ZEventCode.Z_SD_OPERATE_FAILED};
            case 2: return new ZEventCode[]{ZEventCode.Z_REMOTE_RESET_OK, ZEventCode.Z_REMOTE_RESET_FAILED};
            case 3:
            case 4: return new ZEventCode[]{ZEventCode.Z_MODIFY_PRESET_POINT_OK, ZEventCode.Z_MODIFY_PRESET_POINT_FAILED};
            case 5: return new ZEventCode[]{ZEventCode.Z_OPRATE_DOORLOCKS_OK, ZEventCode.Z_OPRATE_DOORLOCKS_FAILED};
            case 6: return new ZEventCode[]{ZEventCode.Z_SET_DETECTION_AREA_OK, ZEventCode.Z_SET_DETECTION_AREA_FAILED};
            case 7: return new ZEventCode[]{ZEventCode.Z_GET_DETECTION_AREA_OK, ZEventCode.Z_GET_DETECTION_AREA_FAILED};
            case 10: return new ZEventCode[]{ZEventCode.Z_GET_CURTAIN_OK, ZEventCode.Z_GET_CURTAIN_FAILED};
            case 11: return new ZEventCode[]{ZEventCode.Z_OPERATE_CURTAIN_OK, ZEventCode.Z_OPERATE_CURTAIN_FAILED};
            default: return null;
        }
    }

    /**
     * Sets device parameters. With "msg_type" T, the other value (or object of values) is kept
     * under T and the answer carries "T_result":"ok" (preset_add also saves a cruise point where the camera
     * points); without it every key is kept as given.
     */
    public static void CommonSetDevice(int handle, String params) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        JSONObject answer = new JSONObject();
        try {
            JSONObject p = new JSONObject(params);
            if (d == null) {
                channelEvent(c, ZEventCode.Z_COMMON_SET_FAILED, json("reason", "device offline"));
                return;
            }
            String type = p.optString("msg_type", null);
            synchronized (d) {
                if (p.has("op_type") && p.has("request_data")) {
                    answer = subDeviceRequest(d, p, true);
                } else if (type == null) {
                    merge(d.params, p);
                    answer.put("result", "ok");
                } else {
                    p.remove("msg_type");
                    d.params.put(type, p.length() == 1 ? p.get(p.keys().next()) : p);
                    if (type.equals("preset_add")) {
                        String name = p.optString("preset_name");
                        d.positions.put(new JSONObject().put("pp_id", d.id + "-" + ++positionSaves)
                                .put("pp_name", name.isEmpty() ? "Point " + ++d.points : name).put("pp_coord", d.pan + "," + d.tilt)
                                .put("create_time", String.valueOf(System.currentTimeMillis() / 1000)));
                    }
                    answer.put("msg_type", type).put(type + "_result", "ok");
                }
            }
            channelEvent(c, ZEventCode.Z_COMMON_SET_OK, answer.toString());
        } catch (JSONException | NullPointerException e) {
            channelEvent(c, ZEventCode.Z_COMMON_SET_FAILED, json("reason", "bad parameters"));
        }
    }

    /** Reads device parameters: the one named by "get_type", else all of them. */
    public static void CommonGetDevice(int handle, String params) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        try {
            JSONObject p = new JSONObject(params);
            if (d == null) {
                channelEvent(c, ZEventCode.Z_COMMON_GET_FAILED, json("reason", "device offline"));
                return;
            }
            String type = p.optString("get_type", null);
            JSONObject answer;
            synchronized (d) {
                if (p.has("op_type") && p.has("request_data")) {
                    answer = subDeviceRequest(d, p, false);
                } else if (type == null) {
                    answer = new JSONObject(d.params.toString());
                } else if (d.params.has(type)) {
                    answer = new JSONObject().put("get_type", type).put(type, d.params.get(type));
                } else {
                    channelEvent(c, ZEventCode.Z_COMMON_GET_FAILED, json("reason", "unknown parameter " + type));
                    return;
                }
            }
            channelEvent(c, ZEventCode.Z_COMMON_GET_OK, answer.toString());
        } catch (JSONException | NullPointerException e) {
            channelEvent(c, ZEventCode.Z_COMMON_GET_FAILED, json("reason", "bad parameters"));
        }
    }

    // ---------------------------------------------------------------- device recordings

    public static void GetRecordDate(int handle, String ip, int port, String start, String end, int remote) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        if (d == null) {
            channelEvent(c, ZEventCode.Z_GET_RECORD_DATE_FAILED, json("reason", "device offline"));
            return;
        }
        JSONArray dates = new JSONArray();
        JSONArray records = d.info.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            String date = records.optJSONObject(i).optString("date");
            if (dateKey(date) >= dateKey(start) && dateKey(date) <= dateKey(end)) dates.put(json2("date", date));
        }
        channelEvent(c, ZEventCode.Z_GET_RECORD_DATE_OK, json("record_date", dates));
    }

    public static void GetRecordList(int handle, String ip, int port, String date, int remote) {
        Channel c = channel(handle);
        if (c == null) return;
        Device d = device(c.deviceId);
        if (d == null) {
            channelEvent(c, ZEventCode.Z_GET_RECORD_LIST_FAILED, json("reason", "device offline"));
            return;
        }
        JSONArray list = new JSONArray();
        JSONArray records = d.info.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (dateKey(r.optString("date")) == dateKey(date) && r.optJSONArray("play_list") != null) list = r.optJSONArray("play_list");
        }
        try {
            channelEvent(c, ZEventCode.Z_GET_RECORD_LIST_OK, new JSONObject().put("date", date).put("play_list", list).toString());
        } catch (JSONException ignored) {
        }
    }

    /** "2026-1-05" and "2026-01-05" give the same key. */
    private static int dateKey(String date) {
        try {
            String[] p = date.split("-");
            return Integer.parseInt(p[0].trim()) * 10000 + Integer.parseInt(p[1].trim()) * 100 + Integer.parseInt(p[2].trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- files and codecs

    /** Reads begin and end of a recording written by StartRecord. */
    public static void GetVideoInfo(final String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            long begin = new JSONObject(r.readLine()).getLong("begin");
            long end = begin;
            String line;
            while ((line = r.readLine()) != null) {
                int sp = line.indexOf(' ');
                if (sp > 0) end = begin + Long.parseLong(line.substring(0, sp));
            }
            JSONObject data = new JSONObject();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(begin);
            data.put("begin_hour", cal.get(Calendar.HOUR_OF_DAY)).put("begin_minute", cal.get(Calendar.MINUTE)).put("begin_second", cal.get(Calendar.SECOND));
            cal.setTimeInMillis(end);
            data.put("end_hour", cal.get(Calendar.HOUR_OF_DAY)).put("end_minute", cal.get(Calendar.MINUTE)).put("end_second", cal.get(Calendar.SECOND));
            globalEvent(0, ZEventCode.Z_GET_VIDEO_INFO_OK, new JSONObject().put("file_path", path).put("data", data).toString());
        } catch (IOException | JSONException | RuntimeException e) {
            globalEvent(0, ZEventCode.Z_GET_VIDEO_INFO_FAILED, json("file_path", path));
        }
    }

    /** The stand-in's recordings need no muxing: the file is copied to the .mp4 path. */
    public static void H264ToMP4(String src, String dst) {
        boolean ok = copy(src, dst);
        globalEvent(0, ok ? ZEventCode.Z_H264_TO_MP4_OK : ZEventCode.Z_H264_TO_MP4_FAILED, json("file_path", dst));
    }

    public static void H264toMP4(String src) {
        if (src == null) src = "";
        int dot = src.lastIndexOf('.');
        String dst = (dot > src.lastIndexOf('/') ? src.substring(0, dot) : src) + ".mp4";
        boolean ok = copy(src, dst);
        globalEvent(0, ok ? ZEventCode.Z_GET_MP4_NAME_OK : ZEventCode.Z_GET_MP4_NAME_FAILED, json("file_path", dst));
    }

    private static boolean copy(String src, String dst) {
        if (src == null || dst == null) return false;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Converts I420 planes to ARGB into bmp; 0 on success. */
    public static int Yuv2Rgb32(byte[] y, byte[] u, byte[] v, int width, int height, Bitmap bmp, int bmpWidth, int bmpHeight) {
        if (y == null || u == null || v == null || bmp == null || y.length < width * height) return -1;
        int w = Math.min(width, bmpWidth), h = Math.min(height, bmpHeight);
        int[] argb = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int yy = (y[j * width + i] & 0xff) - 16;
                int ci = (j / 2) * (width / 2) + i / 2;
                int uu = (u[Math.min(ci, u.length - 1)] & 0xff) - 128;
                int vv = (v[Math.min(ci, v.length - 1)] & 0xff) - 128;
                int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int b = clamp((298 * yy + 516 * uu + 128) >> 8);
                argb[j * w + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
        return 0;
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : Math.min(255, x);
    }

    /** G.711 mu-law: 16-bit little-endian PCM to one byte a sample. */
    public static int PCM2G711(byte[] pcm, byte[] g711) {
        int n = Math.min(pcm.length / 2, g711.length);
        for (int i = 0; i < n; i++) {
            int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            int sign = (s >> 8) & 0x80;
            if (sign != 0) s = -s;
            s = Math.min(s, 32635) + 0x84;
            int exp = 7;
            for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
            int mant = (s >> (exp + 3)) & 0x0f;
            g711[i] = (byte) ~(sign | (exp << 4) | mant);
        }
        return n;
    }

    public static int G7112PCM(byte[] g711, byte[] pcm) {
        int n = Math.min(g711.length, pcm.length / 2);
        for (int i = 0; i < n; i++) {
            int b = ~g711[i] & 0xff;
            int exp = (b >> 4) & 0x07;
            int s = (((b & 0x0f) << 3) + 0x84) << exp;
            s -= 0x84;
            if ((b & 0x80) != 0) s = -s;
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return n * 2;
    }

    // ---------------------------------------------------------------- the stream

    private static void failStart(Channel c, String reason) {
        channelEvent(c, ZEventCode.Z_START_PLAY_FAILED, json("reason", reason));
    }

    /** Starts 10 frames a second of a solid colour; file and cloud clips end after 10 s. */
    private static void startStream(final Channel c, int streamType, int connType) {
        stopPump(c);
        c.streamType = streamType;
        c.paused = false;
        c.frames = 0;
        try {
            channelEvent(c, ZEventCode.Z_START_PLAY_OK, new JSONObject().put("desc", "start play ok").put("conn_type", connType).toString());
        } catch (JSONException ignored) {
        }
        final boolean clip = c.deviceId == null || c.playType == 5;
        synchronized (c) {
            c.pump = worker.scheduleAtFixedRate(() -> frame(c, clip), 100, 100, TimeUnit.MILLISECONDS);
        }
    }

    private static void frame(Channel c, boolean clip) {
        if (c.paused) return;
        if (clip && c.frames >= 100) {
            stopPump(c);
            deliverChannel(c, ZEventCode.Z_PLAY_FINISH, json("desc", "play finished"));
            return;
        }
        int w = c.streamType == 1 ? 320 : 640, h = c.streamType == 1 ? 180 : 360;
        c.timestamp = c.frames * 100;
        c.frames++;
        ChannelObserver o = c.observer;
        if (o == null) return;
        Integer mode;
        synchronized (ClientCore.class) {
            mode = decodeModes.get(c.platform);
        }
        // live: blue, recorded: green
        int yv = c.playType == 0 ? 41 : 145, uv = c.playType == 0 ? 240 : 54, vv = c.playType == 0 ? 110 : 34;
        if (mode != null && mode == 2) {
            int[] rgb = new int[w * h];
            java.util.Arrays.fill(rgb, c.playType == 0 ? 0xff0000ff : 0xff00ff00);
            o.OnRGBData(rgb, w, h, c.timestamp);
        } else {
            byte[] y = new byte[w * h], u = new byte[w * h / 4], v = new byte[w * h / 4];
            java.util.Arrays.fill(y, (byte) yv);
            java.util.Arrays.fill(u, (byte) uv);
            java.util.Arrays.fill(v, (byte) vv);
            o.OnVideoData(y, u, v, w, h, c.timestamp);
        }
        if (c.sound) o.OnAudioData(new byte[320], 320);
        if (c.playType != 0 && c.frames % 10 == 0) o.OnAbsoluteTime(c.timestamp / 1000);
        synchronized (c) {
            if (c.record != null) {
                try {
                    c.record.write(c.timestamp + " " + w + "x" + h + " " + yv + "," + uv + "," + vv + "\n");
                } catch (IOException e) {
                    closeRecord(c, ZEventCode.Z_RECORD_BROKEN);
                }
            }
        }
    }

    private static void stopPump(Channel c) {
        synchronized (c) {
            if (c.pump != null) c.pump.cancel(false);
            c.pump = null;
        }
    }

    private static void closeRecord(Channel c, ZEventCode code) {
        String path;
        synchronized (c) {
            if (c.record == null) return;
            try {
                c.record.close();
            } catch (IOException ignored) {
            }
            c.record = null;
            path = c.recordPath;
        }
        if (code != null) channelEvent(c, code, json("desc", path));
    }

    // ---------------------------------------------------------------- helpers

    private static synchronized Channel channel(int handle) {
        return channels.get(handle);
    }

    private static synchronized Device device(String id) {
        return id == null ? null : devices.get(id);
    }

    private static synchronized boolean isConnected(int platform) {
        return Boolean.TRUE.equals(connected.get(platform));
    }

    private static JSONObject scanInfo(Device d) {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"device_id", "dev_type", "dev_name", "channel_count", "ip", "port", "device_mac"}) {
            if (d.info.has(k)) {
                try {
                    o.put(k, d.info.get(k));
                } catch (JSONException ignored) {
                }
            }
        }
        return o;
    }

    private static JSONObject ptz(Device d) {
        try {
            return new JSONObject().put("pan", d.pan).put("tilt", d.tilt);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void setParam(Device d, String key, Object value) {
        synchronized (d) {
            try {
                d.params.put(key, value);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * A hub's request for one of its sub-devices (a lock): {"op_type":N,"request_data":{passive_id,
     * ...}}, request_data as an object or a JSON string. A set keeps the request's fields under
     * "sub_<passive_id>" and echoes them; a get answers the sub-device's state in "result_data",
     * its lock status being the last lock_switch set (0 at first). A lock's fingerprints: set op 4
     * starts an enrolment, which the next get op 3 finishes (the finger is taken at once) with
     * cur_fingerprint_status 1 and the new finger_id; set op 5 cancels it, set op 7 deletes the ids
     * in finger_id.
     */
    private static JSONObject subDeviceRequest(Device d, JSONObject p, boolean set) throws JSONException {
        Object raw = p.get("request_data");
        JSONObject req = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject(raw.toString());
        JSONObject state = subState(d, req.optString("passive_id"));
        int op = p.getInt("op_type");
        JSONObject answer = new JSONObject().put("op_type", op);
        JSONArray fingers = state.getJSONArray("fingers");
        if (set) {
            if (op == 4 || op == 5) {
                state.put("enrolling", op == 4);
            }
            JSONArray gone = op == 7 ? req.optJSONArray("finger_id") : null;
            for (int i = fingers.length() - 1; gone != null && i >= 0; i--) {
                for (int j = 0; j < gone.length(); j++) {
                    if (gone.optString(j).equals(fingers.optString(i))) {
                        fingers.remove(i);
                        break;
                    }
                }
            }
            merge(state, req);
            merge(answer, req);
            return answer.put("desc", "common set ok");
        }
        JSONObject data = new JSONObject(state.toString()).put("current_lock_status", state.optInt("lock_switch", 0));
        if (op == 3 && state.optBoolean("enrolling")) {
            int n = state.optInt("enrolled", fingers.length()) + 1;
            String id = req.optString("passive_id") + "-f" + n;
            fingers.put(id);
            state.put("enrolled", n).put("enrolling", false);
            data.put("cur_fingerprint_status", 1).put("finger_id", id);
        }
        return answer.put("desc", "common get ok").put("result_data", data.toString());
    }

    /** A hub's state of one sub-device; a lock's "fingers" (ids) start as those its own registration lists. */
    private static JSONObject subState(Device hub, String passiveId) throws JSONException {
        String key = "sub_" + passiveId;
        if (!hub.params.has(key)) hub.params.put(key, new JSONObject());
        JSONObject state = hub.params.getJSONObject(key);
        if (!state.has("fingers")) {
            Device lock = device(passiveId);
            JSONArray listed = lock == null ? null : lock.info.optJSONArray("fingers");
            JSONArray ids = new JSONArray();
            for (int i = 0; listed != null && i < listed.length(); i++) ids.put(listed.getJSONObject(i).optString("finger_id"));
            state.put("fingers", ids);
        }
        return state;
    }

    /** The fingerprint ids that a hub holds for one of its locks, as the hub reports them to the cloud; null when no such hub. */
    public static JSONArray lockFingers(String hubId, String lockId) {
        Device hub = device(hubId);
        if (hub == null) return null;
        synchronized (hub) {
            try {
                return new JSONArray(subState(hub, lockId).getJSONArray("fingers").toString());
            } catch (JSONException e) {
                return null;
            }
        }
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            try {
                into.put(k, from.get(k));
            } catch (JSONException ignored) {
            }
        }
    }

    private static String json(String key, Object value) {
        return json2(key, value).toString();
    }

    private static JSONObject json2(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void channelEvent(final Channel c, final ZEventCode code, final String content) {
        worker.execute(() -> deliverChannel(c, code, content));
    }

    private static void deliverChannel(Channel c, ZEventCode code, String content) {
        if (c.observer != null) c.observer.OnChannelEvent(code.ordinal(), content, c.handle);
    }

    private static void globalEvent(final int platform, final ZEventCode code, final String content) {
        worker.execute(() -> deliverGlobal(platform, code, content));
    }

    private static void deliverGlobal(int platform, ZEventCode code, String content) {
        GlobalObserver o;
        synchronized (ClientCore.class) {
            o = observers.get(platform);
            if (o == null && !observers.isEmpty()) o = observers.values().iterator().next();
        }
        if (o != null) o.OnGlobalEvent(code.ordinal(), content);
    }
}
