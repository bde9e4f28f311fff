package app.util2;

import android.graphics.Bitmap;

/**
 * A file to download: its URL and where it goes (directory and file name).
 */
public class DownloadRequest {

    private final String url;
    private final String directory;
    private final String fileName;

    public DownloadRequest(String url, String directory, String fileName) {
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    /** The directory the file goes into. */
    public String getFilePath() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    /** Blocking fetch of an image URL (see BitmapLoader). */
    public static Bitmap loadBitmap(String url) {
        return BitmapLoader.loadBitmap(url);
    }
}
