package ai.syvefen.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import com.evdavel.JsSide.Answer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.messaging.RemoteMessage;
import com.ixviza.IxviZaModule;
import expo.modules.notifications.service.NotificationsService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A legacy alarm push shown through Expo with the camera's name, only while signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LegacyPushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final IxviZaModule session = new IxviZaModule(new ReactApplicationContext(app));
  private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /** The app's designated notification service, as its manifest declares it. */
  @Before
  public void declareNotificationService() {
    ActivityInfo receiver = new ActivityInfo();
    receiver.packageName = app.getPackageName();
    receiver.name = SignedImageNotifications.class.getName();
    shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
    shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
        new ComponentName(app, SignedImageNotifications.class), new IntentFilter(NotificationsService.NOTIFICATION_EVENT_ACTION));
  }

  @Test
  public void alarmIsShownWithTheCameraNameOnlyWhileSignedIn() {
    push();
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

    session.setNotificationAccessToken("token", new Answer());
    session.setNotificationDeviceNames("{\"S1\":\"Porch\"}", "token", new Answer());
    push();
    List<Notification> shown = shadowOf(notifications).getAllNotifications();
    assertEquals(1, shown.size());
    assertEquals("Porch", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Motion detected", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
  }

  private void push() {
    Map<String, String> data = new HashMap<>();
    data.put("dev_id", "S1");
    data.put("id", "77");
    data.put("alarm_type", "0");
    LegacyFirebaseMessagingService service = Robolectric.setupService(LegacyFirebaseMessagingService.class);
    service.onMessageReceived(new RemoteMessage.Builder("sender").setData(data).build());
  }
}
