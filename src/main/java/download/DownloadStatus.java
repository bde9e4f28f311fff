/*
 * Four download states; their declared order fixes each constant's ordinal.
 */
package download;

public enum DownloadStatus {
    INVALID,
    FAILED,
    DOWNLOADING,
    COMPLETE
}
