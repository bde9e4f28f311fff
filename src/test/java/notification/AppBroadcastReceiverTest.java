package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydedex.BrandConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The buttons of an alarm notification remove it; the live button routes the alarm to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void post(int id) {
        manager.notify(id, new Notification.Builder(app).setSmallIcon(android.R.drawable.stat_notify_error).build());
    }

    @Test
    public void closeButtonRemovesItsNotificationOnly() {
        post(7);
        post(8);
        new AppBroadcastReceiver().onReceive(app, new Intent(BrandConfig.notificationClickAction).putExtra("alarm_id", 7));

        assertNull(shadowOf(manager).getNotification(7));
        assertEquals(1, shadowOf(manager).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void liveButtonHandsTheAlarmToTheMainScreen() {
        PushAlarmInfo alarm = new PushAlarmInfo();
        alarm.alarm_type = 31;
        alarm.dev_id = "dev-1";
        new AppBroadcastReceiver().onReceive(app, new Intent(BrandConfig.notificationLiveAction).putExtra("alarm_info", alarm));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dev-1", ((PushAlarmInfo) next.getSerializableExtra("alarm_info")).dev_id);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
