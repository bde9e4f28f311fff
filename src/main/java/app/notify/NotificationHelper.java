package app.notify;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper {

    /**
     * str is the notification channel id; this constructor needs API 26 or later.
     */
    public static Notification.Builder createBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

}
