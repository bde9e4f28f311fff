package decoding;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;

/**
 * The scan page as CaptureHandler sees it: where results go, the page's handler and its viewfinder.
 */
public interface DecodeCallback {

    /** A code was decoded from a preview frame; barcode is a picture of that frame. */
    void onBarcodeScanned(Result rawResult, Bitmap barcode);

    Handler getHandler();

    ViewfinderView getViewfinderView();

    /** Redraws the viewfinder when a new scan starts. */
    default void drawViewfinder() {
    }

    /** Called when a new scan starts: redraws the viewfinder unless the page does more. */
    default void restartPreview() {
        drawViewfinder();
    }
}
