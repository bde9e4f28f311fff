/*
 * Holds process-wide storage settings and state flags as static fields shared by all callers. The
 * volatile flags are meant for reads and writes across threads. The deadline only moves earlier
 * until a negative value resets it.
 */
package cydedex.storage;

import com.cydedex.CydedexApp;

import java.io.File;

public abstract class StorageConfig {

    /**
     * Built at class load through CydedexApp.getAppContext(), which must already return a usable
     * context when this class is first touched.
     */
    public static File splitDir = new File(CydedexApp.getAppContext().getFilesDir(), "split");
    public static File continueFile = new File(CydedexApp.getAppContext().getFilesDir(), "continue");
    public static volatile boolean active = false;
    public static volatile boolean paused = false;
    public static volatile boolean cancelled = false;
    public static boolean initialized = false;

    public static boolean enabled;
    public static boolean debugEnabled;

    public static boolean trimming;
    public static boolean isBeforeDeadline(long i) {
        return i < deadline;
    }
    public static void updateDeadline(long i) {
        // For example, updateDeadline(500) and then updateDeadline(900) leave 500. After that,
        // isBeforeDeadline(499) is true and isBeforeDeadline(500) is false, until a negative value
        // resets the deadline to Long.MAX_VALUE.
        if (i < 0) {
            deadline = Long.MAX_VALUE;
        } else {
            deadline = Math.min(deadline, i);
        }
    }
    private static long deadline = Long.MAX_VALUE;

    public static int retryCount = 2;

    public static String continueName;
    public static String splitName;

    public enum ClearType {
        All,
        Bulk,
        Common,
        Split
    }

    public static String cacheRoot;

    public static long maxSize;
    public static long minSize;

    public static String userId;
    public static String token;

    public static volatile boolean running = false;

    public static void setActive(boolean value) {
        // Writes only when the value actually changes.
        if (active != value) {
            active = value;
        }
    }
}
