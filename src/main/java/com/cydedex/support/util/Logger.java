package com.cydedex.support.util;

import android.text.TextUtils;
import android.util.Log;

import app.prefs.DecodePrefs;

/**
 * Logger is wrapper of {@link android.util.Log}
 * But more convenient and want to use<br />
 *
 * @see android.util.Log
 */
public final class Logger
{
    /**
     * Default tag, used by the calls that take no tag.
     */
    public static String tag = "acme";

    public static boolean enabled = true;

    private Logger()
    {
    }

    /**
     * To set enabled and tag of Logger
     */
    public static void setConfig(boolean isEnable, String t)
    {
        enabled = isEnable;
        tag = t;
    }

    /**
     * Send a {@link Log#ERROR} log message.
     * 
     * @param msg The message you would like logged.
     */
    public static void logError(String msg)
    {
        if (enabled)
        {
            printLog(5, tag, msg);
        }
    }

    /**
     * Send a {@link Log#INFO} log message.
     */
    public static void logInfo()
    {
        if (enabled)
        {
            printLog(3, tag, null);
        }
    }

    /**
     * Send a {@link Log#INFO} log message.
     * 
     * @param msg The message you would like logged.
     */
    public static void logInfoMessage(String msg)
    {
        if (enabled)
        {
            printLog(3, tag, msg);
        }
    }

    /**
     * Send a {@link Log#WARN} log message.
     * 
     * @param msg The message you would like logged.
     */
    public static void logWarn(String msg)
    {
        if (enabled)
        {
            printLog(4, tag, msg);
        }
    }

    /**
     * Builds "File -- method() -- line = N -- message", leaving out empty or unknown parts. A null
     * or empty message adds nothing.
     */
    private static String buildLogPrefix(StackTraceElement[] traceElements, String message)
    {
        // Skips the two stack-capture frames, printLog and the one public logging method, so the
        // caller is reported. Any extra wrapper layer would shift this.
        final int TRACE_METHOD_INDEX = 4;
        StringBuilder sb = new StringBuilder();
        String fileName = traceElements[TRACE_METHOD_INDEX].getFileName();
        if (!TextUtils.isEmpty(fileName))
        {
            sb.append(fileName.replace(".java", ""));
        }
        String method = traceElements[TRACE_METHOD_INDEX].getMethodName();
        if (!TextUtils.isEmpty(method) && !("<unknown method>".equals(method)))
        {
            sb.append(" -- " + method + "()");
        }
        int line = traceElements[TRACE_METHOD_INDEX].getLineNumber();
        if (line > 0)
        {
            sb.append(" -- line = " + line);
        }
        if (!TextUtils.isEmpty(message))
        {
            sb.append(" -- " + message);
        }
        return sb.toString();
    }

    /**
     * Send a {@link Log#ERROR} log message.
     * 
     * @param msg The message you would like logged.
     */
    public static void logErrorTagged(String t, String msg)
    {
        if (enabled)
        {
            printLog(5, t, msg);
        }
    }

    /**
     * Send a {@link Log#INFO} log message.
     * 
     * @param msg The message you would like logged.
     */
    public static void logInfoTagged(String t, String msg)
    {
        if (enabled)
        {
            printLog(3, t, msg);
        }
    }

    /**
     * Send a {@link Log#WARN} log message.
     * 
     * @param msg The message you would like logged.
     */
    public static void logWarnTagged(String t, String msg)
    {
        if (enabled)
        {
            printLog(4, t, msg);
        }
    }

    // level: 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 assert; debug is printed at info priority
    private static void printLog(int level, String tag, String message)
    {
        // The tag parameter hides the field, so the tagged calls log under their own tag.
        String sb = buildLogPrefix(Thread.currentThread().getStackTrace(), message);
        switch (level)
        {
            case 2:
                Log.i(tag, sb.toString());
                break;
            case 3:
                Log.i(tag, sb.toString());
                break;
            case 1:
                Log.v(tag, sb.toString());
                break;
            case 4:
                Log.w(tag, sb.toString());
                break;
            case 5:
                Log.e(tag, sb.toString());
                break;
            case 6:
                Log.wtf(tag, sb.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Turns logging on when the force-open preference is set and logs the current state.
     */
    public static void refreshDebugFlag()
    {
        Log.d(tag, "KEY_IS_FORCE_OPEN_LOGGER = " + DecodePrefs.getDecodeBoolean("key_is_force_open_log", false));

        if (DecodePrefs.getDecodeBoolean("key_is_force_open_log", false))
        {
            enabled = true;
        }

        Log.d(tag, "DEBUG = " + enabled + " -- TAG = " + tag);
    }

    /**
     * Send a debug log message at {@link Log#INFO} priority.
     */
    public static void logDebug()
    {
        if (enabled)
        {
            printLog(2, tag, null);
        }
    }

    /**
     * Send a debug log message at {@link Log#INFO} priority.
     * 
     * @param msg The message you would like logged.
     */
    public static void logDebugMessage(String msg)
    {
        if (enabled)
        {
            printLog(2, tag, msg);
        }
    }

    /**
     * Send a debug log message at {@link Log#INFO} priority.
     * 
     * @param msg The message you would like logged.
     */
    public static void logDebugTagged(String t, String msg)
    {
        if (enabled)
        {
            printLog(2, t, msg);
        }
    }

    // The same calls under the other names the callers use.

    public static void d(String msg)
    {
        logDebugMessage(msg);
    }

    public static void d(String t, String msg)
    {
        logDebugTagged(t, msg);
    }

    public static void debug(String msg)
    {
        logDebugMessage(msg);
    }

    public static void trace()
    {
        logDebug();
    }

    public static void log(String msg)
    {
        logDebugMessage(msg);
    }

    public static void log(String t, String msg)
    {
        logDebugTagged(t, msg);
    }

    public static void i(String msg)
    {
        logInfoMessage(msg);
    }

    public static void i(String t, String msg)
    {
        logInfoTagged(t, msg);
    }

    public static void info(String msg)
    {
        logInfoMessage(msg);
    }

    public static void info(String t, String msg)
    {
        logInfoTagged(t, msg);
    }

    public static void e(String t, String msg)
    {
        logErrorTagged(t, msg);
    }
}
