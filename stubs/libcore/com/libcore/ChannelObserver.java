/*
 * Stand-in of the native device SDK "libcore" (not served by any registry): the observer of one
 * play/command handle. Events carry a ZEventCode ordinal, a JSON text and the handle.
 */
package com.libcore;

public interface ChannelObserver {

    void OnChannelEvent(int code, String content, int handle);

    void OnVideoData(byte[] y, byte[] u, byte[] v, int width, int height, int timestamp);

    void OnAudioData(byte[] data, int length);

    void OnRGBData(int[] data, int width, int height, int timestamp);

    default void OnRawData(byte[] data, int length) {
    }

    default void OnRawData(byte[] data, int length, int timestamp) {
        OnRawData(data, length);
    }

    default void OnAbsoluteTime(int time) {
    }
}
