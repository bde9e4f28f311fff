package videoedit;

import android.media.MediaMetadataRetriever;

/**
 * Reads a video file's facts for the video editor.
 */
public class MediaInfoReader {
    private final String path;

    public MediaInfoReader(String path) {
        this.path = path;
    }

    /** Length of the video in milliseconds, as text; "0" when the file can't be read. */
    public String getDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? duration : "0";
        } catch (RuntimeException e) {
            return "0";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
