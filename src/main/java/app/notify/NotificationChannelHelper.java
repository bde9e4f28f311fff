package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.cydedex.CydedexApp;

/**
 * Makes sure the app's alarm channel ("11", "Motion Alerts", the one CydedexApp creates at start)
 * exists before an alarm is posted on Android S and above. Creating an existing channel again
 * changes nothing.
 */
public abstract class NotificationChannelHelper {

    public static void createNotificationChannel() {
        Context context = CydedexApp.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("11", "Motion Alerts", NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

}
