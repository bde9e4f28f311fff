/*
 * Provides static file helpers that place app files under two roots chosen once by initDirs:
 * category folders under external storage and category folders under a cache directory. initDirs
 * must run before getDirPath, because below API level 30 getDirPath only answers from the two maps
 * it fills; from API level 30 on, every category resolves to the app's internal cache directory
 * instead. Path builders such as createVideoPath and getImagePath join a resolved folder with a
 * generated or derived file name. Other helpers read and write small files in the app files
 * directory, copy assets and files, export media to the shared gallery through MediaStore, measure
 * and format directory sizes, and delete directory contents recursively.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.http.AsyncRequest;
import app.http.RequestCallback;
import app.prefs.DecodePrefs;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and state, so it is used through the class name.
 */
public abstract class StorageUtils {
    // Directories created under the external storage root
    final static private String[] externalDirNames = new String[]{
            "/evdavel/log/",
            "/evdavel/crash/",
            "/evdavel/crash/anr/",
            "/evdavel/photo/",
            "/evdavel/cloudMemory/"
    };

    // Directories created under the cache root
    final static private String[] internalDirNames = new String[]{
            "/evdavel/icon/",
            "/evdavel/image/",
            "/evdavel/snapshot/",
            "/evdavel/video/",
            "/evdavel/download/",
            "/evdavel/bg/",
            "/evdavel/face/",
            "/evdavel/flashback/",
            "/fresco/"
    };

    /**
     * Both roots stay null until initDirs succeeds; getCacheSizeText checks cacheRootPath for that
     * case.
     */
    private static String externalRootPath = null;
    private static String cacheRootPath = null;
    /**
     * Maps each relative name from the arrays above, such as "/evdavel/video/", to its absolute
     * path; getDirPath expects callers to pass exactly these relative names as keys.
     */
    private static HashMap externalDirMap = new HashMap();
    private static HashMap internalDirMap = new HashMap();
    /**
     * With find(), every \S* may match nothing, so this succeeds whenever the input contains a '?'
     * anywhere.
     */
    final static Pattern queryPattern = Pattern.compile("\\S*[?]\\S*");

    /**
     * Writes under the app files directory; the stream appends only when append is true and the
     * file already exists, otherwise the file is created and truncated. Any failure is printed and
     * swallowed, so callers cannot tell whether the write happened.
     */
    public static void writeToFile(String fileName, String content, boolean append) {
        FileOutputStream fos = null;
        try {
            String path = CydedexApp.getContext().getFilesDir().getPath();
            File file = new File(path, fileName);
            if (append && file.exists()) {
                fos = new FileOutputStream(file, append);
            } else {
                file.createNewFile();
                fos = new FileOutputStream(file);
            }
            fos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same create-or-append logic as writeToFile but on an absolute path; used by logToFile with
     * append set to true.
     */
    private static void writeFileAt(final String filePath, final String content, boolean append) {
        FileOutputStream fos = null;
        try {
            File file = new File(filePath);
            if (append && file.exists()) {
                fos = new FileOutputStream(file, append);
            } else {
                file.createNewFile();
                fos = new FileOutputStream(file);
            }
            fos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and decodes it with the default
     * charset. Returns null when the file is absent or on any error. The class lock covers only
     * concurrent calls to this method, since the write methods do not take it.
     */
    public static synchronized String readInternalFile(String fileName) {
        FileInputStream fis = null;
        File file = new File(CydedexApp.getContext().getFilesDir().getPath(), fileName);
        if (file.exists()) {
            try {
                fis = CydedexApp.getContext().openFileInput(fileName);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];
                int len = -1;
                while ((len = fis.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                }
                bos.close();
                return bos.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Always returns true, including on the early exits where a root directory is unavailable; on
     * those exits the maps stay empty and getDirPath (below API 30) returns null.
     */
    public static boolean initDirs(Context context) {
        File file = Environment.getExternalStorageDirectory();
        if (file == null) {
            return true;
        }

        // The external root is stored before the cache checks, so it can be set even when the
        // method exits early.
        externalRootPath = file.getPath();
        // The cache root is the external cache directory when shared storage is mounted, and the
        // internal cache directory otherwise.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = context.getExternalCacheDir();
            if (file == null) {
                return true;
            }

            cacheRootPath = file.getPath();
        } else {
            file = context.getCacheDir();
            if (file == null) {
                return true;
            }

            cacheRootPath = file.getPath();
        }

        String dirName = null;
        for (String name : externalDirNames) {
            dirName = externalRootPath + name;
            // The folder is created eagerly here, and getDirPath calls ensureDir again in case it
            // was removed later.
            ensureDir(dirName);
            externalDirMap.put(name, dirName);
        }

        for (String name : internalDirNames) {
            dirName = cacheRootPath + name;
            ensureDir(dirName);
            internalDirMap.put(name, dirName);
        }

        return true;
    }

    /**
     * Passes false, so each registered cache folder stays in place; as deleteRecursively only
     * passes false to children, subfolders also remain, emptied of files.
     */
    public static void clearCacheDirs() {
        Set<Map.Entry> entrys = internalDirMap.entrySet();
        for (Map.Entry entry : entrys) {
            deleteFileAtPath((String) entry.getValue(), false);
        }
    }

    /**
     * Returns a path ending in '/', so callers append a bare file name. Below API 30 it returns
     * null for an unknown name, before initDirs has run, or when the folder cannot be created.
     */
    public static String getDirPath(String dirName) {
        //判断当前api版本号是否为android 11或以上
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // The dirName argument is ignored here, so every category shares the one internal
            // cache directory.
            return CydedexApp.getAppContext().getCacheDir().getAbsolutePath() + "/";
        } else if (externalDirMap.containsKey(dirName)) {
            String path = (String) externalDirMap.get(dirName);
            if (ensureDir(path)) {
                return path;
            }
        } else if (internalDirMap.containsKey(dirName)) {
            String path = (String) internalDirMap.get(dirName);
            if (ensureDir(path)) {
                return path;
            }
        }

        return null;
    }

    /**
     * Keeps everything up to and including the last '/': "/a/b/c.jpg" gives "/a/b/". A path
     * without '/' comes back unchanged.
     */
    public static String getParentDirPath(String path) {
        if (path != null && path.length() > 0) {
            int i = path.lastIndexOf('/');
            if (i > -1 && i < path.length()) {
                path = path.substring(0, i + 1);
            }
        }
        return path;
    }

    /**
     * Uses the frame at index 4 of the trace captured in logToFile, so the reported caller depends
     * on the call depth; calling this from any other place shifts which frame is shown. Output
     * reads "time File -- method() -- line = N -- message", with parts skipped when missing.
     */
    private static String buildLogMessage(StackTraceElement[] elements, String message) {
        StringBuilder builder = new StringBuilder();
        String name = elements[4].getFileName();
        builder.append(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss") + " ");
        if (!TextUtils.isEmpty(name))
            builder.append(name.replace(".java", ""));

        name = elements[4].getMethodName();
        if (!TextUtils.isEmpty(name) && !"<unknown method>".equals(name)) {
            builder.append(" -- ");
            builder.append(name);
            builder.append("()");
        }

        int line = elements[4].getLineNumber();
        if (line > 0) {
            builder.append(" -- line = ");
            builder.append(line);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.append(" -- ");
            builder.append(message);
        }

        return builder.toString();
    }

    public static void logToFile(final String path, final String message) {
        if (message != null) {
            // The stack trace is taken here, on the calling thread, so the frame indexes match the
            // call chain that reached logToFile.
            String log = buildLogMessage(Thread.currentThread().getStackTrace(), message);
            // The file write runs in the callback's deliver method rather than in this call, so
            // the line may not be on disk when logToFile returns.
            AsyncRequest.dispatch(0, log, new RequestCallback() {
                @Override
                public Object onResult(int msg, Object param) {
                    return null;
                }

                @Override
                public void deliver(Object object) {
                    writeFileAt(path, log, true);
                }
            });
        }
    }

    /**
     * Returns true when nothing exists at the path or the path is not a regular file; see
     * deleteFileIfExists.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return deleteFileIfExists(file);
    }

    /**
     * Returns false both when the file is missing and when deletion fails.
     */
    public static boolean deleteInternalFile(String fileName) {
        File filesDir = CydedexApp.getContext().getFilesDir();
        if (filesDir == null) {
            return false;
        }

        File file = new File(filesDir.getPath(), fileName);
        if (file.exists()) {
            if (file.delete()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The arguments are destination first, then source. An existing destination is truncated and
     * overwritten. Returns false if the source is missing or on any error, which is printed.
     */
    public static boolean copyFile(String dstPath, String srcPath) {
        try {
            File srcFile = new File(srcPath);
            if (srcFile.exists()) {
                try (InputStream fis = new FileInputStream(srcPath);
                     FileOutputStream fos = new FileOutputStream(dstPath)) {

                byte[] buffer = new byte[2048];
                int size = 0;

                // Copies in 2048-byte blocks until read reports end of stream.
                while ((size = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, size);
                }

                fis.close();
                fos.close();
                return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean saveImageToGallery(String filename) {
        //把文件插入到系统图库
        File file = new File(filename);
        String fileName = file.getName();
        // The MIME type is guessed from the file name extension only; the file contents are not
        // examined.
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

        ContentResolver contentResolver = CydedexApp.getAppContext().getContentResolver();
        // This insert creates the gallery entry before any bytes are written, and the returned uri
        // is the target for the copy.
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try (OutputStream os = contentResolver.openOutputStream(uri);
             FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[2048];
            int size = 0;
            while ((size = fis.read(buffer)) > 0) {
                os.write(buffer, 0, size);
            }
            fis.close();
            os.close();
            // The broadcast is sent only after the full copy succeeds.
            CydedexApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));           //保存完成后更新相册
            return true;
        } catch (IOException e) {
            Log.e("aaa", "异常x:" + e.toString());
            // Removes the entry inserted above so that a failed copy does not leave an incomplete
            // image in the gallery.
            contentResolver.delete(uri, null, null);
        }
        return false;
    }

    /**
     * Follows the same insert, copy and broadcast steps as saveImageToGallery, using the Video
     * collection; on IOException it returns false.
     */
    public static boolean saveVideoToGallery(String filename) {
        //把文件插入到系统图库
        File file = new File(filename);
        String fileName = file.getName();
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

        ContentResolver contentResolver = CydedexApp.getAppContext().getContentResolver();
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try (OutputStream os = contentResolver.openOutputStream(uri);
             FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[2048];
            int size = 0;
            while ((size = fis.read(buffer)) > 0) {
                os.write(buffer, 0, size);
            }
            fis.close();
            os.close();
            CydedexApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));           //保存完成后更新相册
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Overwrites distFile and lets IOException reach the caller, which copyAssetIfAbsent catches.
     */
    private static void copyAsset(Context context, String assestFile, String distFile) throws IOException {
        try (OutputStream os = new FileOutputStream(distFile);
             InputStream is = context.getAssets().open(assestFile)) {

        byte[] buffer = new byte[1024];
        int readByte = is.read(buffer);
        while (readByte > 0) {
            os.write(buffer, 0, readByte);
            readByte = is.read(buffer);
        }

        os.flush();
        is.close();
        os.close();
        }
    }

    /**
     * Returns true when the path already exists, otherwise the result of mkdirs, which also
     * creates missing parent folders.
     */
    public static boolean ensureDir(String dirName) {
        final File file = new File(dirName);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }

    /**
     * Copies only when nothing exists at distFile, so an existing copy is never refreshed. Copy
     * errors are logged and swallowed.
     */
    public static void copyAssetIfAbsent(Context context, String assestFile, String distFile) {
        File file = new File(distFile);
        if (!file.exists()) {
            Logger.logDebugMessage("file does not exist, create");
            try {
                copyAsset(context, assestFile, distFile);
                Logger.logDebugMessage("copy successfully");
            } catch (IOException e) {
                Logger.logDebugMessage("copy unsuccessfully");
                e.printStackTrace();
            }
        } else {
            Logger.logWarn("direction exists, file exists");
        }
    }

    /**
     * Builds a name of the form camera-eventType_yyyyMMdd-HHmmss-SSS.h264, for example "cam1-3_"
     * plus the timestamp plus ".h264". Millisecond precision keeps names distinct unless two calls
     * fall in the same millisecond.
     */
    public static String createVideoPath(String cameraName, int eventType) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            SimpleDateFormat sdfddd = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
            String fileName = cameraName + "-" + eventType + "_" + sdfddd.format(new Date()) + ".h264";
            return CydedexApp.getAppContext().getCacheDir().getAbsolutePath() + "/" + fileName;
        } else {
            SimpleDateFormat sdfddd = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
            String fileName = cameraName + "-" + eventType + "_" + sdfddd.format(new Date()) + ".h264";
            return getDirPath("/evdavel/video/") + fileName;
        }
    }

    /**
     * codecid 1 selects the ".h265" extension; every other value gives ".h264". The folder choice
     * matches createVideoPath.
     */
    public static String createVideoPathWithCodec(String cameraName, int eventType, int codecid) {
        String fileName;
        SimpleDateFormat sdfddd = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        if (codecid == 1) {
            fileName = cameraName + "-" + eventType + "_" + sdfddd.format(new Date()) + ".h265";
        } else {
            fileName = cameraName + "-" + eventType + "_" + sdfddd.format(new Date()) + ".h264";
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return CydedexApp.getAppContext().getCacheDir().getAbsolutePath() + "/" + fileName;
        } else {
            return getDirPath("/evdavel/video/") + fileName;
        }
    }

    /**
     * Produces deviceId-index-timestamp.jpg inside the snapshot category folder.
     */
    public static String createSnapshotPath(String deviceId, int index) {
        SimpleDateFormat sdfddd = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        String fileName = deviceId + "-" + index + "-" + sdfddd.format(new Date());
        return getDirPath("/evdavel/snapshot/") + fileName + ".jpg";
    }

    /**
     * A missing file counts as 0 bytes.
     */
    private static long getFileLength(File file) throws IOException {
        if (file.exists()) {
            return file.length();
        }

        return 0;
    }

    /**
     * Sums file lengths through all nested folders; folder entries themselves add nothing beyond
     * their contents.
     */
    public static long calcDirSize(File file) throws IOException {
        File[] files = file.listFiles();
        long size = 0;
        for (int index = 0; index < files.length; index++) {
            if (files[index].isDirectory()) {
                size += calcDirSize(files[index]);
            } else {
                size += getFileLength(files[index]);
            }
        }

        return size;
    }

    /**
     * Gives "0B" before initDirs has set the cache root.
     */
    public static String getCacheSizeText() {
        if (cacheRootPath == null) {
            return formatFileSize(0);
        }
        return getFileSizeText(cacheRootPath);
    }

    /**
     * Any error during measuring leaves the length at 0, so the result is "0B" rather than a
     * partial total.
     */
    public static String getFileSizeText(String path) {
        File file = new File(path);
        long lenght = 0;
        try {
            if (file.isDirectory()) {
                lenght = calcDirSize(file);
            } else {
                lenght = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatFileSize(lenght);
    }

    /**
     * Does nothing when the path does not exist.
     */
    public static void deleteFileAtPath(String path, boolean deleteSelf) {
        File dirFile = new File(path);
        if (dirFile.exists()) {
            deleteRecursively(dirFile, deleteSelf);
        }
    }

    /**
     * Children are always passed false, so subfolders are emptied but kept; only the folder given
     * here is removed, and only when deleteSelf is true. Errors are printed and stop the walk.
     */
    public static void deleteRecursively(File file, boolean deleteSelf) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    if (files == null || files.length == 0) {
                        if (deleteSelf) {
                            file.delete();
                        }
                    } else {
                        for (int index = 0; index < files.length; index++) {
                            deleteRecursively(files[index], false);
                        }

                        if (deleteSelf) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses binary units and two decimals: 1536 becomes 1536/1024 = 1.5, printed "1.50KB"; 500
     * becomes "500.00B". Exactly 0 returns "0B" before any formatting.
     */
    public static String formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileSize == 0)
            return "0B";

        if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }

        return fileSizeString;
    }

    /**
     * Creates the file if needed; append chooses between adding to the end and truncating. Errors
     * are printed and swallowed.
     */
    public static void writeBytes(String path, byte[] bytes, boolean append) {
        try {
            File file = new File(path);
            try (FileOutputStream fos = new FileOutputStream(file, append)) {
                fos.write(bytes);
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 80 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
            byte[] bytes = bos.toByteArray();
            writeBytes(path, bytes, false);
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when nothing exists or when the path is a folder, which is left in place; only
     * a regular file is deleted, and its delete result is returned.
     */
    public static boolean deleteFileIfExists(File file) {
        return !file.exists() || !file.isFile() || file.delete();
    }

    /**
     * Returns the text after the last '.': "a/b.jpg" gives "jpg". No dot, or a dot as the last
     * character, gives null.
     */
    public static String getFileExtension(final String path) {
        String extension = path;
        if (path != null && path.length() > 0) {
            int i = path.lastIndexOf('.');
            if (i > -1 && i < path.length() - 1) {
                extension = path.substring(i + 1);
                return extension;
            }
        }
        return null;
    }

    /**
     * Takes the text after the last '/', drops any query after '?', then returns the text between
     * the first and second dots: "v/clip.mp4?t=1" gives "mp4". A name without a dot is returned
     * whole.
     */
    public static String getFileSuffix(String url) {
        Matcher matcher = queryPattern.matcher(url);
        String[] parts = url.split("/");
        String name = parts[parts.length - 1];
        if (matcher.find()) {
            // drop the query string before taking the part after the dot
            name = name.split("\\?")[0];
        }
        String[] nameParts = name.split("\\.");
        if (nameParts.length > 1) {
            return nameParts[1];
        }
        return nameParts[0];
    }


    /**
     * Looks for base-name.jpg in the photo category folder.
     */
    public static boolean hasPhotoFile(Context context, String deviceId) {
        String fileName = FileNameUtil.getBaseName(deviceId) + ".jpg";
        String filePath = getDirPath("/evdavel/photo/");
        File file = new File(filePath + fileName);
        return file.exists();
    }

    /**
     * A null deviceId returns the image folder itself, so callers get a folder path rather than a
     * file path.
     */
    public static String getImagePath(String deviceId) {
        if (deviceId == null) {
            return getDirPath("/evdavel/image/");
        }
        String fileName = FileNameUtil.getBaseName(deviceId) + ".jpg";
        return getDirPath("/evdavel/image/") + fileName;
    }

    /**
     * Same as getImagePath, but the caller chooses the extension after the dot.
     */
    public static String getImagePathWithSuffix(String deviceId, String suffix) {
        if (deviceId == null) {
            return getDirPath("/evdavel/image/");
        }
        String fileName = FileNameUtil.getBaseName(deviceId) + "." + suffix;
        return getDirPath("/evdavel/image/") + fileName;
    }


    /**
     * Keeps the extension found by getFileSuffix; if that is empty, the base name is used without
     * an extension. A null deviceId returns the video folder itself.
     */
    public static String getVideoFilePath(String deviceId) {
        if (deviceId == null) {
            return getDirPath("/evdavel/video/");
        }
        String suffix = getFileSuffix(deviceId);
        String fileName;
        if (TextUtils.isEmpty(suffix)) {
            fileName = FileNameUtil.getBaseName(deviceId);
        } else {
            fileName = FileNameUtil.getBaseName(deviceId) + "." + suffix;
        }
        return getDirPath("/evdavel/video/") + fileName;
    }

    /**
     * Prefers the platform ANDROID_ID and falls back to the value stored under "key_userid" when
     * the platform value is null or empty.
     */
    public static String getDeviceId() {
        String androidId = Settings.Secure.getString(AppUtils.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        } else {
            return DecodePrefs.getStore().getString("key_userid", "");
        }
    }

    /**
     * Returns the text after the last '/': "/a/b.jpg" gives "b.jpg", and a path ending in '/'
     * gives an empty string. A path without '/' comes back unchanged.
     */
    public static String getFileName(final String path) {
        String fileName = path;
        if (path != null && path.length() > 0) {
            int i = path.lastIndexOf('/');
            if (i > -1 && i < path.length()) {
                fileName = path.substring(i + 1);
            }
        }
        return fileName;
    }

    /**
     * Builds base-name.jpg in the face category folder; a null uid returns the folder itself.
     */
    public static String getFacePath(String uid) {
        if (uid == null) {
            return getDirPath("/evdavel/face/");
        }
        String fileName = FileNameUtil.getBaseName(uid) + ".jpg";
        return getDirPath("/evdavel/face/") + fileName;
    }
}
