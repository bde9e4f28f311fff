package com.cydedex.ui.sensor.temperature;

import devadd.AddDeviceTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import app.database.DatabaseHelper;
import app.http.LocalCloud;
import app.http.UrlConfig;

/**
 * Job 45, sensors: the temperature history of a sensor (the screen device settings open with its
 * id) loads the device, its time zone and the day and month records, then shows the day and month
 * pages; a tap on the unit switches between Celsius and Fahrenheit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class TemperatureActivityTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), "u1");
        cloud.reply(UrlConfig.deviceListPath, "{\"result\":\"ok\",\"addition\":1,\"data\":[{\"physical_id\":\"th1\","
                + "\"device_type\":25,\"device_name\":\"Cellar\",\"device_online\":1,\"time_zone\":\"Asia/Shanghai\"}]}");
        AddDeviceTestSupport.loadDevices();
        long now = System.currentTimeMillis() / 1000L;
        cloud.reply(UrlConfig.pivotWeatherListPath, "{\"result\":\"ok\",\"data\":[{\"physical_id\":\"th1\",\"channel_id\":0,"
                + "\"time\":" + (now - 3600) + ",\"value\":21.4,\"max_value\":23.6,\"min_value\":18.2,\"type\":2}]}");
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private TemperatureActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemperatureActivity.class)
                .putExtra("extra_device_id", "th1");
        return Robolectric.buildActivity(TemperatureActivity.class, intent).setup().get();
    }

    @Test
    public void historyShowsDayAndMonthPagesAndTheUnitSwitches() throws Exception {
        cloud.reply(UrlConfig.timezoneGetPath, "{\"result\":\"ok\",\"data\":{\"offset_seconds\":28800}}");
        TemperatureActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        LocalCloud.await(() -> pager.getAdapter() != null);

        assertEquals("Asia/Shanghai", cloud.received.get(UrlConfig.timezoneGetPath).get("time_zone"));
        assertEquals("th1", cloud.received.get(UrlConfig.pivotWeatherListPath).get("physical_id"));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.pivot_tday), pager.getAdapter().getPageTitle(0).toString());

        LocalCloud.await(() -> activity.findViewById(R.id.item_change_switch) != null);
        TemperatureBaseFragment.TemperatureUnit before = TemperatureBaseFragment.unit;
        activity.findViewById(R.id.item_change_switch).performClick();
        assertNotSame(before, TemperatureBaseFragment.unit);
    }

    @Test
    public void aTimeZoneTheCloudCannotGiveClosesTheScreen() throws Exception {
        cloud.reply(UrlConfig.timezoneGetPath, "{\"result\":\"100100107\"}");
        TemperatureActivity activity = open();
        LocalCloud.await(activity::isFinishing);
        assertTrue(ShadowToast.getLatestToast() != null);
    }
}
