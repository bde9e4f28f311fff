/*
 * Reads and changes screen brightness and brightness mode, and reports screen size, density
 * conversions and orientation. setScreenBright saves the system mode and level into static fields.
 * setMaxBright and setNomalBright read those fields, so setScreenBright must be called first.
 * Width and height share one cached DisplayMetrics in sDM.
 */
package com.cydedex.support.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.cydedex.CydedexApp;

public class ScreenUtil {
    public static DisplayMetrics sDM;

    /**
     * Holds the mode saved by setScreenBright. Before that call it is 0, which equals
     * SCREEN_BRIGHTNESS_MODE_MANUAL.
     */
    public static int screenMode;

    public static int screenBrightness;

    /** 获取屏幕模式，及亮度 */
    public static void setScreenBright(Activity context) {
        try {
            // If either setting is missing, the fields keep their earlier values.
            screenMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            screenBrightness = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**  最大亮度 */
    public static void setMaxBright(Activity context) {
        // Automatic mode is switched off first so that the fixed level takes effect.
        if (screenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            setScreenMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        setScreenBrightness(context, 255.0f);
    }

    /** 用户自定义亮度 */
    public static void setNomalBright(Activity context) {
        if (screenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            setScreenMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        if(screenBrightness > 0)
            setScreenBrightness(context, screenBrightness);
        // The saved mode is restored last, so an automatic setting comes back after the manual
        // level has been written.
        setScreenMode(context, screenMode);
    }

    // 设置模式
    private static void setScreenMode(Context context, int value) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, value);
    }

    // 设置亮度 value 属于 [0,255]
    private static void setScreenBrightness(Activity context, float value) {
        Window window = context.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The window takes a fraction from 0 to 1: a value of 255 gives 1.0, and 128 gives about
        // 0.5.
        params.screenBrightness = value / 255;
        window.setAttributes(params);
        // 保存当前的值
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) value);
    }

    public static int getScreenWidth(final Context context) {
        // The metrics are cached on the first call, from the given context or from the app context
        // when it is null. Later calls ignore the context.
        if (sDM == null) {
            if (context != null) {
                sDM = context.getResources().getDisplayMetrics();
            }
            else {
                sDM = CydedexApp.getAppContext().getResources().getDisplayMetrics();
            }
        }

        return sDM.widthPixels;
    }

    public static int getScreenHeight(final Context context) {
        if (sDM == null) {
            if (context != null) {
                sDM = context.getResources().getDisplayMetrics();
            }
            else {
                sDM = CydedexApp.getAppContext().getResources().getDisplayMetrics();
            }
        }

        return sDM.heightPixels;
    }

    public static int dp2px(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the result: 3 dp at density 1.5 is 4.5, which gives
        // 5 px.
        return (int) (dp * scale + 0.5f);
    }

    public static int px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // 100 px at density 3 is 33.3, which rounds to 33 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 是否是全屏模式
     */
    public static boolean isFullScreen(Activity activity) {
        int flag = activity.getWindow().getAttributes().flags;
        // FLAG_FULLSCREEN is 0x400, or 1024, so the masked flag equals 1024 exactly when the flag
        // is set.
        if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 1024)
            return true;
        else
            return false;
    }

    /**
     * 当前是否是横屏
     */
    public static boolean isLandscapeScreen(Activity activity) {
        int flag = activity.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, counts as landscape.
        if (flag == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return true;
    }

    /** 获取16:9分辨率对应的长度 */

    public static int getHeight16r9(Context context) {
        int width = getScreenWidth(context);
        // A width of 1080 gives 607.5, which rounds up to 608.
        return (int) (width * 9.0 / 16.0 + 0.5);
    }
}
