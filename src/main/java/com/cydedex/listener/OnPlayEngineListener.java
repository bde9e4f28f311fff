package com.cydedex.listener;

/**
 * Playback adds frame callbacks, each carrying a stamp. onVideoData delivers separate Y, U and V
 * arrays, and onVideoSize reports the decoded width and height.
 */
public interface OnPlayEngineListener extends OnEngineListener {

    /**
     * video data callback
     * @param y
     * @param u
     * @param v
     * @param stamp
     */
    void onVideoData(byte[] y,byte[] u,byte[] v, int stamp);

    /**
     * RGB data callback
     * @param rgb
     * @param stamp
     */
    void onRgbData(int[] rgb, int stamp);

    /**
     * raw data callback
     * @param data
     * @param stamp
     */
    void onRawData(byte[] data, int stamp);

    /**
     * audio data callback
     * @param data
     * @param stamp
     */
    void onAudioData(byte[] data, int stamp);

    /**
     * the video size callback,width and height
     * @param width
     * @param height
     */
    void onVideoSize(int width, int height);
}
