package notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydedex.BrandConfig;
import com.cydedex.ui.MainActivity;

/**
 * Handles the buttons of an alarm notification (registered at runtime by the main screens): each
 * action removes the notification named by "alarm_id"; the live action also hands the alarm
 * ("alarm_info") to MainActivity, which routes it like a notification tap.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        int id = intent.getIntExtra("alarm_id", 0);
        if (id != 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id);
            }
        }
        if (action.equals(BrandConfig.notificationLiveAction) || action.equals("notification_live_click")) {
            if (intent.hasExtra("alarm_info")) {
                Intent main = new Intent(context, MainActivity.class);
                main.putExtra("alarm_info", intent.getSerializableExtra("alarm_info"));
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(main);
            }
        }
    }
}
