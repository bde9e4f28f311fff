/*
 * Bundles three kinds of image helper. One saves a bitmap as the app background JPEG at a fixed
 * path, and another pair reads and writes the home setting index in user preferences. The last
 * loads a content Uri as a bitmap, downsampled until its longer side is at most 300 pixels.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.prefs.UserPrefs;

import com.cydedex.support.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageUtils {

    private static String backgroundPath = "/sdcard/DCIM/Camera/app_bg.jpg";

    public static void saveBackground(Bitmap bitmap) {
        File file = new File(backgroundPath);
        // The old file is deleted first, and any write error is swallowed, so a failed save may
        // leave no background file and reports nothing.
        if (file.exists())
            file.delete();
        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegOut);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jpegOut.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception e) {
        }
    }

    public static void setHomeSettingIndex(int n) {
        UserPrefs.putUserInt("key_home_setting_index", n);
    }

    public static Bitmap loadBitmap(Context context, Uri uri) {
        Bitmap bitmap;
        bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The Uri is opened twice, since the bounds-only decode consumes the first stream; an
            // IOException returns null.
            InputStream boundsStream = context.getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = true;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            Logger.logErrorTagged("picture", options.outHeight + " " + options.outWidth + " ");
            options.inSampleSize = calculateSampleSize(options);
            options.inJustDecodeBounds = false;
            InputStream bitmapStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
            bitmapStream.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    public static int getHomeSettingIndex() {
        return UserPrefs.getUserInt("key_home_setting_index", 0);
    }

    public static int calculateSampleSize(BitmapFactory.Options options) {
        // Halves the longest side until it is at most 300, doubling the factor each time: 4000
        // goes to 2000, 1000, 500 and 250, giving 16, and anything up to 300 gives 1.
        int i = Math.max(options.outWidth, options.outHeight);
        int j = 1;
        while (i > 300) {
            j *= 2;
            i /= 2;
        }
        return j;
    }
}
