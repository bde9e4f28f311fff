package com.cydedex.ui.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.engine.ServerEngine;
import com.libcore.ZEventCode;

import org.json.JSONArray;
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

import app.http.LocalCloud;
import app.http.UrlConfig;
import app.prefs.UserPrefs;

/**
 * Jobs 10 and 57: the job CydedexApp schedules keeps the server connection, and an alarm that
 * the access server pushes over it becomes a notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class FcmKeepAliveServiceTest {
    private LocalCloud cloud;
    private FcmKeepAliveService service;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        String host = UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_ACCESS);
        JSONObject hosts = new JSONObject();
        for (String key : new String[]{"app_address", "alarm_address", "mng_address", "ai_server"}) {
            hosts.put(key, new JSONArray().put(host));
        }
        hosts.put("user_conn", new JSONArray().put("127.0.0.1:9"));
        UrlConfig.loadHosts(hosts);
        cloud.signIn();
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
        LocalCloud.await(() -> ServerEngine.getInstance().isConnected());

        ServerEngine.getInstance().OnGlobalEvent(ZEventCode.Z_RECV_PUSH_ALARM.ordinal(),
                "{\"id\":\"p1\",\"alarm_type\":17,\"dev_id\":\"cam1\",\"device_name\":\"Hall\","
                        + "\"text\":\"Smoke in the hall\",\"create_time\":1700000000}");
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(AppResources.string.txt_events_alert_smoke),
                String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(UserPrefs.getUserString("key_alarm_info", "").contains("p1"));
    }

    @Test
    public void alarmsAreDroppedWhileTheUserIgnoresPush() throws Exception {
        UserPrefs.putUserBoolean("key_is_ignore_evdavel_push_msg", true);
        service.onStartJob(null);
        LocalCloud.await(() -> ServerEngine.getInstance().isConnected());

        ServerEngine.getInstance().OnGlobalEvent(ZEventCode.Z_RECV_PUSH_ALARM.ordinal(),
                "{\"id\":\"p2\",\"alarm_type\":17,\"text\":\"Smoke\"}");
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
