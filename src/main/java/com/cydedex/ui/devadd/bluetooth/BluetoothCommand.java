package com.cydedex.ui.devadd.bluetooth;

/**
 * One queued write of BluetoothLeService: the bytes to send, as a hex string.
 */
public class BluetoothCommand {

    private final String data;

    public BluetoothCommand(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
