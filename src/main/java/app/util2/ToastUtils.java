/*
 * Most helpers reach resources and the package manager through getAppContext, so CydedexApp must
 * already hold its application context when they run. Toasts go through makeToast, which reuses
 * one Toast kept in ToastHolder and resets its text, duration and saved gravity each time.
 * Starting the foreground service and building its notification are gated on API 26, with the
 * notification channel created once and cached in a static field.
 */
package app.util2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import java.lang.reflect.Method;

/**
 * Resource, toast, keyboard and foreground-service helpers, all bound to the application context
 * from CydedexApp.
 */
public abstract class ToastUtils {

    /**
     * 导航栏高度
     */
    public static int getNavigationBarHeight() {
        // getIdentifier returns 0 when the platform lacks this dimension, and looking up id 0
        // throws Resources.NotFoundException, so the resource must exist.
        int resourceId = getResources().getIdentifier("navigation_bar_height",
                "dimen", "android");
        return getResources().getDimensionPixelOffset(resourceId);
    }

    public static boolean getBooleanResource(int id) {
        return getResources().getBoolean(id);
    }

    public static PackageInfo getPackageInfo() {

        PackageInfo packageInfo = null;
        try {

            PackageManager packageManager = getAppContext().getPackageManager();
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        // Never returns null: a failed lookup yields an empty PackageInfo whose fields hold their
        // defaults.
        if (packageInfo == null) {
            packageInfo = new PackageInfo();
        }
        return packageInfo;
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    public static int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public static void showLongToastRes(int strId) {
        // Ids of 0 or less show nothing; valid resource ids are positive.
        if (strId > 0) {
            showLongToast(getStringRes(strId));
        }
    }

    public static int getColor(int id) {
        return getResources().getColor(id);
    }

    /**
     * 长时间显示Toast
     */
    public static void showLongToast(CharSequence text) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(text)) {
            makeToast(text, Toast.LENGTH_LONG).show();
        }
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static void showShortToastRes(int strId) {
        if (strId > 0) {
            showShortToast(getStringRes(strId));
        }
    }

    /**
     * The single shared toast, created on first use; every makeToast call returns this same
     * object.
     */
    private static ToastHolder toastHolder;

    /**
     * 通过实际内容判断是否支持标准虚拟导航栏
     */
    public static boolean hasNavigationBar() {
        Resources resources = getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean has = false;
        // The platform config value is the starting answer, which the emulator property read below
        // can override.
        if (id > 0) {
            has = getBooleanResource(id);
        }
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; invoke passes
            // the class object as receiver, which a static method ignores.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // A "1" means hardware keys and so no bar, "0" forces a bar; any other value or a
            // reflection failure keeps the config answer.
            if ("1".equals(navBarOverride)) {
                has = false;
            } else if ("0".equals(navBarOverride)) {
                has = true;
            }
        } catch (Exception e) {
        }
        return has;
    }

    /**
     * 获取Context
     *
     * @return app context
     */
    public static Context getAppContext() {
        return CydedexApp.getAppContext();
    }

    public static int getStringId(String idName) {
        return getResourceId(idName, "string");
    }

    private static Toast makeToast(CharSequence text, int duration) {
        if (toastHolder == null) {
            Toast toast = Toast.makeText(getAppContext(), text, duration);
            toastHolder = new ToastHolder(toast);
        } else {
            // Reusing one Toast makes each new message replace the one on screen. restore is
            // needed because showCenteredToast sets CENTER gravity on this shared object; without
            // it every later toast would stay centered.
            toastHolder.toast.setText(text);
            toastHolder.toast.setDuration(duration);
            toastHolder.restore();
        }
        return toastHolder.toast;
    }

    private static NotificationChannel notificationChannel;

    private static void createNotificationChannel(Context context, String id, String name, int importance) {
        // Created once per process: the id, name and importance of the first call win and later
        // calls do nothing. NotificationChannel needs API 26, which its only caller checks.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    static final class ToastHolder {
        public final Toast toast;
        public final int gravity, xOffset, yOffset;

        /**
         * Captures the toast's original gravity and offsets at creation, before any caller changes
         * them.
         */
        public ToastHolder(Toast toast) {
            this.toast = toast;
            gravity = toast.getGravity();
            xOffset = toast.getXOffset();
            yOffset = toast.getYOffset();
        }

        public void restore() {
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }


    /**
     * 点击键盘上的完成按钮时隐藏软键盘
     * IME_OPTION="actionDone"
     */
    public static class HideKeyboardOnDoneListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the Done action; other actions return false so the view's
            // default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                //判断是否有键盘弹出，如果弹出，隐藏
                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null && inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 显示Toast
     */
    public static void showShortToast(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            makeToast(text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void startServiceCompat(Context context, Intent intent) {
        // From API 26 a service started this way must call startForeground soon after, which
        // startForegroundNotification does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startForegroundNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 nothing is done. The channel id is fixed and its importance low; the
            // ongoing notification is posted under id 10000.
            String CHANNEL_ID = "cydedexService";
            createNotificationChannel(service, CHANNEL_ID, "notification",
                    NotificationManager.IMPORTANCE_LOW);
            Notification notification = new androidx.core.app.NotificationCompat.Builder(service, CHANNEL_ID)
                    .setContentTitle(service.getResources().getString(R.string.app_name))
                    .setContentText(service.getResources().getString(R.string.txt_service_notification, service.getResources().getString(R.string.app_name)))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_logo)
                    .setOngoing(true)
                    .setContentIntent(null)
                    .build();
            service.startForeground(10000, notification);
        }
    }

    /**
     * 屏幕是否竖屏.
     *
     * @return 竖屏返回<code>true</code> 否则返回<code>false</code>
     */
    public static boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 编辑框是否可以编辑
     *
     * @param editText   编辑框
     */
    public static void setEditTextEditable(EditText editText, boolean canEdit) {
        if (editText != null) {
            editText.setCursorVisible(!canEdit);
            editText.setFocusable(!canEdit);
            editText.setFocusableInTouchMode(!canEdit);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 状态栏高度
     */
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        // Same lookup as the navigation bar height: a missing dimension gives id 0, which throws.
        statusBarHeight = getResources().getDimensionPixelOffset(resourceId);
        return statusBarHeight;
    }

    public static void showCenteredToastRes(int strId) {
        if (strId > 0) {
            showCenteredToast(getStringRes(strId));
        }
    }

    public static int getDrawableId(String idName) {
        return getResourceId(idName, "drawable");
    }

    public static String getStringRes(int id) {
        return getResources().getString(id);
    }

    /**
     * 居中显示Toast
     */
    public static void showCenteredToast(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            Toast toast = makeToast(text, Toast.LENGTH_SHORT);
            // Gravity is changed on the shared toast; the next makeToast call restores the
            // original.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public static String getFormattedString(int resId, Object... args) {
        // args fill the format specifiers of the string resource.
        return getResources().getString(resId, args);
    }


    // The same toasts under the other names the callers use.

    public static void showToast(int strId) {
        showShortToastRes(strId);
    }

    public static void showToast(CharSequence text) {
        showShortToast(text);
    }

    public static void showToastText(CharSequence text) {
        showShortToast(text);
    }
}
