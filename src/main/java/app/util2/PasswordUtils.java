package app.util2;

/**
 * Encodes a typed device password the way the account password is sent (md5).
 */
public class PasswordUtils {

    public static String encode(String password) {
        return FileNameUtil.md5(password);
    }
}
