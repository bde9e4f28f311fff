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
        if (file.exists())
            file.delete();
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, localByteArrayOutputStream);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(localByteArrayOutputStream.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception e) {
        }
    }

    public static void setHomeSettingIndex(int n) {
        UserPrefs.putUserInt("key_home_setting_index", n);
    }

    public static Bitmap loadBitmap(Context context, Uri uri) {
        Bitmap localBitmap;
        localBitmap = null;
        try {
            BitmapFactory.Options localOptions = new BitmapFactory.Options();
            InputStream localInputStream = context.getContentResolver().openInputStream(uri);
            localOptions.inJustDecodeBounds = true;
            localOptions.inDither = true;
            localOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
            BitmapFactory.decodeStream(localInputStream, null, localOptions);
            localInputStream.close();
            Logger.logErrorTagged("picture", localOptions.outHeight + " " + localOptions.outWidth + " ");
            localOptions.inSampleSize = calculateSampleSize(localOptions);
            localOptions.inJustDecodeBounds = false;
            InputStream localInputStream1 = context.getContentResolver().openInputStream(uri);
            localBitmap = BitmapFactory.decodeStream(localInputStream1, null, localOptions);
            localInputStream1.close();
        } catch (IOException e) {
        }
        return localBitmap;
    }

    public static int getHomeSettingIndex() {
        return UserPrefs.getUserInt("key_home_setting_index", 0);
    }

    public static int calculateSampleSize(BitmapFactory.Options options) {
        int i = Math.max(options.outWidth, options.outHeight);
        int j = 1;
        while (i > 300) {
            j *= 2;
            i /= 2;
        }
        return j;
    }
}
