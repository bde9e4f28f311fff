package app.video;

/**
 * What a VideoPlayer reports to the screen that plays it: results of play commands, state
 * changes, breaks, the video size and the decoded frames and audio.
 */
public interface VideoCallback {

    /** Result of command or event what (1 start, 2 stop, 6/7 sound, 13/14 record, 15/17 handle...). */
    void onPlayEvent(int what, boolean success, String msg);

    /** State of item what (1 play, 2 sound, 4 talk, 16 record) changed to state. */
    void onPlayInfo(int what, int state);

    /** Stream what (1 play, 2 finished, 3 record) broke or ended. */
    void onError(int what, String msg);

    void onVideoSize(int width, int height);

    /** Decoded audio. */
    void onStreamData(byte[] data, int length);

    void onRgbFrame(int[] rgb, int timestamp);

    void onRawData(byte[] data, int length, int timestamp);

    void onVideoFrame(byte[] y, byte[] u, byte[] v, int timestamp);

    void OnAbsoluteTime(int time);
}
