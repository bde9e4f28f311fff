/*
 * Plays a device's stream and opens its sound on a successful start, once, unless sound is
 * disabled at that moment.
 */
package com.cydedex.engine;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;

public class DbellPlayer extends DevicePlayer {
	/**
	 * Stays true until sound has been opened; a start while soundEnabled is false leaves it true,
	 * so a later start can still open sound.
	 */
	protected boolean soundPending;
	protected boolean soundEnabled;

	public DbellPlayer(DeviceItem item) {
		this(item, 0);
	}

	public DbellPlayer(DeviceItem item, int mode) {
		super(item, mode);
		soundPending = true;
		soundEnabled = true;
	}

	@Override
	protected void handleChannelEvent(ZEventCode code, String rawMsg) {
		switch(code) {
		case Z_START_PLAY_OK:
			super.handleChannelEvent(code, rawMsg);

			// open the sound only once, on the first successful start
			if (soundPending && soundEnabled) {
				soundPending = false;
				ClientCore.OpenSound(handle);
				soundState = 1;
				if (callback != null) callback.onPlayInfo(2, 1);
			}
			break;
		default:
			super.handleChannelEvent(code, rawMsg);
			break;
		}
	}

	public void setSoundEnabled(boolean isSoundEnable) {
		soundEnabled = isSoundEnable;
	}
}
