package com.cydedex.ui.devadd.bluetooth;

/**
 * The events that BluetoothLeService reports through BleCallback.
 */
public final class BleEvents {

    public enum BleEvent {
        CONNECTING, CONNECT_SUCCEED, CONNECT_FAILED, CONNECT_DELAY, DISCONNECT,
        DATA_SYNC_SUCCED, DATA_SYNC_DELAY, DATA_SYNC_FAILED, DATA_INFO_SUCCED
    }

    private BleEvents() {
    }
}
