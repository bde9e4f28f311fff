/*
 * Sends door-light, preset-point and Bluetooth pairing commands for one device over ClientCore and
 * reports the answers through LanSetResultCallback. setCallback or another create variant stores
 * the callback and creates the engine; the senders then use handle, and results come back in
 * handleChannelEvent.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;

import app.util2.JsonUtil;

/**
 * Controls door light, preset points and Bluetooth pairing, and reports through onLanSetResult. Its
 * codes 21 to 24 stand for different operations than the same numbers do in DeviceAccSetEngine.
 */
public class DeviceLanSetEngine extends NetPlayer {
	protected LanSetResultCallback resultCallback = null;
	public DeviceLanSetEngine(String device) {
		super(device, 3);
	}

	public void startBluetoothPairing() {
		// The pairing and preset senders check only handle; setDoorLight also needs the server
		// connected.
		if (handle != -1) {
			ClientCore.BluetoothPairing(handle);
		}
	}

	/**
	 * True means the request was handed to the core, not that the device accepted it; the answer
	 * comes later through the callback.
	 */
	public boolean addPresetPoint(String point) {
		boolean succ = false;
		if (handle != -1) {
			ClientCore.AddPresetPoint(handle, point);
			succ = true;
		}
		return succ;
	}

	public boolean modifyPresetPoint(String point) {
		boolean succ = false;
		if (handle != -1) {
			ClientCore.ModifyPresetPoint(handle, point);
			succ = true;
		}
		return succ;
	}

	public void createWithCallback(LanSetResultCallback call) {
		resultCallback = call;
		super.create(null);
	}

	/** The names the screens create the engine by. */
	public void setCallback(LanSetResultCallback call) {
		createWithCallback(call);
	}

	public void setResultCallback(LanSetResultCallback call) {
		createWithCallback(call);
	}

	@Override
	protected void applyConfig(StreamConfig config) {

	}

	@Override
	protected void handleChannelEvent(ZEventCode code, String rawMsg) {
		switch (code) {
			case Z_DOOR_LIGHT_CONTRL_OK:
				if (resultCallback != null) {
					resultCallback.onLanSetResult(21, true, rawMsg);
				}
				break;
			case Z_DOOR_LIGHT_CONTRL_FAILED:
				if (resultCallback != null) {
					resultCallback.onLanSetResult(21, false, rawMsg);
				}
				break;
			case Z_ADD_PRESET_POINT_OK:
				if (resultCallback != null) {
					// For preset results the listener receives only the "desc" field of the JSON
					// message, not the raw message.
					String desc = JsonUtil.parseString(rawMsg, "desc");
					resultCallback.onLanSetResult(22, true, desc);
				}
				break;
			case Z_ADD_PRESET_POINT_FAILED:
				if (resultCallback != null) {
					String desc = JsonUtil.parseString(rawMsg, "desc");
					resultCallback.onLanSetResult(22, false, desc);
				}
				break;
			case Z_MODIFY_PRESET_POINT_OK:
				if (resultCallback != null) {
					String desc = JsonUtil.parseString(rawMsg, "desc");
					resultCallback.onLanSetResult(23, true, desc);
				}
				break;
			case Z_MODIFY_PRESET_POINT_FAILED:
				if (resultCallback != null) {
					String desc = JsonUtil.parseString(rawMsg, "desc");
					resultCallback.onLanSetResult(23, false, desc);
				}
				break;
			case Z_BLUETOOTH_PAIRING_OK:
				if (resultCallback != null) {
					resultCallback.onLanSetResult(24, true, rawMsg);
				}
				break;
			case Z_BLUETOOTH_PAIRING_FAILED:
				if (resultCallback != null) {
					resultCallback.onLanSetResult(24, false, rawMsg);
				}
				break;
			default:
				super.handleChannelEvent(code, rawMsg);
				break;
		}
	}

	/**
	 * After this, results are still consumed here but no longer reported.
	 */
	public void clearCallback() {
		resultCallback = null;
	}

	public void setDoorLight(DeviceItem item, String password_md5, int time){
		if (handle != -1 && !TextUtils.isEmpty(item.rgb) && NetPlayer.getServer().isConnected()) {
			// item.rgb must hold at least three comma-separated integers; "255,128,0" gives red
			// 255, green 128, blue 0, while a part with a space or fewer than three parts throws.
			String[] rgb = item.rgb.split(",");
			int red = Integer.valueOf(rgb[0]);
			int green = Integer.valueOf(rgb[1]);
			int blue = Integer.valueOf(rgb[2]);

			ClientCore.DoorLightContrl(handle, item.light_switch, item.white_switch, item.breathe_switch, red, green,
					blue, password_md5, time);
		}
	}

	public interface LanSetResultCallback
	{
		void onLanSetResult(int resultCode, boolean success, String message);
	}
}
