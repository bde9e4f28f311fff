package com.cydedex.ui.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.http.LocalCloud;

/** An alarm that the server sends through FCM, handed to the app's FCM service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class FCMIDServiceTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        FcmKeepAliveServiceTest.freshNotifier();
    }

    @After
    public void tearDown() {
        if (cloud != null) {
            cloud.stop();
        }
    }

    private static RemoteMessage smokeAlarm() {
        return new RemoteMessage.Builder("server@fcm").addData("id", "p1").addData("alarm_type", "17")
                .addData("dev_id", "cam1").addData("device_name", "Hall").addData("create_time", "1700000000").build();
    }

    private static List<Notification> posted() {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushedAlarmIsShown() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();

        Robolectric.buildService(FCMIDService.class).create().get().onMessageReceived(smokeAlarm());

        List<Notification> shown = posted();
        assertEquals(1, shown.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(AppResources.string.txt_events_alert_smoke),
                String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void alarmsArrivingSignedOutAreDropped() throws Exception {
        // a sign-in of an earlier test in this JVM stays in the prefs store and LoginManager's cache
        app.prefs.DecodePrefs.getStore().commitString("mLoginInfo", "");
        java.lang.reflect.Field cached = account.LoginManager.class.getDeclaredField("loginInfo");
        cached.setAccessible(true);
        cached.set(null, null);
        Robolectric.buildService(FCMIDService.class).create().get().onMessageReceived(smokeAlarm());

        assertEquals(0, posted().size());
    }

}
