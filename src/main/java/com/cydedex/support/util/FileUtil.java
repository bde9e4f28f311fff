package com.cydedex.support.util;

import app.util2.StorageUtils;

/**
 * Debug log lines written to files of the app's external directories.
 */
public class FileUtil {

    /** Appends a line to the file (see StorageUtils.logToFile). */
    public static void writeText(String path, String text) {
        StorageUtils.logToFile(path, text);
    }

    /** The external directory of that name (e.g. "/evdavel/log/"). */
    public static String getSdcardPath(String dirName) {
        return StorageUtils.getDirPath(dirName);
    }
}
