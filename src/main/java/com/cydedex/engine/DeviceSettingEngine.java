package com.cydedex.engine;

/**
 * The settings engine of the older settings screens (RepeaterFragment, StorageFragment): the remote
 * operations of DeviceAccSetEngine, reported with that screen generation's codes: 31 SD card status,
 * 32 SD card operation, 37 device reset.
 */
public class DeviceSettingEngine extends DeviceAccSetEngine {

    public interface OnSetEngineListener {
        void onResult(int cmd, boolean result, String msg);
    }

    public DeviceSettingEngine(String device) {
        super(device);
    }

    public void Init(final OnSetEngineListener listener) {
        createWithCallback((code, result, msg) -> {
            int cmd = code == 21 ? 31 : code == 22 ? 32 : code == 23 ? 37 : code;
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
}
