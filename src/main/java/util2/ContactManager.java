package util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cydedex.CydedexApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.prefs.UserPrefs;

/**
 * The home page picture of the signed-in user: which preset is chosen (5 for the user's own
 * photo) and the photo itself, kept in the app's files folder.
 */
public abstract class ContactManager {
    private static final String KEY_PIC_TYPE = "key_home_pic_type";
    private static final int MAX_SIDE = 1280;

    public static int getSavedIndex() {
        return UserPrefs.getUserInt(KEY_PIC_TYPE, 0);
    }

    public static void setSelectedPicType(int type) {
        UserPrefs.putUserInt(KEY_PIC_TYPE, type);
    }

    public static File getPictureFile() {
        return new File(CydedexApp.getAppContext().getFilesDir(), "home_picture.jpg");
    }

    /** Returns false when the picture could not be written; the earlier picture is then kept. */
    public static boolean saveBitmap(Bitmap bitmap) {
        File target = getPictureFile();
        File tmp = new File(target.getPath() + ".tmp");
        boolean ok;
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            ok = false;
            e.printStackTrace();
        }
        if (!ok || !tmp.renameTo(target)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    /** Reads a picture chosen in the gallery, scaled down so that its longer side is at most 1280 px. */
    public static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }
}
