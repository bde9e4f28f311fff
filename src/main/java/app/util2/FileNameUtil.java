/*
 * Gathers string helpers: MD5 of text or file contents as lowercase hex, random strings, AES-CBC
 * encryption and base names of paths. encrypt and decrypt derive a 256-bit key from a passphrase
 * with a salt kept in an internal file, run it through the PKCS5 cipher helpers and move
 * ciphertext as hex; the PKCS7 pair takes a raw key instead. Failures mostly end as "", null or
 * the unchanged input rather than exceptions, and the many short public methods at the end only
 * forward to these.
 */
package app.util2;

import android.text.TextUtils;

import app.prefs.DecodePrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class FileNameUtil {

    /**
     * Lowercase digits, so every hex output here uses a to f.
     */
    static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static byte[] decryptPkcs5(final byte[] key, final byte[] data) {
        try {
            final SecretKeySpec secretkeyspec = new SecretKeySpec(key, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretkeyspec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            // Returns null on any failure, such as bad padding, which decryptWithKey turns into an
            // empty string.
            return cipher.doFinal(data);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static String encrypt(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return encryptWithKey("YOUR_AES_PASSPHRASE", str);
    }

    private static byte[] encryptPkcs5(byte[] key, byte[] data) {
        try {
            final SecretKeySpec spec = new SecretKeySpec(key, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            return cipher.doFinal(data);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static String fileMd5(String filePath) {
        InputStream inputstream = null;
        final File file = new File(filePath);
        String result = null;
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            // Reads 2048-byte chunks until read returns -1, then returns the 16-byte digest as 32
            // hex characters. A missing or unreadable file logs and yields null, and the stream is
            // closed either way.
            inputstream = new FileInputStream(file);
            byte[] buffer = new byte[2048];
            do {
                int count = inputstream.read(buffer);
                if (count != -1) {
                    messagedigest.update(buffer, 0, count);
                } else {
                    result = bytesToHex(messagedigest.digest(), 16);
                    return result;
                }
            } while (true);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (inputstream != null)
                try {
                    inputstream.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
        }
        return result;
    }

    public static String randomString(int length, int type) {
        final StringBuffer stringBuffer = new StringBuffer();
        final Random random = new Random();
        // Type 0 draws digits only, type 2 draws digits and uppercase, and any other type draws
        // digits and both cases; characters may repeat.
        String str = type != 0 ? (type != 2 ? "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" : "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ") : "0123456789";
        final char[] array = str.toCharArray();
        // A negative length counts as its magnitude, except Integer.MIN_VALUE, whose absolute
        // value stays negative and so returns an empty string.
        length = Math.abs(length);
        for (int i = 0; i < length; i++) {
            stringBuffer.append(array[random.nextInt(array.length)]);
        }
        return stringBuffer.toString();
    }

    private static byte[] hexToBytes(String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex characters becomes one byte, so "0aff" gives {10, -1}. A trailing
            // odd character is dropped, and a non-hex pair throws NumberFormatException.
            bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }

        return bytes;
    }

    public static String decryptWithKey(String password, String hex) {
        // The hex is converted before the guarded cipher call, so malformed hex throws out of this
        // method while a failed decryption returns an empty string.
        byte[] data = decryptPkcs5(deriveKey(password.toCharArray()), hexToBytes(hex));
        if (data == null) {
            return "";
        }
        return new String(data);
    }

    private static byte[] deriveKey(char[] password) {
        PBEKeySpec pbekeyspec;
        byte[] salt;
        final String storedSalt = StorageUtils.readInternalFile("aes_salt_on_disk");
        // Without a stored salt, 32 random bytes are created and saved as a default-charset
        // string. The salt then used is that string re-encoded, so the first call uses the bytes
        // of the stored string, as later calls do.
        if (TextUtils.isEmpty(storedSalt)) {
            final SecureRandom securerandom = new SecureRandom();
            salt = new byte[32];
            securerandom.nextBytes(salt);
            final String newSalt = new String(salt);
            StorageUtils.writeToFile("aes_salt_on_disk", newSalt, false);
            salt = newSalt.getBytes();
        } else {
            salt = storedSalt.getBytes();
        }
        // Uses 1000 iterations and a 256-bit key length. When derivation fails, null is returned,
        // and SecretKeySpec then rejects it inside the cipher helpers' try blocks, giving an empty
        // result.
        pbekeyspec = new PBEKeySpec(password, salt, 1000, 256);
        try {
            final SecretKeyFactory secretkeyfactory = SecretKeyFactory.getInstance("");
            try {
                return secretkeyfactory.generateSecret(pbekeyspec).getEncoded();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] IV_BYTES = {};

    public static String decryptPkcs7(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(IV_BYTES));
        // Unlike the other cipher helpers, this one throws any failure to the caller, and it
        // decodes the plaintext as UTF-8 rather than the default charset.
        return new String(cipher.doFinal(data), Charset.forName("UTF8"));
    }

    public static String decrypt(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return decryptWithKey("YOUR_AES_PASSPHRASE", str);
    }

    public static byte[] encryptPkcs7(final byte[] data, final byte[] key) {
        try {
            final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(IV_BYTES));
            return cipher.doFinal(data);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static String encryptWithKey(final String password, String text) {
        // Plaintext bytes use the default charset, matching new String(data) in decryptWithKey;
        // any failure gives an empty string.
        final byte[] encrypted = encryptPkcs5(deriveKey(password.toCharArray()), text.getBytes());
        if (encrypted == null) {
            return "";
        }
        return toHex(encrypted);
    }

    public static String md5(String str) {
        String result;
        // When this user preference is set, hashing is switched off and the input comes back
        // unchanged, which also holds for every alias that forwards to md5, such as getFileId.
        if (DecodePrefs.getDecodeBoolean("key_is_close_md5", false)) {
            return str;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            result = bytesToHex(digest.digest(), 16);
            return result;
        } catch (Exception e) {
            // A null input throws inside the try and yields null.
            result = null;
        }
        return result;
    }

    private static String toHex(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return bytesToHex(bytes, bytes.length);
    }

    private static String bytesToHex(byte[] bytes, int length) {
        // length counts the bytes to encode, so it must not exceed bytes.length; each byte gives
        // two characters, high nibble first.
        final char[] chars = new char[length * 2];
        int j = 0;
        for (int k = 0; k < length; k++) {
            final byte value = bytes[k];
            int l = j + 1;
            // The byte widens to a sign-extended int, but masking after the unsigned shift keeps
            // only its high nibble: -1 gives 0xffffffff >>> 4 & 0xf = 15, written as 'f'.
            chars[j] = HEX_DIGITS[value >>> 4 & 0xf];
            j = l + 1;
            chars[l] = HEX_DIGITS[value & 0xf];
        }
        return new String(chars);
    }

    // The same helpers under the other names the callers use.

    /** Passwords are sent as their md5, as the sign-in does. */
    public static String encode(String password) {
        return md5(password);
    }

    public static String encodePassword(String password) {
        return md5(password);
    }

    public static String hash(String str) {
        return md5(str);
    }

    public static String hashString(String str) {
        return md5(str);
    }

    /** The id of a local file in the backup records: the md5 of its path. */
    public static String getFileId(String path) {
        return md5(path);
    }

    public static String buildId(String path) {
        return md5(path);
    }

    public static String getMd5(String filePath) {
        return fileMd5(filePath);
    }

    public static String getFileMd5(String filePath) {
        return fileMd5(filePath);
    }

    public static String fileHash(String filePath) {
        return fileMd5(filePath);
    }

    public static String getFileHash(String filePath) {
        return fileMd5(filePath);
    }

    public static String encryptText(String str) {
        return encrypt(str);
    }

    public static String decryptText(String str) {
        return decrypt(str);
    }

    /** The last segment of a path or URL, without its query and extension: ".../a/clip.mp4?t=1" gives "clip". */
    public static String getBaseName(String pathOrUrl) {
        if (pathOrUrl == null) {
            return null;
        }
        String name = pathOrUrl;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // The query is cut before the slash search, so slashes inside it are ignored. A path
        // without slashes is kept whole, and a trailing slash gives "".
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that only start with a dot, so ".nomedia" stays as is, while
        // "a.tar.gz" loses just ".gz".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getFileName(String pathOrUrl) {
        return getBaseName(pathOrUrl);
    }

    public static String toFileName(String pathOrUrl) {
        return getBaseName(pathOrUrl);
    }

    public static String getFileNameFromUrl(String url) {
        return getBaseName(url);
    }

    public static String getFileBaseName(String path) {
        return getBaseName(path);
    }

    public static String getFileNameNoExt(String path) {
        return getBaseName(path);
    }
}
