package util;

import app.util2.FileNameUtil;

/**
 * Encodes a password for the sign-in and registration requests the way every other login path
 * does (FileNameUtil.md5).
 */
public abstract class RequestParams {
    public static String encodePassword(String password) {
        return FileNameUtil.md5(password);
    }
}
