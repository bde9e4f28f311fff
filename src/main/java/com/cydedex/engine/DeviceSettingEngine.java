package com.cydedex.engine;

/**
 * The settings engine of the older settings screens (RepeaterFragment, StorageFragment): the remote
 * operations of DeviceAccSetEngine, reported with that screen generation's codes: 31 SD card status,
 * 32 SD card operation, 34 accessory search, 35 accessory add, 36 Bluetooth pairing, 37 device reset.
 */
public class DeviceSettingEngine extends DeviceAccSetEngine {

    public interface OnSetEngineListener {
        void onResult(int cmd, boolean result, String msg);
    }

    /** 34 or 35 while an accessory search or add waits for its common get/set answer. */
    private int pendingAccessory;

    public DeviceSettingEngine(String device) {
        super(device);
    }

    public void Init(final OnSetEngineListener listener) {
        createWithCallback((code, result, msg) -> {
            int cmd = code == 21 ? 31 : code == 22 ? 32 : code == 23 ? 37 : code;
            if ((code == 31 || code == 32) && pendingAccessory != 0) {
                cmd = pendingAccessory;
                pendingAccessory = 0;
            }
            if (listener != null) {
                listener.onResult(cmd, result, msg);
            }
        });
    }

    public void Uninit() {
        destroy();
    }

    public void QuerySDStatus() {
        sendBasicOperation();
    }

    /** 1 formats the card. */
    public void OperateSD(int op) {
        sendOperation(op);
    }

    /** The reset operation op (2 reboots) on channel 0, as RepeaterSettingFragment sends it. */
    public void resetDevice(int op) {
        sendChannelOperation(op, 0);
    }

    /** Reads the device's accessories; the answer {"accessorys":[...]} comes back as code 34. */
    public void SearchAccessory() {
        pendingAccessory = 34;
        getCommonConfig("{\"get_type\":\"accessorys\"}");
    }

    /** Stores the accessories given as JSON text on the device; the answer comes back as code 35. */
    public void AddAccessory(String json) {
        pendingAccessory = 35;
        try {
            setCommonConfig(new org.json.JSONObject().put("msg_type", "accessorys")
                    .put("accessorys", new org.json.JSONTokener(json).nextValue()).toString());
        } catch (org.json.JSONException e) {
            pendingAccessory = 0;
            e.printStackTrace();
        }
    }

    /** Starts Bluetooth pairing on the Pivot device; the answer comes back as code 36. */
    public void startBluetoothOnPivot() {
        if (handle != -1) {
            com.libcore.ClientCore.BluetoothPairing(handle);
        }
    }

    @Override
    protected void handleChannelEvent(com.libcore.ZEventCode code, String rawMsg) {
        if (code == com.libcore.ZEventCode.Z_BLUETOOTH_PAIRING_OK || code == com.libcore.ZEventCode.Z_BLUETOOTH_PAIRING_FAILED) {
            if (resultCallback != null) {
                resultCallback.onSetResult(36, code == com.libcore.ZEventCode.Z_BLUETOOTH_PAIRING_OK, rawMsg);
            }
        } else {
            super.handleChannelEvent(code, rawMsg);
        }
    }
}
