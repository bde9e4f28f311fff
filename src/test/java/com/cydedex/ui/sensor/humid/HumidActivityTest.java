package com.cydedex.ui.sensor.humid;

import devadd.AddDeviceTestSupport;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
import org.robolectric.annotation.GraphicsMode;


import app.database.DatabaseHelper;
import com.cydedex.ui.sensor.temperature.TemperatureActivityTest;
import app.http.LocalCloud;
import app.http.UrlConfig;

/**
 * Sensors: the humidity history of a sensor (opened from device settings with its id)
 * loads the device, its time zone and the humidity records, then shows its two pages and the current humidity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HumidActivityTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), "u1");
        cloud.reply(UrlConfig.deviceListPath, "{\"result\":\"ok\",\"addition\":1,\"data\":[{\"physical_id\":\"hy1\","
                + "\"device_type\":25,\"device_name\":\"Bathroom\",\"device_online\":1,\"time_zone\":\"Europe/Berlin\","
                + "\"temperature_humidity_list\":[{\"type\":1,\"value\":22.5},{\"type\":2,\"value\":61.6}]}]}");
        AddDeviceTestSupport.loadDevices();
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private HumidActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HumidActivity.class).putExtra("extra_device_id", id);
        return Robolectric.buildActivity(HumidActivity.class, intent).setup().get();
    }

    @Test
    public void historyShowsTheHumidityPages() throws Exception {
        cloud.reply(UrlConfig.timezoneGetPath, "{\"result\":\"ok\",\"data\":{\"offset_seconds\":3600}}");
        long now = System.currentTimeMillis() / 1000L;
        cloud.reply(UrlConfig.pivotWeatherListPath, "{\"result\":\"ok\",\"data\":[{\"physical_id\":\"hy1\",\"channel_id\":0,"
                + "\"time\":" + (now - 7200) + ",\"value\":56,\"type\":1}]}");
        HumidActivity activity = open("hy1");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        LocalCloud.await(() -> pager.getAdapter() != null);

        assertEquals("Europe/Berlin", cloud.received.get(UrlConfig.timezoneGetPath).get("time_zone"));
        assertEquals("hy1", cloud.received.get(UrlConfig.pivotWeatherListPath).get("physical_id"));
        assertEquals(2, pager.getAdapter().getCount());
        LocalCloud.await(() -> activity.findViewById(R.id.race_bar) != null);
        // the dial reads the sensor's current humidity, as its row in the device list gives it
        LocalCloud.await(() -> "62".equals(TemperatureActivityTest.dial(activity.findViewById(R.id.pivot_now_humid_layout))));

        // drawn for real, as on a phone: the hours without a reading show the no-data text
        View bars = activity.findViewById(R.id.race_bar);
        LocalCloud.await(() -> ((com.cydedex.support.widget.racebar.RaceBarView) bars).getViewWidth() > 0);
        bars.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aSensorThatIsNotOnTheAccountClosesTheScreen() throws Exception {
        HumidActivity activity = open("nope");
        LocalCloud.await(activity::isFinishing);
    }
}
