/*
 * Holds the file part of an HTTP upload on top of HttpParam: a form key, the file as a path or a
 * File, and a type code. getUploadFile and getUploadPath each derive the missing form from the
 * other on first call and keep it.
 */
package com.cydedex.net;

import android.text.TextUtils;

import java.io.File;

/**
 * http 文件上传请求参数
 */
public class UploadParam extends HttpParam {
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_IMAGE = 3;

    /**
     * 文件key
     */
    protected String mKeyFile = null;

    /**
     * 文件名 或完整路径
     */
    protected String mValuePath = null;

    protected File mValueFile = null;

    protected int mFileType = TYPE_AUDIO;

    /**
     * 构造函数
     * @param aUrl 请求地址或前缀
     */
    public UploadParam(String aUrl) {
        super(aUrl, 80000);
    }

    /**
     * 设置上传文件全名与文件类型
     * @param key 参数键名
     * @param path 上传文件全名
     * @param type 上传文件类型
     */
    public void setUploadFile(String key, String path, int type) {
        mKeyFile = key;
        mValuePath = path;
        mFileType = type;
    }

    /**
     * Each setter fills only its own form, so calling the path setter and then this one keeps
     * both, and getUploadFile then returns this File and ignores the path.
     */
    public void setUploadFile(String key, File file, int type) {
        mKeyFile = key;
        mValueFile = file;
        mFileType = type;
    }

    /**
     * True when the key is non-empty and either form is set; whether the file exists is not
     * checked.
     */
    public boolean isValidData() {
        return !TextUtils.isEmpty(mKeyFile) && (mValueFile != null || !TextUtils.isEmpty(mValuePath));
    }

    public int fileType() {
        return mFileType;
    }

    public String fileKey() {
        return mKeyFile;
    }

    public File getUploadFile() {
        if (mValueFile == null && !TextUtils.isEmpty(mValuePath)) {
            mValueFile = new File(mValuePath);
        }
        return mValueFile;
    }

    public String getUploadPath() {
        if (mValuePath == null && mValueFile != null) {
            mValuePath = mValueFile.getAbsolutePath();
        }
        return mValuePath;
    }

}
