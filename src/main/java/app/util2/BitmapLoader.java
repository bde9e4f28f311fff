package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking download of an image URL decoded into a Bitmap; callers run it off the UI thread.
 * Gives null when the URL is empty, the request fails or the body is no image.
 */
public class BitmapLoader {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static Bitmap loadBitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            try (InputStream in = response.body().byteStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap load(String url) {
        return loadBitmap(url);
    }
}
