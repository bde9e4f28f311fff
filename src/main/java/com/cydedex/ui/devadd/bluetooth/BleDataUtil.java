package com.cydedex.ui.devadd.bluetooth;

/**
 * Hex text to bytes and back, for the BLE writes and notifications.
 */
public final class BleDataUtil {

    private BleDataUtil() {
    }

    /** "d0a1" gives {0xd0, 0xa1}; spaces are skipped and a last odd digit is dropped. */
    public static byte[] stringToBytes(String hex) {
        String s = hex == null ? "" : hex.replace(" ", "");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** Lower-case hex of the bytes, two digits each. */
    public static String bytesToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
