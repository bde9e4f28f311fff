package videoedit;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;

import app.media.VideoClip;

/**
 * Takes count evenly spaced frames of a video between start and end (ms) on a thread of its own,
 * scales them to width x height, saves each as a JPEG in outDir and posts it to handler as a
 * message what 0 with a VideoClip.
 */
public class ThumbnailExtractor extends Thread {
    private final int width;
    private final int height;
    private final Handler handler;
    private final String videoPath;
    private final String outDir;
    private final long start;
    private final long end;
    private final int count;

    public ThumbnailExtractor(int width, int height, Handler handler, String videoPath, String outDir, long start, long end, int count) {
        this.width = width;
        this.height = height;
        this.handler = handler;
        this.videoPath = videoPath;
        this.outDir = outDir;
        this.start = start;
        this.end = end;
        this.count = count;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            new File(outDir).mkdirs();
            long step = count > 1 ? (end - start) / (count - 1) : 0;
            for (int i = 0; i < count && !isInterrupted(); i++) {
                Bitmap frame = retriever.getFrameAtTime((start + i * step) * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) continue;
                Bitmap thumb = Bitmap.createScaledBitmap(frame, width, height, true);
                File file = new File(outDir, System.currentTimeMillis() + "_" + i + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                Message msg = handler.obtainMessage(0, new VideoClip(file.getAbsolutePath()));
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // an unreadable video gives no thumbnails
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
