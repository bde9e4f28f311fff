package app.play;

import com.cydedex.engine.DevicePlayer;

import app.player.PlayStatusCodes;

/**
 * What one slot of the four-way live view (SimpleCameraPlayLiveFragment) tells the page that
 * holds the slots (MultiCameraPlayFragment); position is the slot, 0 to 3.
 */
public interface PlayerEventListener {
    void onPlayEvent(int position, int code, boolean success, String message);

    void onFlagChanged(int position, int flag, int value);

    void onStatusChanged(int position, PlayStatusCodes.PlayStatus status);

    void onPlayerReady(int position, DevicePlayer player);

    /** The slot is set up with its device. */
    void onChannelSelected(int position);

    /** The slot was tapped. */
    void onSwitchChannel(int position);

    /** The slot was double-tapped: open it alone. */
    void onSingleCameraRequested(int position);
}
