package task;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Keeps the page that last registered for device-task results, with the handler its results are
 * posted to.
 */
public class DeviceTaskRequest {
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static Handler handler;

    public static void register(Activity owner, Handler resultHandler) {
        activity = new WeakReference<>(owner);
        handler = resultHandler;
    }
}
