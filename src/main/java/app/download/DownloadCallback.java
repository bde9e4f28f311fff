/*
 * Callback a download task reports through: byte progress, cancel, finish and pause events.
 */
package app.download;

public interface DownloadCallback {
    public void onProgress(long currentLength);
    public void onCancel();
    public void onFinished();
    public void onPause();
}
