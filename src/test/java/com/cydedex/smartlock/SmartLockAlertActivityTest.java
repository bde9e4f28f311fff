package com.cydedex.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.http.LocalCloud;
import app.http.UrlConfig;

/**
 * The smart lock's alert log (the entry screen's Alert link): the lock's fingerprints are read
 * first, then its lock/unlock events, each named by the finger that opened it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class SmartLockAlertActivityTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private SmartLockAlertActivity open() {
        DeviceItem lock = new DeviceItem("lock1", 29);
        lock.hub_id = "hub1";
        lock.hub_type = 31;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartLockAlertActivity.class).putExtra("device_item", lock);
        return Robolectric.buildActivity(SmartLockAlertActivity.class, intent).setup().get();
    }

    @Test
    public void unlocksAreListedWithTheFingerThatOpenedTheLock() throws Exception {
        cloud.reply(UrlConfig.lockFingerListPath, "{\"result\":\"ok\",\"data\":[{\"finger_id\":\"f1\",\"finger_name\":\"Ann thumb\"}]}");
        cloud.reply(UrlConfig.messageSearchPath, "{\"result\":\"ok\",\"addition\":1,\"data\":[{\"id\":\"a1\",\"physical_id\":\"hub1\","
                + "\"passive_id\":\"lock1\",\"type\":38,\"finger_id\":\"f1\",\"create_time\":1700000000}]}");
        SmartLockAlertActivity activity = open();
        LocalCloud.await(() -> activity.findViewById(R.id.mLv_alarm).getVisibility() == View.VISIBLE
                && cloud.received.containsKey(UrlConfig.messageSearchPath));

        assertEquals("hub1", cloud.received.get(UrlConfig.lockFingerListPath).get("hub_id"));
        assertEquals("lock1", cloud.received.get(UrlConfig.lockFingerListPath).get("physical_id"));
        assertEquals("hub1", cloud.received.get(UrlConfig.messageSearchPath).get("physical_id"));
        assertEquals("lock1", cloud.received.get(UrlConfig.messageSearchPath).get("passive_id"));
        PullToRefreshListView list = activity.findViewById(R.id.mLv_alarm);
        ListAdapter rows = list.getRefreshableView().getAdapter();
        // the list's refresh header counts as a row: wait for the alarm's own row
        View row = com.cydedex.Screens.await(() -> {
            for (int i = 0; i < rows.getCount(); i++) {
                View v = rows.getView(i, null, new FrameLayout(activity));
                if (v != null && v.findViewById(R.id.tv_alarm_type) != null) {
                    return v;
                }
            }
            return null;
        });
        assertTrue(((TextView) row.findViewById(R.id.tv_alarm_type)).getText().toString().endsWith("by Ann thumb"));
        assertEquals(View.GONE, activity.findViewById(R.id.mLL_tip).getVisibility());
    }

    @Test
    public void whenTheFingerprintsCannotBeReadNoEventsAreAskedFor() throws Exception {
        cloud.reply(UrlConfig.lockFingerListPath, "{\"result\":\"100100107\"}");
        SmartLockAlertActivity activity = open();
        LocalCloud.await(() -> ShadowToast.getLatestToast() != null);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.tip_operation_failed)));
        assertFalse(cloud.received.containsKey(UrlConfig.messageSearchPath));
    }
}
