package com.cydedex.support.util;

import app.util2.FileNameUtil;

/**
 * The older names of FileNameUtil's digest and AES helpers.
 */
public class FuncUtils {

    public static String MD5(String str) {
        return FileNameUtil.md5(str);
    }

    public static String aesEncrypt(String plain) {
        return FileNameUtil.encrypt(plain);
    }

    public static String aesDecrypt(String cipher) {
        return FileNameUtil.decrypt(cipher);
    }
}
