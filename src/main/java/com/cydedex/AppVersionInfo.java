package com.cydedex;

/**
 * The newest app version that the upgrade check found online: set by AppRequest, read by the
 * upgrade service.
 */
public final class AppVersionInfo {
    public static int mOnlineVersionCode;
    public static String mOnlineVersionName;
    public static String mOnlineDownloadUrl;
    public static String mOnlineDesc;
    /** Where the upgrade service saves the downloaded package. */
    public static String mLocalSavePath;
}
