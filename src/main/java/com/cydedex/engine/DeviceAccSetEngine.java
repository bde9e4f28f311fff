/*
 * Drives one device's command channel: each sender builds an optional JSON payload and hands it to
 * ClientCore with handle, and the device's answer comes back later as a ZEventCode in
 * handleChannelEvent. The callback is stored before create runs, so results that follow creation
 * find a listener. Every sender does nothing while handle is -1 or the server reports no
 * connection, and none returns whether it sent anything; the only feedback is the later
 * onSetResult call.
 */
package com.cydedex.engine;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends settings and remote operations to one device and reports each result through onSetResult,
 * with a code from 21 to 32 and true for OK, false for FAILED.
 */
public class DeviceAccSetEngine extends NetPlayer {
	/**
	 * Null until a create variant runs; while null, results are dropped instead of reported.
	 */
	protected SetResultCallback resultCallback = null;
	public DeviceAccSetEngine(String device) {
		super(device, 0);
	}

	/**
	 * getType goes to createWithMode as the mode; the callback is set first, then the engine is
	 * created.
	 */
	public void createWithCallback(SetResultCallback call, int getType) {
		resultCallback = call;
		super.createWithMode(null, getType);
	}

	public void createWithCallback(SetResultCallback call) {
		resultCallback = call;
		super.create(null);
	}

	/** The name most screens create the engine by. */
	public void setCallback(SetResultCallback call) {
		createWithCallback(call);
	}

	/**
	 * Like setCallback, this does more than set a field: each call runs create(null) again.
	 */
	public void setResultCallback(SetResultCallback call) {
		createWithCallback(call);
	}

	public void setCallbackForType(SetResultCallback call, int getType) {
		createWithCallback(call, getType);
	}

	/**
	 * The payload is {"op_type": op} under operation type 1; op 2 sends {"op_type":2}.
	 */
	public void sendOperation(int op) {
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			JSONObject object = new JSONObject();
			try {
				object.put("op_type", op);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ClientCore.RemoteOperation(1, handle, object.toString());
		}
	}

	public void sendBasicOperation() {
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			// Operation type 0 carries no payload at all.
			ClientCore.RemoteOperation(0, handle, null);
		}
	}

	public void setDetectionArea(float x, float y, float width, float height, int channel, String physical_id)
	{
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			JSONObject object = new JSONObject();
			try {
				// org.json rejects NaN and infinite doubles, so a NaN coordinate stops filling the
				// object at that key and the partial object is still sent.
				object.put("x", x);
				object.put("y", y);
				object.put("width", width);
				object.put("height", height);
				object.put("channel",channel);
				object.put("physical_id", physical_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ClientCore.RemoteOperation(6, handle, object.toString());
		}
	}

	/**
	 * Sends caller-built text under the same operation type 6 that setDetectionArea uses, with no
	 * change or check.
	 */
	public void sendRawOperation(String raw) {
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			ClientCore.RemoteOperation(6, handle, raw);
		}
	}

	/**
	 * Saves the camera's current position as a preset of the passive device; the answer comes back
	 * as code 24.
	 */
	public void addPreset(String phy_id, String name) {
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			JSONObject object = new JSONObject();
			try {
				// org.json drops a key whose value is null, so a null phy_id or name leaves that
				// key out.
				object.put("passive_id", phy_id);
				object.put("preset_name", name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ClientCore.AddPresetPoint(handle, object.toString());
		}
	}

	/**
	 * Uses the same two keys as addPreset but goes through RemoteOperation type 3 instead of
	 * AddPresetPoint.
	 */
	public void deletePreset(String phy_id,String name) {
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			JSONObject object = new JSONObject();
			try {
				object.put("passive_id", phy_id);
				object.put("preset_name", name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ClientCore.RemoteOperation(3, handle, object.toString());
		}
	}

	/**
	 * The preset is found by its old name under preset_name; preset_new_name holds the
	 * replacement.
	 */
	public void renamePreset(String phy_id,String old_name,String new_name) {
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			JSONObject object = new JSONObject();
			try {
				object.put("passive_id", phy_id);
				object.put("preset_name", old_name);
				object.put("preset_new_name", new_name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ClientCore.RemoteOperation(4, handle, object.toString());
		}
	}

	/**
	 * Op 1 on channel 0 sends {"op_type":1,"channel":0} as operation type 2.
	 */
	public void sendChannelOperation(int op, int channel) {
		if (handle != -1 && NetPlayer.getServer() != null && NetPlayer.getServer().isConnected()) {
			JSONObject object = new JSONObject();
			try {
				object.put("op_type", op);
				object.put("channel", channel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ClientCore.RemoteOperation(2, handle, object.toString());
		}
	}

	/**
	 * params reaches CommonSetDevice as given, so the caller supplies the whole request string.
	 */
	public void setCommonConfig(String params)
	{
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			ClientCore.CommonSetDevice(handle, params);
		}
	}
	 public void getDetectionArea (int channel, String physical_id)
     {
         if (handle != -1 && NetPlayer.getServer().isConnected()) {
             JSONObject object = new JSONObject();
             try {
                 object.put("channel",channel);
                 object.put("physical_id", physical_id);
             } catch (JSONException e) {
                 e.printStackTrace();
             }
             Logger.logError("GetDetectionArea= string="+object.toString());
             ClientCore.RemoteOperation(7, handle, object.toString());
         }
     }
	/**
	 * op goes under op_type with the lock's physical_id, as operation type 5.
	 */
	public void operateDoorLock(int op,String physical_id)
    {
        if (handle != -1 && NetPlayer.getServer().isConnected()) {
            JSONObject object = new JSONObject();
            try {
                object.put("op_type", op);
                object.put("physical_id",physical_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ClientCore.RemoteOperation(5, handle, object.toString());
        }
    }
	/**
	 * params reaches CommonGetDevice as given, like setCommonConfig.
	 */
	public void getCommonConfig(String params)
	{
		if (handle != -1 && NetPlayer.getServer().isConnected()) {
			ClientCore.CommonGetDevice(handle, params);
		}
	}

	/**
	 * Does nothing; any StreamConfig passed here is ignored.
	 */
	@Override
	protected void applyConfig(StreamConfig config) {

	}

	/**
	 * Each OK and FAILED pair shares one code and differs only in the boolean;
	 * Z_ADD_PRESET_POINT_FAILED arrives as onSetResult(24, false, rawMsg). The message passes
	 * through unparsed, and events with no case here go to NetPlayer's handler.
	 */
	@Override
	protected void handleChannelEvent(ZEventCode code, String rawMsg) {
		switch (code) {
			case Z_SD_QUERY_OK:
				if (resultCallback != null) {
					resultCallback.onSetResult(21, true, rawMsg);
				}
				break;
			case Z_SD_QUERY_FAILED:
				if (resultCallback != null) {
					resultCallback.onSetResult(21, false, rawMsg);
				}
				break;
			case Z_SD_OPERATE_OK:
				if (resultCallback != null) {
					resultCallback.onSetResult(22, true, rawMsg);
				}
				break;
			case Z_SD_OPERATE_FAILED:
				if (resultCallback != null) {
					resultCallback.onSetResult(22, false, rawMsg);
				}
				break;
			case Z_REMOTE_RESET_OK:
				if (resultCallback != null) {
					resultCallback.onSetResult(23, true, rawMsg);
				}
				break;
			case Z_REMOTE_RESET_FAILED:
				if (resultCallback != null) {
					resultCallback.onSetResult(23, false, rawMsg);
				}
				break;
			case Z_ADD_PRESET_POINT_OK:
				if (resultCallback != null) {
					resultCallback.onSetResult(24, true, rawMsg);
				}
				break;
			case Z_ADD_PRESET_POINT_FAILED:
				if (resultCallback != null) {
					resultCallback.onSetResult(24, false, rawMsg);
				}
				break;
			case Z_MODIFY_PRESET_POINT_OK:
				if (resultCallback != null) {
					resultCallback.onSetResult(25, true, rawMsg);
				}
				break;
			case Z_MODIFY_PRESET_POINT_FAILED:
				if (resultCallback != null) {
					resultCallback.onSetResult(25, false, rawMsg);
				}
				break;
			case Z_OPRATE_BUZZER_OK:
				if (resultCallback != null) {
					resultCallback.onSetResult(26, true, rawMsg);
				}
				break;
			case Z_OPRATE_BUZZER_FAILED:
				if (resultCallback != null) {
					resultCallback.onSetResult(26, false, rawMsg);
				}
				break;
			case Z_SET_DETECTION_AREA_OK:
				if (resultCallback != null) {
					resultCallback.onSetResult(27, true, rawMsg);
				}
				break;
			case Z_SET_DETECTION_AREA_FAILED:
				if (resultCallback != null) {
					resultCallback.onSetResult(27, false, rawMsg);
				}
				break;
            case Z_GET_DETECTION_AREA_OK:
                if (resultCallback != null) {
                    resultCallback.onSetResult(28, true, rawMsg);
                }
                break;
            case Z_GET_DETECTION_AREA_FAILED:
                if (resultCallback != null) {
                    resultCallback.onSetResult(28, false, rawMsg);
                }
                break;
			case Z_WATERING_OPERATE_OK:
				if (resultCallback != null) {
					resultCallback.onSetResult(29, true, rawMsg);
				}
				break;
			case Z_WATERING_OPERATE_FAILED:
				if (resultCallback != null) {
					resultCallback.onSetResult(29, false, rawMsg);
				}
				break;
            case Z_OPRATE_DOORLOCKS_OK:
                if (resultCallback != null) {
                    resultCallback.onSetResult(30, true, rawMsg);
                }
                break;
            case Z_OPRATE_DOORLOCKS_FAILED:
                if (resultCallback != null) {
                    resultCallback.onSetResult(30, false, rawMsg);
                }
                break;
			case Z_COMMON_SET_OK:
				if (resultCallback != null && resultCallback != null) {
					resultCallback.onSetResult(31, true, rawMsg);
				}
				break;
			case Z_COMMON_SET_FAILED:
				if (resultCallback != null && resultCallback != null) {
					resultCallback.onSetResult(31, false, rawMsg);
				}
				break;
			case Z_COMMON_GET_OK:
				if (resultCallback != null && resultCallback != null) {
					resultCallback.onSetResult(32, true, rawMsg);
				}
				break;
			case Z_COMMON_GET_FAILED:
				if (resultCallback != null && resultCallback != null) {
					resultCallback.onSetResult(32, false, rawMsg);
				}
				break;
			default:
				super.handleChannelEvent(code, rawMsg);
				break;
		}
	}

	/**
	 * resultCode is the result code from 21 to 32, success tells whether the operation succeeded,
	 * and message is the raw message.
	 */
	public interface SetResultCallback
	{
		void onSetResult(int resultCode, boolean success, String message);
	}
}
