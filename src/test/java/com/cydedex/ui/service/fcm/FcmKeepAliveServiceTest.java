package com.cydedex.ui.service.fcm;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.ui.MainActivity;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import account.LoginManager;
import app.prefs.UserPrefs;

import cloudstub.CloudServer;

/**
 * The job CydedexApp schedules keeps the server connection, and an alarm that
 * the access server pushes over it becomes a notification on the alarm channel, or, for a doorbell
 * call, opens the call handling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class FcmKeepAliveServiceTest {
    private CloudServer cloud;
    private FcmKeepAliveService service;

    @Before
    public void setUp() throws Exception {
        freshNotifier();
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret");
        final int[] signedIn = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> signedIn[0] = r);
        await(() -> signedIn[0] != Integer.MIN_VALUE);
        UserPrefs.putUserBoolean("key_is_ignore_evdavel_push_msg", false); // set by the other test, same user
        ClientCore.registerDevice("{\"device_id\":\"cam1\",\"dev_type\":0,\"dev_name\":\"Hall\"}");
        ClientCore.registerDevice("{\"device_id\":\"bell1\",\"dev_type\":7,\"dev_name\":\"Door\"}");
        service = Robolectric.buildService(FcmKeepAliveService.class).create().get();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        cloud.stop();
    }

    @Test
    public void pushedAlarmBecomesANotification() throws Exception {
        service.onStartJob(null);
        await(() -> ServerEngine.getInstance().isConnected());

        String id = ClientCore.raiseAlarm("cam1", new JSONObject().put("alarm_type", 17).put("text", "Smoke in the hall"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = await(() -> shadowOf(manager).getAllNotifications().size() == 1 ? shadowOf(manager).getAllNotifications() : null);
        assertEquals(RuntimeEnvironment.getApplication().getString(AppResources.string.txt_events_alert_smoke),
                String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(UserPrefs.getUserString("key_alarm_info", "").contains(id));
        // on the alarm channel the notifier made, at the highest importance
        assertEquals(NotificationManager.IMPORTANCE_MAX,
                manager.getNotificationChannel(posted.get(0).getChannelId()).getImportance());
    }

    /** Two cameras of one model, named on the account, each give a notification with its own name. */
    @Test
    public void alarmsOfTwoCamerasCarryTheirNamesOnTheAccount() throws Exception {
        for (String[] camera : new String[][]{{"cam2", "Porch"}, {"cam3", "Garage"}}) {
            cloud.addHardware(new JSONObject().put("device_id", camera[0]).put("dev_type", 0).put("dev_name", "IPC"));
            cloud.bindDevice("ann@example.com", camera[0], camera[1]);
        }
        service.onStartJob(null);
        await(() -> ServerEngine.getInstance().isConnected());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        for (String[] camera : new String[][]{{"cam2", "Porch"}, {"cam3", "Garage"}}) {
            ClientCore.raiseAlarm(camera[0], new JSONObject().put("alarm_type", 0));
            await(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(posted -> String.valueOf(
                    posted.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(camera[1] + " detected motion")));
        }
    }

    /** With the app in front (as here), a doorbell call opens the main screen's call handling at once. */
    @Test
    public void aDoorbellCallOpensTheCallScreen() throws Exception {
        service.onStartJob(null);
        await(() -> ServerEngine.getInstance().isConnected());

        ClientCore.raiseAlarm("bell1", new JSONObject().put("alarm_type", 11));

        Intent call = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(11, ((PushAlarmInfo) call.getSerializableExtra("alarm_info")).alarm_type);
    }

    /** In the background, a doorbell call rings as a full-screen notification on the call channel instead. */
    @Test
    public void aDoorbellCallInTheBackgroundRingsAsANotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        service.onStartJob(null);
        await(() -> ServerEngine.getInstance().isConnected());

        ClientCore.raiseAlarm("bell1", new JSONObject().put("alarm_type", 11));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = await(() -> shadowOf(manager).getAllNotifications().size() == 1 ? shadowOf(manager).getAllNotifications() : null);
        assertEquals("call_1", posted.get(0).getChannelId());
        assertNotNull(posted.get(0).fullScreenIntent);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void alarmsAreDroppedWhileTheUserIgnoresPush() throws Exception {
        UserPrefs.putUserBoolean("key_is_ignore_evdavel_push_msg", true);
        service.onStartJob(null);
        await(() -> ServerEngine.getInstance().isConnected());

        List<ZEventCode> seen = new java.util.ArrayList<>();
        ServerEngine.getInstance().addObserver((code, content) -> seen.add(code)); // beside the service's observer
        ClientCore.raiseAlarm("cam1", new JSONObject().put("alarm_type", 17).put("text", "Smoke"));
        await(() -> seen.contains(ZEventCode.Z_RECV_PUSH_ALARM));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** AlarmNotifier is a process-wide singleton holding the NotificationManager of the first app; each test is a new app. */
    static void freshNotifier() throws Exception {
        java.lang.reflect.Field instance = app.notify.AlarmNotifier.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
