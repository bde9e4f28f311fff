/*
 * Fans out player and call events to a list of registered listeners, and is itself such a
 * listener, so it can be registered anywhere one is expected. Each callback may log its arguments,
 * then calls the same method on every listener synchronously, in the order they were added.
 * onStatusChanged also records the latest status for getStatus. After clearListeners the list is
 * null and every callback does nothing.
 */
package app.player.listener;

import android.content.res.Configuration;
import android.os.Message;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import app.playback2.PlayerFragment;
import app.player.PlayerCallback;
import app.player.PlayStatusCodes;

public class PlayerEventDispatcher implements PlayStatusCodes {

    /**
     * Holds the last status passed to onStatusChanged; it stays STATUS_INITIAL until the first
     * call.
     */
    private PlayStatus status = PlayStatus.STATUS_INITIAL;
    /**
     * Raw list filled only by addListener with non-null PlayStatusCodes, which is what makes the
     * casts in the loops hold. It is null once clearListeners has run.
     */
    private List listeners;

    public PlayerEventDispatcher() {
        listeners = new ArrayList();
    }

    @Override
    public void onRelease() {
        if (listeners != null && listeners.size() > 0) {
            // A listener that throws stops delivery to the listeners after it, and adding a
            // listener from inside a callback would break the for-each iterator.
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onRelease();
            }
        }
    }

    /**
     * Empties the list and then drops it, so later callbacks skip forwarding; the null checks in
     * every dispatch method exist for this state.
     */
    public void clearListeners() {
        if (listeners != null && listeners.size() > 0) {
            listeners.clear();
        }
        listeners = null;
    }

    @Override
    public void onCallState(int callState) {
        Logger.logDebugMessage("call state = " + callState);
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onCallState(callState);
            }
        }
    }

    @Override
    public void onFlagState(int flag, int state) {
        Logger.logDebugMessage("flag = " + flag + " -- state = " + state);
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onFlagState(flag, state);
            }
        }
    }

    @Override
    public void onResult(int code, boolean success, String message) {
        // Only the code is logged; success and message reach the listeners without being logged.
        Logger.logDebugMessage("code = " + code);
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onResult(code, success, message);
            }
        }
    }

    @Override
    public void onItem(int itemType, Message msg) {
        Logger.logDebugMessage("itemType = " + itemType);
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onItem(itemType, msg);
            }
        }
    }

    public PlayStatus getStatus() {
        return status;
    }

    @Override
    public void onPlayerEvent(PlayerFragment fragment, DevicePlayer devicePlayer,
            PlayerCallback callback) {
        // Unlike most callbacks this one logs nothing; the fragment, player and callback
        // references are handed to each listener as received.
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onPlayerEvent(fragment, devicePlayer, callback);
            }
        }
    }

    @Override
    public void onChannelSelected(int selectedChannel) {
        Logger.logDebugMessage("selectedChannel = " + selectedChannel);
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onChannelSelected(selectedChannel);
            }
        }
    }

    @Override
    public void onDeviceChanged(DeviceItem deviceItem) {
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onDeviceChanged(deviceItem);
            }
        }
    }

    @Override
    public void onConfigChanged(Configuration configuration) {
        // Reads orientation for the log before the listener check, so configuration must not be
        // null even when no listener is registered.
        Logger.logDebugMessage("newConfig.orientation = " + configuration.orientation);
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onConfigChanged(configuration);
            }
        }
    }

    @Override
    public void onStatusChanged(PlayStatus status) {
        Logger.logDebugMessage("status = " + status);
        // Stored before forwarding, so a listener that calls getStatus during its callback sees
        // the new value.
        this.status = status;
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onStatusChanged(status);
            }
        }
    }

    /**
     * Null is ignored, but duplicates are kept, so a listener added twice is notified twice, in
     * insertion order.
     */
    public void addListener(PlayStatusCodes listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void onPlayerAttached(DevicePlayer player) {
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onPlayerAttached(player);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Logger.logDebugMessage("code = " + errorCode + " -- content = " + errorMsg);
        if (listeners != null && listeners.size() > 0) {
            for (PlayStatusCodes listener : (List<PlayStatusCodes>) listeners) {
                listener.onError(errorCode, errorMsg);
            }
        }
    }
}
