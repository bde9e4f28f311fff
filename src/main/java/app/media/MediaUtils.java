/*
 * Static helpers for media files: feature checks that read StorageConfig fields, saving bitmaps as
 * PNG into app storage, MD5 hex digests, copying files into the cache, grabbing and shrinking
 * video frames, and classifying files by extension. saveCover and saveScreenshot depend on
 * writeBytes to put the compressed bytes on disk. The check methods read shared static
 * configuration on each call, so their answers follow any later changes to StorageConfig.
 */
package app.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.cydedex.CydedexApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;

import cydedex.storage.StorageConfig;
import app.util2.CommonUtils;

public abstract class MediaUtils {

    /**
     * True only when retryCount is 1 or 3 and maxSize is positive; a retryCount of 3 also
     * satisfies isRemoteMode.
     */
    public static boolean isLocalPlaybackReady() {
        return (StorageConfig.retryCount == 1 || StorageConfig.retryCount == 3) && StorageConfig.maxSize > 0;
    }

    public static boolean isRemoteMode() {
        return StorageConfig.retryCount == 2 || StorageConfig.retryCount == 3;
    }

    /**
     * A maxSize of zero always disables video; otherwise debugEnabled must be set, and when
     * trimming is also set a Wi-Fi connection is required as well.
     */
    public static boolean isVideoAllowed() {
        if (StorageConfig.maxSize == 0) return false;

        if (StorageConfig.debugEnabled) {
            return StorageConfig.trimming ? CommonUtils.isWifiConnected(CydedexApp.getAppContext()) : true;
        }

        return false;
    }

    /**
     * Writes under cacheDir/coverCache, creating the folder if needed. writeBytes is called with
     * append false, so an existing file of the same name is overwritten.
     */
    public static File saveCover(Bitmap bmp, String fileName) {
        File dir = CydedexApp.getAppContext().getCacheDir();

        File path = new File(dir, "coverCache");
        if (!path.exists()) {
            path.mkdir();
        }

        File file = new File(path, fileName);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e1) {
            }
        }
        if (file.exists()) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 80 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 80, baos);
                writeBytes(file.getAbsolutePath(), baos.toByteArray(), false);
                baos.close();
            } catch (IOException e) {
                return null;
            }
            return file;
        }
        return null;
    }

    /**
     * Same steps as saveCover, but the file goes to filesDir/ScreenShoot, so the system does not
     * clear it the way it may clear the cache.
     */
    public static File saveScreenshot(Bitmap bmp, String fileName) {
        File dir = CydedexApp.getAppContext().getFilesDir();

        File path = new File(dir, "ScreenShoot");
        if (!path.exists()) {
            path.mkdir();
        }

        File file = new File(path, fileName);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e1) {
            }
        }
        if (file.exists()) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 80, baos);
                writeBytes(file.getAbsolutePath(), baos.toByteArray(), false);
                baos.close();
            } catch (IOException e) {
                return null;
            }
            return file;
        }
        return null;
    }

    public static class Md5Hasher {
        /**
         * Streams the file through MD5 in 4096-byte chunks and returns a 32-character lowercase
         * hex string, or an empty string on any exception.
         */
        public String computeMd5(File file) {
            try {
                InputStream fis = new FileInputStream(file);
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[4096];
                int numRead = 0;
                while ((numRead = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, numRead);
                }
                byte[] b = md.digest();

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < b.length; i++) {
                    int v = b[i] & 0xFF;
                    // Adding 0x100 always gives three hex digits, and substring(1) keeps the last
                    // two: byte 0x0A becomes 266, "10a", then "0a", which keeps the leading zero.
                    sb.append(Integer.toString(v + 0x100, 16).substring(1));
                }
                fis.close();

                String str= sb.toString();

                return str;
            } catch (Exception e) {
                Log.e("xxx","获取MD5错误   "+e.toString());
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Gives the same result as Md5Hasher.computeMd5 with a 1024-byte buffer. Because the method is
     * static and synchronized, concurrent calls run one at a time.
     */
    public static synchronized String fileMd5(File file) {
        try {
            InputStream fis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int index = -1;
            while ((index = fis.read(buffer)) != -1) {
                md.update(buffer, 0, index);
            }
            byte[] b = md.digest();

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < b.length; i++) {
                int v = b[i] & 0xFF;
                sb.append(Integer.toString(v + 0x100, 16).substring(1));
            }
            fis.close();

            String str= sb.toString();

            return str;
        } catch (Exception e) {
            Log.e("xxx","获取MD5错误   "+e.toString());
            e.printStackTrace();
            return "";
        }
    }

    public static String mimeType(File file) {
        // The guess uses only the name's extension, not the content, and returns null when the
        // extension is not known.
        return URLConnection.guessContentTypeFromName(file.getAbsolutePath());
    }

    public static Bitmap extractFrame(String path, long microSec) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap ret;
        try {
            mmr.setDataSource(path);
            // microSec is in microseconds. OPTION_CLOSEST returns the frame nearest that time
            // rather than the nearest sync frame.
            ret = mmr.getFrameAtTime(microSec, MediaMetadataRetriever.OPTION_CLOSEST);
        } finally {
            try {
                // Runs in finally so the retriever is released even when setDataSource or
                // getFrameAtTime throws.
                mmr.release();
            }
            catch (IOException e) {}
        }

        return ret;
    }

    public static Bitmap shrinkBitmap(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();

        // Bitmaps that fit within 320x320 are returned as the same object, not a copy.
        if (w <= 320 && h <= 320) return source;

        final int SIZE = 320;
        // Taking the smaller ratio keeps the aspect ratio: 640x480 gives min(0.5, 0.667) = 0.5, so
        // the result is 320x240.
        float scale = Math.min((float) SIZE / w, (float) SIZE / h);
        float sWidth = w * scale;
        float sHeight = h * scale;
        Log.e("aaa","封面大小    "+sWidth +"   "+sHeight);
        source = Bitmap.createScaledBitmap(source, (int) sWidth, (int) sHeight, true);
        return source;
    }

    public static String lastSegment(String pathString) {
        // With no "/" present, lastIndexOf returns -1 and the whole string is returned.
        return pathString.substring(pathString.lastIndexOf("/") + 1);
    }

    public static boolean isVideoFile(String name) {
        // Lowercasing makes the match case-insensitive. A name with no dot is compared as a whole.
        String suffix = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        return suffix.equals("mp4") || suffix.equals("avi") ||  suffix.equals("wmv") ||  suffix.equals("rmvb")
                ||  suffix.equals("flv") ||  suffix.equals("mkv")  || suffix.equals("3gp") || suffix.equals("mov");
    }

    public static boolean isImageFile(String name) {
        String suffix = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        return suffix.equals("png") || suffix.equals("jpg") ||  suffix.equals("jpeg") ||  suffix.equals("bmp") ||  suffix.equals("gif");
    }

    /**
     * Returns null when the source is missing or the copy throws. Otherwise the bytes are copied
     * into cacheDir/VideoClips/newFileName, overwriting any file already there.
     */
    public static File copyVideoClip(String oldPathStr, String newFileName) {
        File oldFile = new File(oldPathStr);
        if (!oldFile.exists()) return null;

        File dir = CydedexApp.getAppContext().getCacheDir();

        File path = new File(dir, "VideoClips");
        if (!path.exists()) {
            path.mkdir();
        }

        File newFile = new File(path, newFileName);
        if (!newFile.exists()) {
            try {
                newFile.createNewFile();
            } catch (Exception e) {}
        }

        try (InputStream inStream = new FileInputStream(oldFile); //读入原文件
             OutputStream fs = new FileOutputStream(newFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream .read(buffer)) > 0) {
                fs.write(buffer, 0, length);
            }
            inStream.close();
            fs.close();
            return newFile;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception is swallowed, so callers cannot tell whether the write succeeded. With append
     * false, existing content is replaced.
     */
    public static void writeBytes(String filePath, byte[] data, boolean append) {
        try {
            File file = new File(filePath);
            FileOutputStream fos = new FileOutputStream(file, append);
            fos.write(data);
            fos.close();
        } catch (Exception e) {}
    }

}
