package app.notify;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper {

    /**
     * channelId is the notification channel id; this constructor needs API 26 or later.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

}
