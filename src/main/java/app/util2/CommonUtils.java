/*
 * Static helpers used across the app: locale checks built on the default Locale's language code,
 * bit operations on longs, version comparison, date and time formatting, bitmap loading, scaling
 * and saving, password and email checks, and network queries through ConnectivityManager and
 * WifiManager. Most methods stand alone. The network ones chain together: getGatewayMac reads the
 * gateway from DHCP info, turns it into dotted text with ipToString, then looks it up in the
 * kernel ARP table. The class is abstract and keeps no instance state. Many methods catch
 * exceptions and return null, false or an empty string instead of throwing.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.cydedex.support.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CommonUtils {
    /**
     * Index 0 is Sunday, so a Calendar.DAY_OF_WEEK value minus one selects the name.
     */
    public static String[] DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    static int JPEG_QUALITY = 90;
    static int DEFAULT_QUALITY_LIMIT = 50;
    static int HASH_SHIFT = 32;
    static int DEFAULT_RETRY_COUNT = 10;
    static int DEFAULT_TIMEOUT_MS = 4000;

    public static boolean isSetEmpty(Set set) {
        return set == null || set.isEmpty();
    }

    public static boolean isChineseLocale() {
        String en = getLanguage();
        // An exact match on the code, so only the plain language code "zh" counts, whatever the
        // region.
        if (en.equalsIgnoreCase("zh")) {
            return true;
        }
        return false;
    }

    public static boolean isArrayEmpty(Object[] objs) {
        return objs == null || objs.length <= 0;
    }

    public static double fahrenheitToCelsius(double f) {
        // Example: 212 gives (212 - 32) / 1.8 = 100.0.
        return (f - 32) / 1.8;
    }

    public static boolean equalsSafe(Object object0, Object object1) {
        // Two nulls count as equal. A null first argument never calls equals, so only object0's
        // equals decides otherwise.
        if (object0 == null) {
            return object1 == null;
        } else {
            return object0.equals(object1);
        }
    }

    /**
     * Compares two version number strings(i.e. 1.2.3).
     *
     * @param release the release version.
     * @param product the product version.
     * @return 1 if <c>release</c> is greater than <c>product</c>, -1 if <c>release</c> is less than
     * <c>product</c>, or 0 if both are the same.
     */
    public static int compareVersions(String release, String product) {
        // Both strings must be non-null; identical strings return early without parsing.
        if (release.equals(product)) {
            return 0;
        }
        // Either dot or underscore separates parts, so "1_2" and "1.2" compare equal. Any part
        // that is not a number makes Long.parseLong throw NumberFormatException.
        String[] aRel = release.split("[._]");
        String[] aProd = product.split("[._]");
        int nCompared = Math.min(aRel.length, aProd.length);
        long lResult = 0L;
        int i;
        for (i = 0; i < nCompared; i++) {
            // The loop stops at the first differing part, so "1.10" against "1.9" gives 10 - 9 > 0
            // and returns 1, which a plain string compare would get wrong.
            lResult = Long.parseLong(aRel[i]) - Long.parseLong(aProd[i]);

            if (0 != lResult) {
                break;
            }
        }
        // When the common prefix is equal, the leftover parts decide: any non-zero extra part
        // wins. So "1.2.0" against "1.2" returns 0, and "1.2.1" against "1.2" returns 1.
        if (0 == lResult) {
            for (int j = i; j < aRel.length; j++) {
                if (Long.parseLong(aRel[j]) > 0) {
                    return 1;
                }
            }
            for (int k = i; k < aProd.length; k++) {
                if (Long.parseLong(aProd[k]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else if (lResult > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Formats the given time to the format MM-dd-yyyy.
     *
     * @param time
     * @return The time string
     */
    public static String formatDateMdy(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // The time zone is set after the instant, so the instant stays fixed and the fields are
        // recomputed in GMT, not in the device's zone.
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return DateFormat.format("MM-dd-yyyy", c).toString();
    }

    public static String formatTime12Hour(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return DateFormat.format("hh:mm:ss a", c).toString();
    }

    public static String formatTimeLocalized(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String timeStr = "";
        // Chinese puts the AM/PM marker before the hour. The Dutch and German branch, which also
        // matches Italian through isGermanLocale, uses 24-hour time. Every other locale gets
        // 12-hour time with a trailing marker.
        if (CommonUtils.isChineseLocale()) {
            timeStr = DateFormat.format("ahh:mm:ss", c).toString();
        } else if (CommonUtils.isDutchLocale() || CommonUtils.isGermanLocale()) {
            timeStr = DateFormat.format("HH:mm:ss", c).toString();
        } else {
            timeStr = DateFormat.format("hh:mm:ss a", c).toString();
        }
        return timeStr;
    }

    public static boolean isOnlySeparators(String device_name) {
    	// Each match removes, in order, a run of CJK ideographs, lowercase letters, uppercase
    	// letters, digits, hyphens, underscores and whitespace; repeated matches cover these in
    	// any order. The result is true only when the name is made entirely of those characters.
    	// An empty name is also true, and a null name throws.
    	String src = device_name.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*","");
        return src.length()==0;
    }
    
    public static boolean isGermanLocale() {
        String en = getLanguage().toLowerCase();
        // A substring test on the lowercased code, so both "it" and "de" give true.
        if (en.contains("it") || en.contains("de")) {
            return true;
        }
        return false;
    }

    public static String getGatewayAddress(Context context) {
        // Null when Wi-Fi is off, since getDhcpInfo returns null then.
        DhcpInfo dhcp = getDhcpInfo(context);
        String gateway = null;
        if (dhcp != null) {
            gateway = ipToString(dhcp.gateway);
        }
        return gateway;
    }

    public static  boolean isNetworkAvailable(Context context) {
            // The flag starts true, so if the lookup throws, for example because the connectivity
            // service is missing, the method reports the network as available.
            boolean isNetWork = true;
            try {
                NetworkInfo networkInfo = getConnectedNetworkInfo(context);
                isNetWork = null != networkInfo && networkInfo.isConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        return isNetWork;
    }


    public static   void copyFile (String oldPath,String newPath){
        try{
            File oldFile = new File(oldPath);
            // A missing source file does nothing and reports nothing. Other I/O failures are
            // caught and printed, so the caller cannot tell whether the copy succeeded.
            if (oldFile.exists()){
                // try-with-resources closes both streams even when a read or write fails partway.
                try (InputStream inStream = new FileInputStream(oldPath);
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer =new byte[1444];
                    int length;
                    while ((length = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, length);
                    }
                }
            }
         }catch (Exception e){
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }

    

    public static String getGatewayMac(Context context) {
        String gatewayIp = getGatewayAddress(context);
        // A null gateway (Wi-Fi off) makes lookupMacFromArp return null right away.
        String result = lookupMacFromArp(gatewayIp);
        // The ARP table gives hex digits, so they are upper-cased for a uniform form. Both a
        // missing and an empty entry come back as null.
        if (!isNullOrEmpty(result))
            return result.toUpperCase();
        else
            return null;
    }

    public static boolean isPortugueseLocale() {
        String en = getLanguage().toLowerCase();
        if (en.contains("pt")) {
            return true;
        }
        return false;
    }

    /**
     * get the bit of n
     * @param value value
     * @param n bit index
     * @return the bit of n
     */
    public static int getBit(long value, int n) {
        // Java takes a long shift distance modulo 64, so n = 64 reads bit 0. Example: value
        // 0b0110, n 2 returns 1.
        long v = 1L << n;
        return ((value & v) != 0 ? 1 : 0);
    }

    public static WifiInfo getWifiInfo(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The connection info is only read while Wi-Fi is enabled, so callers can treat null
            // as "Wi-Fi off or unavailable".
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                return wifiManager.getConnectionInfo();
            }else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isStrongPassword(String string) {
        boolean b = false;
        // Only lengths 8 to 15 are checked; anything else, and null, is not strong.
        if (string != null && (string.length() >= 8 && string.length() <= 15)) {

            int i = 0; // strong level

            if (string.matches(".*\\d+.*")) {
                ++i;
            }

            // Either case of letter counts, so the score reaches 2 only with at least one digit
            // and one letter. "abcd1234" passes; "abcdefgh" scores 1 and fails.
            if (string.matches(".*[a-z]+.*") ||
                    string.matches(".*[A-Z]+.*")) {
                ++i;
            }

            b = (i >= 2);
        }
        return b;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        // Only reports true when the connected network chosen by getConnectedNetworkInfo is of
        // Wi-Fi type. A connected mobile network found first gives false.
        return (null != info && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static int celsiusToFahrenheit(int c) {
        double f = 1.8 * c + 32;
        // Rounds to the nearest whole degree. Example: 37 gives 98.6, which becomes 99.
        return (int) Math.round(f);
    }

    public static Bitmap loadBitmap(String path) {
        File file = new File(path);
        if(!file.exists()) {
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // With inJustDecodeBounds set, the first decode only fills the dimension fields of opts
        // and allocates no pixels. The flag is cleared afterwards so the second decode returns a
        // real bitmap.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isValidPassword(String pass) {
        // The lookahead needs at least one word character, and matches() applies the length limit
        // of 6 to 20 to the whole string. A null pass throws.
        return pass.matches("((?=.*\\w).{6,20})");
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getLanguage() {
        Locale l = Locale.getDefault();
        return l.getLanguage();
    }

    public static boolean isListEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEnglishLocale() {
        String en = getLanguage();
        if (en.equalsIgnoreCase("en")) {
            return true;
        }
        return false;
    }

    public static long flipBit(long value, int n, int limit) {
        long result = 0;
        // Rebuilds the value bit by bit from 0 to limit - 1, so bits at or above limit are
        // dropped. Example: value 0b1011, n 1, limit 4 gives 0b1001 = 9. If n is not below limit,
        // no bit is flipped and the value is only truncated.
        for (int i = 0; i < limit; ++i) {
            if (i == n) {
                int flag = getBit(value, i) == 1 ? 0 : 1;
                result = setBit(result, flag, i);
            } else {
                result = setBit(result, getBit(value, i), i);
            }
        }
        return result;
    }

    public static boolean saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (null != file && null != bitmap) {
            boolean saveResult = false;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // A null format falls back to JPEG. The result is what compress reports; a
                // FileNotFoundException leaves it false.
                saveResult = bitmap.compress(null == format ? Bitmap.CompressFormat.JPEG : format, quality, fos);
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                saveResult = false;
                e.printStackTrace();
            } finally {
                // The stream is closed in finally on every path, including after a failed compress
                // or flush.
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return saveResult;
        }
        return false;
    }

    public static boolean saveBitmapToPath(String targetPath, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (!TextUtils.isEmpty(targetPath)) {
            File file = new File(targetPath);
            // Saves at quality 90. An empty or null path returns false without touching the disk.
            return saveBitmap(file, bitmap, format, 90);
        }
        return false;
    }

    public static void sendEmail(Context context, String eMail, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. If no app handles it,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + eMail));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    public static void sendSms(Context context, String phoneNumber, String smsBody) {
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // "sms_body" is the extra that SMS apps read to prefill the message text.
        intent.putExtra("sms_body", smsBody);
        context.startActivity(intent);
    }

    public static String lookupMacFromArp(String ip) {
        BufferedReader reader = null;

        if (ip == null)
            return null;

        try {
            // Each line of the kernel ARP table is split on runs of spaces. The first column is
            // the IP address and the fourth is the hardware address.
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(" +");
                if (tokens != null && tokens.length >= 4 && ip.equals(tokens[0])) {
                    String result = tokens[3];
                    // Only the first row whose IP matches is used. If its address is not six
                    // colon-separated pairs, the result is null and no later row is checked.
                    if (result.matches("..:..:..:..:..:..")) {
                        return result;
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }


    public static boolean isPasswordWithSpecialChar(String pass) {
        boolean b = false;
        if (pass != null && (pass.length() >= 8 && pass.length() <= 15)) {
            // The same 8 to 15 length window as isStrongPassword. True when at least one listed
            // punctuation character appears anywhere.
            b = pass.matches(".*[~!@#$%^&*()_+|<=>,.?/:;'\\[\\]{}\"]+.*");
        }
        return b;
    }

    /**
     * ORs <c>bit</c> shifted left by <c>n</c> into the given <c>value</c>.
     *
     * @param value the value to set the bit in
     * @param bit   the bit value to be set, 0 or 1.
     * @param n     the nth bit to set
     * @return the resulting value
     */
    public static long setBit(long value, int bit, int n) {
        // Because the bit is ORed in, passing 0 never clears a bit. Example: setBit(0b0100, 1, 0)
        // gives 0b0101.
        long v = bit;
        v <<= n;
        return value | v;
    }

    public static String formatCount(int num) {
        String result = null;
        // Values below 100000, including all negatives, are shown in full. Larger ones use integer
        // division, so 123456 becomes "123k".
        if (num < 100 * 1000)
            result = String.valueOf(num);
        else
            result = String.valueOf(num / 1000) + "k";
        return result;
    }

    public static String ipToString(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "."
                + ((ip >> 16) & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * Check if the <c>value</c>'s <c>bit</c> bit is set or not.
     *
     * @param value the value to judge
     * @param bit   the bit to get
     * @return if the n bit is set return true, otherwise false
     */
    public static boolean isBitSet(long value, int bit) {
        long v = (1L << bit);
        return (value & v) != 0;
    }

    public static boolean isSpanishLocale() {
        String en = getLanguage().toLowerCase();
        // A substring test on the lowercased language code.
        if (en.contains("es")) {
            return true;
        }
        return false;
    }

    private static NetworkInfo getConnectedNetworkInfo(Context context) {
        // There is no null check on the service, so a missing ConnectivityManager throws here.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        /*
         * If there are multiple active networks, return the connected one.
         */
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        NetworkInfo info = null;
        for (NetworkInfo i : infos) {
            if (null != i && i.isConnected() && i.getState() == NetworkInfo.State.CONNECTED) {
                info = i;
                break;
            }
        }

        // Falls back to the active network when none reports CONNECTED; that fallback may itself
        // be null.
        return info == null ? cm.getActiveNetworkInfo() : info;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (null == bitmap) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix m = new Matrix();
        // Width and height are scaled separately, so the aspect ratio can change. Example: 200x100
        // to 100x100 gives scale factors 0.5 and 1.0. Filtering is on for smoother scaling.
        m.postScale((float) newWidth / width, (float) newHeight / height);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
    }

    public static int rgbToColor(int[] rgb) {
        // Needs at least three elements. Color.rgb sets alpha to fully opaque.
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    public static String ellipsize(String value, int num) {
        if (!TextUtils.isEmpty(value) && value.length() > num) {
            // Keeps num - 2 characters and adds three dots, so the result is num + 1 long.
            // Example: "abcdefgh" with num 5 gives "abc...". A num below 2 makes substring throw.
            value = value.substring(0, num - 2) + "...";
        }
        return value;
    }

    public static boolean isEmptyAfterFilter(String str){

        // The same removal as isOnlySeparators. Afterwards the listed punctuation is also
        // stripped, so a string made only of those characters and ordinary punctuation counts as
        // empty. A null str throws.
        String src = str.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*","");
        Logger.logDebugMessage("src:"+src);
        String regEx = "[~!@#$%^&*()_+|<=>,.?/:;'\\[\\]{}\"]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(src);
        String newString = matcher.replaceAll("").trim();
        Logger.logDebugMessage("newString src:"+newString);
        return newString .length()==0?true:false;
    }
    /**
     * Counts how many bits are set
     * @param n the number to count
     * @return the count of bits that are set in n
     */
    public static int countSetBits(long n) {
        int count = 0;
        // Tests all 64 bit positions, including the sign bit, so negative values are counted too.
        // Example: 0b1011 gives 3.
        for (int i = 63; i >= 0; i--) {
            if (0 != ((1L << i) & n))
                ++count;
        }
        Logger.logInfoMessage("count = " + count);
        return count;
    }

    public static String getWifiBssid(Context context) {
        WifiInfo info = getWifiInfo(context);
        if(info != null && info.getBSSID() != null) {
            // Upper-cased so the result matches the case produced by getGatewayMac.
            return info.getBSSID().toUpperCase();
        }
        return null;
    }

    public static boolean isMapEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean disconnectWifi(Context context) {
        WifiInfo info = getWifiInfo(context);
        // No info means Wi-Fi is off, so there is nothing to disconnect.
        if(info == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Disables the saved network first so that it does not reconnect right away, then returns
        // whether the disconnect request was accepted.
        wifiManager.disableNetwork(info.getNetworkId());
        return wifiManager.disconnect();
    }

    public static int[] colorToRgb(int color) {
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0x00ff00) >> 8;
        int blue = (color & 0x0000ff);
        return new int[] { red, green, blue };
    }

    public static DhcpInfo getDhcpInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // There is no null check on the service. Returns null when Wi-Fi is disabled.
        if(wifiManager.isWifiEnabled()) {
            return wifiManager.getDhcpInfo();
        }
        return null;
    }

    public static boolean isValidEmail(String email) {
        try {
            // A leading underscore is rejected before the regex runs. An empty string throws on
            // charAt, and a null string throws on access; both are caught and give false.
            if (email.charAt(0) == '_') {
                return false;
            }
            // Needs word characters with optional inner separators, one @, and a domain with at
            // least one dot.
            return Pattern
                    .compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$")
                    .matcher(email).matches();
        } catch (Exception e) {
           e.printStackTrace();
        }
        return false;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return null != wifiManager && wifiManager.isWifiEnabled();
    }

    public static boolean isDutchLocale() {
        String en = getLanguage().toLowerCase();
        if (en.contains("nl")) {
            return true;
        }
        return false;
    }

    public static String getSimCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, including a missing service, gives an empty string instead of an
            // exception.
            return tm.getSimCountryIso().toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }

    /** The value with bit n cleared (n below width; width is the value's bit count). */
    public static long clearBit(long value, int n, int width) {
        // Only positions 0 to width - 1 are cleared; any other n returns the value unchanged.
        // Example: clearBit(0b111, 1, 3) gives 0b101 = 5.
        return n >= 0 && n < width ? value & ~(1L << n) : value;
    }
}
