package com.cydedex.support.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util2.FileNameUtil;
import app.util2.StorageUtils;

/**
 * File names and cache files of the app, laid out in the directories that StorageUtils sets up
 * (snapshots, recordings, backgrounds, image and media caches).
 */
public class FileUtils {

    /** The directory of that name (e.g. "/evdavel/photo/"), with its trailing slash. */
    public static String getPath(String dirName) {
        return StorageUtils.getDirPath(dirName);
    }

    /** A new snapshot file of a device channel. */
    public static String getSnapPathname(String deviceId, int channel) {
        return StorageUtils.createSnapshotPath(deviceId, channel);
    }

    /** A new recording file (mp4) of a device channel. */
    public static String getRecordPathname(String deviceId, int channel) {
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        return getPath("/evdavel/video/") + deviceId + "-" + channel + "-" + time + ".mp4";
    }

    /** The background picture of a room or device; temp names the picture being edited. */
    public static String createBgName(int displayType, String targetId, boolean temp) {
        return getPath("/evdavel/bg/") + "bg_" + displayType + "_" + targetId + (temp ? "_tmp" : "") + ".jpg";
    }

    /** The cache file of an image URL (named by the URL's md5). */
    public static String getImageCache(String url) {
        return getPath("/evdavel/image/") + FileNameUtil.md5(url);
    }

    /** The cache file of a media item by its id. */
    public static String getMediaCache(String mediaId) {
        return getPath("/evdavel/video/") + mediaId;
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        return StorageUtils.copyFile(dstPath, srcPath);
    }

    public static void clearCache() {
        StorageUtils.clearCacheDirs();
    }

    /** The size of the caches as text (e.g. "12 MB"). */
    public static String calculateCacheSize() {
        return StorageUtils.getCacheSizeText();
    }

    /** Writes a file of the app's private files directory. */
    public static void writeToFiles(String fileName, String content, boolean append) {
        StorageUtils.writeToFile(fileName, content, append);
    }

    /** Reads a file of the app's private files directory; null when missing. */
    public static String readFromFiles(String fileName) {
        return StorageUtils.readInternalFile(fileName);
    }

    /** The folder of a path, with its trailing slash. */
    public static String getFolderPath(String path) {
        return StorageUtils.getParentDirPath(path);
    }

    /** The file name without its folder and extension. */
    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension without the dot, or null when the name has none. */
    public static String getExtensionName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
    }
}
