package app.player;

import android.content.res.Configuration;
import android.os.Message;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;

import app.playback2.PlayerFragment;

/**
 * What a player screen tells the views around its player (action bar, status, media and time
 * bars): binding, the player, device and configuration changes, play status, results, messages
 * and errors. PlayerEventDispatcher fans the calls out to the views.
 * <p>
 * The views and the screens use several names for each call. A name called by a screen goes to
 * the call's first name here; unless the view implements that, it goes to the view's own name for
 * the call, the one its class overrides.
 */
public interface PlayStatusCodes {

    /** Status of the player and its device, as the views show it. */
    enum PlayStatus {
        STATUS_INITIAL, STATUS_INIT_DATE, STATUS_CHANGE_DATE, STATUS_DRAG_TIME,
        STATUS_CAMERA_OPENING, STATUS_START_PLAY, STATUS_DO_PLAYING, STATUS_START_PLAY_H,
        STATUS_PAUSE_PLAYING, STATUS_RESUME_PLAYING, STATUS_STOP_PLAYING, STATUS_PLAY_FINISHED,
        STATUS_CHANGE_STREAM, STATUS_NETWORK_UNAVAILABLE, STATUS_PERMISSION_LIMITED, STATUS_OFFLINE,
        STATUS_CAMERA_OFF, STATUS_PLAY_FAILED, STATUS_CAMERA_OPEN_FAILED, STATUS_CONNECTED_TIME_OUT,
        STATUS_CONNECTION_BROKEN, STATUS_SLEEP, STATUS_DO_WAKE_UP, STATUS_WAKE_UP_FAILED,
        STATUS_RECORD_BROKEN, STATUS_NO_RECORD, STATUS_NO_RECORD_CLOUD, STATUS_NO_RECORD_CLOUD_NOW,
        STATUS_GET_RECORD_FAILED, STATUS_NOT_SUB_CLOUD_SERVICE, STATUS_SUB_CLOUD_SERVICE_EXPIRED, STATUS_REFRESH_DEV_INFO,
        STATUS_UPDATE_DEV_INFO, STATUS_SHOW_ALERT_VIEW, STATUS_HIDE_ALERT_VIEW, STATUS_ALARM_ON,
        STATUS_ALARM_OFF, STATUS_PET_ON, STATUS_PET_OFF, STATUS_START_CRUISE_ON,
        STATUS_START_CRUISE_OFF, STATUS_START_CRUISE_PRIVATE_ON, STATUS_START_CRUISE_PRIVATE_OFF, STATUS_START_CRUISE_TRACE_ON,
        STATUS_START_CRUISE_TRACE_OFF, STATUS_START_PLAY_H264, STATUS_START_PLAY_H265
    }

    default void onRelease() {
        switch (Route.overridden(getClass(), "onRelease", new Class<?>[0])) {
            case "onReleaseSensor": onReleaseSensor(); break;
            case "stopPlayback": stopPlayback(); break;
            case "onPlayStopped": onPlayStopped(); break;
            case "release": release(); break;
            case "onRecordingStopped": onRecordingStopped(); break;
            case "releaseSensor": releaseSensor(); break;
            case "releaseSnapshot": releaseSnapshot(); break;
            case "onStop": onStop(); break;
            default: break;
        }
    }

    default void onStop() { onRelease(); }
    default void onReleaseSensor() { onRelease(); }
    default void stopPlayback() { onRelease(); }
    default void onPlayStopped() { onRelease(); }
    default void release() { onRelease(); }
    default void onRecordingStopped() { onRelease(); }
    default void releaseSensor() { onRelease(); }
    default void releaseSnapshot() { onRelease(); }

    default void onCallState(int state) {
        switch (Route.overridden(getClass(), "onCallState", new Class<?>[]{int.class})) {
            case "onCallStateChanged": onCallStateChanged(state); break;
            case "onStatusChanged": onStatusChanged(state); break;
            case "onPlayProgress": onPlayProgress(state); break;
            case "onControlsRefresh": onControlsRefresh(state); break;
            case "onPlayerStatus": onPlayerStatus(state); break;
            case "onDeviceStatusChanged": onDeviceStatusChanged(state); break;
            case "onPlayModeChanged": onPlayModeChanged(state); break;
            case "onPlayerState": onPlayerState(state); break;
            case "onVisibilityChanged": onVisibilityChanged(state); break;
            default: break;
        }
    }

    default void onCallStateChanged(int state) { onCallState(state); }
    default void onStatusChanged(int state) { onCallState(state); }
    default void onPlayProgress(int state) { onCallState(state); }
    default void onControlsRefresh(int state) { onCallState(state); }
    default void onPlayerStatus(int state) { onCallState(state); }
    default void onDeviceStatusChanged(int state) { onCallState(state); }
    default void onPlayModeChanged(int state) { onCallState(state); }
    default void onPlayerState(int state) { onCallState(state); }
    default void onVisibilityChanged(int state) { onCallState(state); }

    default void onFlagState(int flag, int state) {
        switch (Route.overridden(getClass(), "onFlagState", new Class<?>[]{int.class, int.class})) {
            case "onMessage": onMessage(flag, state); break;
            case "onPlayInfo": onPlayInfo(flag, state); break;
            case "onAudioStateChanged": onAudioStateChanged(flag, state); break;
            case "onPlayEvent": onPlayEvent(flag, state); break;
            case "onPlayerPosition": onPlayerPosition(flag, state); break;
            default: break;
        }
    }

    default void onMessage(int flag, int state) { onFlagState(flag, state); }
    default void onPlayInfo(int flag, int state) { onFlagState(flag, state); }
    default void onAudioStateChanged(int flag, int state) { onFlagState(flag, state); }
    default void onPlayEvent(int flag, int state) { onFlagState(flag, state); }
    default void onPlayerPosition(int flag, int state) { onFlagState(flag, state); }

    default void onResult(int code, boolean success, String message) {
        switch (Route.overridden(getClass(), "onResult", new Class<?>[]{int.class, boolean.class, String.class})) {
            case "onActionResult": onActionResult(code, success, message); break;
            case "onPlayEvent": onPlayEvent(code, success, message); break;
            case "onCommandResult": onCommandResult(code, success, message); break;
            case "onRecordEvent": onRecordEvent(code, success, message); break;
            case "onPlayerResult": onPlayerResult(code, success, message); break;
            default: break;
        }
    }

    default void onActionResult(int code, boolean success, String message) { onResult(code, success, message); }
    default void onPlayEvent(int code, boolean success, String message) { onResult(code, success, message); }
    default void onCommandResult(int code, boolean success, String message) { onResult(code, success, message); }
    default void onRecordEvent(int code, boolean success, String message) { onResult(code, success, message); }
    default void onPlayerResult(int code, boolean success, String message) { onResult(code, success, message); }

    default void onItem(int itemType, Message msg) {
        switch (Route.overridden(getClass(), "onItem", new Class<?>[]{int.class, Message.class})) {
            case "onPlayMessage": onPlayMessage(itemType, msg); break;
            case "onMessage": onMessage(itemType, msg); break;
            case "onMessageEvent": onMessageEvent(itemType, msg); break;
            case "onEvent": onEvent(itemType, msg); break;
            case "onPlayerMessage": onPlayerMessage(itemType, msg); break;
            default: break;
        }
    }

    default void onPlayMessage(int itemType, Message msg) { onItem(itemType, msg); }
    default void onMessage(int itemType, Message msg) { onItem(itemType, msg); }
    default void onMessageEvent(int itemType, Message msg) { onItem(itemType, msg); }
    default void onEvent(int itemType, Message msg) { onItem(itemType, msg); }
    default void onPlayerMessage(int itemType, Message msg) { onItem(itemType, msg); }

    default void onPlayerEvent(PlayerFragment fragment, DevicePlayer player, PlayerCallback callback) {
        switch (Route.overridden(getClass(), "onPlayerEvent", new Class<?>[]{PlayerFragment.class, DevicePlayer.class, PlayerCallback.class})) {
            case "attach": attach(fragment, player, callback); break;
            case "bind": bind(fragment, player, callback); break;
            case "bindDevice": bindDevice(fragment, player, callback); break;
            case "bindPlayer": bindPlayer(fragment, player, callback); break;
            case "bindPlayback": bindPlayback(fragment, player, callback); break;
            case "bindPresenter": bindPresenter(fragment, player, callback); break;
            case "onPlayerAttached": onPlayerAttached(fragment, player, callback); break;
            default: break;
        }
    }

    default void bindPresenter(PlayerFragment fragment, DevicePlayer player, PlayerCallback callback) { onPlayerEvent(fragment, player, callback); }
    default void onPlayerAttached(PlayerFragment fragment, DevicePlayer player, PlayerCallback callback) { onPlayerEvent(fragment, player, callback); }
    default void attach(PlayerFragment fragment, DevicePlayer player, PlayerCallback callback) { onPlayerEvent(fragment, player, callback); }
    default void bind(PlayerFragment fragment, DevicePlayer player, PlayerCallback callback) { onPlayerEvent(fragment, player, callback); }
    default void bindDevice(PlayerFragment fragment, DevicePlayer player, PlayerCallback callback) { onPlayerEvent(fragment, player, callback); }
    default void bindPlayer(PlayerFragment fragment, DevicePlayer player, PlayerCallback callback) { onPlayerEvent(fragment, player, callback); }
    default void bindPlayback(PlayerFragment fragment, DevicePlayer player, PlayerCallback callback) { onPlayerEvent(fragment, player, callback); }

    default void onChannelSelected(int channel) {
        switch (Route.overridden(getClass(), "onChannelSelected", new Class<?>[]{int.class})) {
            case "onChannelChanged": onChannelChanged(channel); break;
            case "onStreamChanged": onStreamChanged(channel); break;
            case "onDeviceStatus": onDeviceStatus(channel); break;
            case "onPlayStateChanged": onPlayStateChanged(channel); break;
            case "onSectionReset": onSectionReset(channel); break;
            case "onPlayStatusChanged": onPlayStatusChanged(channel); break;
            case "onOnlineStatusChanged": onOnlineStatusChanged(channel); break;
            case "onItemTouch": onItemTouch(channel); break;
            default: break;
        }
    }

    default void onChannelChanged(int channel) { onChannelSelected(channel); }
    default void onStreamChanged(int channel) { onChannelSelected(channel); }
    default void onDeviceStatus(int channel) { onChannelSelected(channel); }
    default void onPlayStateChanged(int channel) { onChannelSelected(channel); }
    default void onSectionReset(int channel) { onChannelSelected(channel); }
    default void onPlayStatusChanged(int channel) { onChannelSelected(channel); }
    default void onOnlineStatusChanged(int channel) { onChannelSelected(channel); }
    default void onItemTouch(int channel) { onChannelSelected(channel); }

    default void onDeviceChanged(DeviceItem item) {
        switch (Route.overridden(getClass(), "onDeviceChanged", new Class<?>[]{DeviceItem.class})) {
            case "onDeviceUpdated": onDeviceUpdated(item); break;
            case "onDeviceUpdate": onDeviceUpdate(item); break;
            default: break;
        }
    }

    default void onDeviceUpdated(DeviceItem item) { onDeviceChanged(item); }
    default void onDeviceUpdate(DeviceItem item) { onDeviceChanged(item); }

    default void onConfigChanged(Configuration config) {
        switch (Route.overridden(getClass(), "onConfigChanged", new Class<?>[]{Configuration.class})) {
            case "onOrientationChanged": onOrientationChanged(config); break;
            case "onScreenOrientationChanged": onScreenOrientationChanged(config); break;
            default: break;
        }
    }

    default void onOrientationChanged(Configuration config) { onConfigChanged(config); }
    default void onScreenOrientationChanged(Configuration config) { onConfigChanged(config); }

    default void onStatusChanged(PlayStatus status) {
        switch (Route.overridden(getClass(), "onStatusChanged", new Class<?>[]{PlayStatus.class})) {
            case "onPlayStatusChanged": onPlayStatusChanged(status); break;
            case "onPlayStatus": onPlayStatus(status); break;
            case "onVideoStatusChanged": onVideoStatusChanged(status); break;
            case "setPlayStatus": setPlayStatus(status); break;
            default: break;
        }
    }

    default void onPlayStatusChanged(PlayStatus status) { onStatusChanged(status); }
    default void onPlayStatus(PlayStatus status) { onStatusChanged(status); }
    default void onVideoStatusChanged(PlayStatus status) { onStatusChanged(status); }
    default void setPlayStatus(PlayStatus status) { onStatusChanged(status); }

    default void onPlayerAttached(DevicePlayer player) {
        switch (Route.overridden(getClass(), "onPlayerAttached", new Class<?>[]{DevicePlayer.class})) {
            case "setDevicePlayer": setDevicePlayer(player); break;
            case "setPlayer": setPlayer(player); break;
            case "onPlayerReady": onPlayerReady(player); break;
            default: break;
        }
    }

    default void setDevicePlayer(DevicePlayer player) { onPlayerAttached(player); }
    default void setPlayer(DevicePlayer player) { onPlayerAttached(player); }
    default void onPlayerReady(DevicePlayer player) { onPlayerAttached(player); }

    default void onError(int code, String message) {
        switch (Route.overridden(getClass(), "onError", new Class<?>[]{int.class, String.class})) {
            case "onViewStateChanged": onViewStateChanged(code, message); break;
            case "onTalkEvent": onTalkEvent(code, message); break;
            case "onPlayError": onPlayError(code, message); break;
            case "onPlayerEvent": onPlayerEvent(code, message); break;
            default: break;
        }
    }

    default void onViewStateChanged(int code, String message) { onError(code, message); }
    default void onTalkEvent(int code, String message) { onError(code, message); }
    default void onPlayError(int code, String message) { onError(code, message); }
    default void onPlayerEvent(int code, String message) { onError(code, message); }

    /** Finds, once per class and call, which of the call's names the class overrides. */
    final class Route {
        private static final java.util.Map<String, String[]> NAMES = java.util.Map.ofEntries(
            java.util.Map.entry("onRelease", new String[]{"onReleaseSensor", "stopPlayback", "onPlayStopped", "release", "onRecordingStopped", "releaseSensor", "releaseSnapshot", "onStop"}),
            java.util.Map.entry("onCallState", new String[]{"onCallStateChanged", "onStatusChanged", "onPlayProgress", "onControlsRefresh", "onPlayerStatus", "onDeviceStatusChanged", "onPlayModeChanged", "onPlayerState", "onVisibilityChanged"}),
            java.util.Map.entry("onFlagState", new String[]{"onMessage", "onPlayInfo", "onAudioStateChanged", "onPlayEvent", "onPlayerPosition"}),
            java.util.Map.entry("onResult", new String[]{"onActionResult", "onPlayEvent", "onCommandResult", "onRecordEvent", "onPlayerResult"}),
            java.util.Map.entry("onItem", new String[]{"onPlayMessage", "onMessage", "onMessageEvent", "onEvent", "onPlayerMessage"}),
            java.util.Map.entry("onPlayerEvent", new String[]{"attach", "bind", "bindDevice", "bindPlayer", "bindPlayback", "bindPresenter", "onPlayerAttached"}),
            java.util.Map.entry("onChannelSelected", new String[]{"onChannelChanged", "onStreamChanged", "onDeviceStatus", "onPlayStateChanged", "onSectionReset", "onPlayStatusChanged", "onOnlineStatusChanged", "onItemTouch"}),
            java.util.Map.entry("onDeviceChanged", new String[]{"onDeviceUpdated", "onDeviceUpdate"}),
            java.util.Map.entry("onConfigChanged", new String[]{"onOrientationChanged", "onScreenOrientationChanged"}),
            java.util.Map.entry("onStatusChanged", new String[]{"onPlayStatusChanged", "onPlayStatus", "onVideoStatusChanged", "setPlayStatus"}),
            java.util.Map.entry("onPlayerAttached", new String[]{"setDevicePlayer", "setPlayer", "onPlayerReady"}),
            java.util.Map.entry("onError", new String[]{"onViewStateChanged", "onTalkEvent", "onPlayError", "onPlayerEvent"}));
        private static final java.util.Map<String, String> found = new java.util.concurrent.ConcurrentHashMap<>();

        static String overridden(Class<?> cls, String call, Class<?>[] params) {
            String key = cls.getName() + "." + call;
            String name = found.get(key);
            if (name == null) {
                name = "";
                for (String n : NAMES.get(call)) {
                    try {
                        if (cls.getMethod(n, params).getDeclaringClass() != PlayStatusCodes.class) {
                            name = n;
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                found.put(key, name);
            }
            return name;
        }

        private Route() {
        }
    }
}
