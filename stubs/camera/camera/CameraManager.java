/*
 * Stand-in for the phone camera driver of the ZXing Android sample (camera.CameraManager, not a served
 * library). There is no camera here: a test or a run feeds a picture with feedImage(Bitmap), and each
 * picture is handed out once, as an NV21 preview frame, to the next requestPreviewFrame while the
 * preview runs.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

    private static CameraManager instance;

    private boolean open;
    private boolean previewing;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private Handler previewHandler;
    private int previewMessage;

    public static void init(Context context) {
        if (instance == null) {
            instance = new CameraManager();
        }
    }

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /** Opens the camera for the preview surface; left/top place the scan box on the screen. */
    public synchronized void openDriver(SurfaceHolder holder, int left, int top) throws IOException {
        if (holder == null) {
            throw new IOException("no preview surface");
        }
        open = true;
    }

    public synchronized void closeDriver() {
        stopPreview();
        open = false;
    }

    public synchronized void startPreview() {
        if (open) {
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        previewing = false;
        previewHandler = null;
    }

    /** Asks for one preview frame: handler gets message `what` with obj = NV21 bytes, arg1/arg2 = size. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        previewHandler = handler;
        previewMessage = what;
        deliver();
    }

    /** Puts a picture in front of the camera (its luminance becomes the next preview frame). */
    public static void feedImage(Bitmap picture) {
        getInstance().setFrame(picture);
    }

    private synchronized void setFrame(Bitmap picture) {
        int w = picture.getWidth() & ~1;
        int h = picture.getHeight() & ~1;
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int p = pixels[i];
            int y = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
            nv21[i] = (byte) y;
        }
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        frame = nv21;
        frameWidth = w;
        frameHeight = h;
        deliver();
    }

    private void deliver() {
        if (previewing && previewHandler != null && frame != null) {
            previewHandler.obtainMessage(previewMessage, frameWidth, frameHeight, frame).sendToTarget();
            previewHandler = null;
            frame = null;
        }
    }
}
