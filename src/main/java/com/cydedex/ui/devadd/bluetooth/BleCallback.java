package com.cydedex.ui.devadd.bluetooth;

/**
 * Receives the connection and data events of BluetoothLeService.
 */
public interface BleCallback {

    void onConnectEvent(BleEvents.BleEvent event);

    void onConnectError(BleEvents.BleEvent event);

    void onDataEvent(BleEvents.BleEvent event);
}
