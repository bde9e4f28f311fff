package com.cydedex.ui.sensor.temperature;

import devadd.AddDeviceTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.device.DeviceBaseBean;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.library.base.TabPagerAdapter;
import com.cydedex.support.widget.racebar.RaceBarBaseView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.database.DatabaseHelper;
import cloudstub.CloudServer;

/**
 * Sensors: the temperature history of a sensor (the screen device settings open with its
 * id) loads the device, its time zone and the day and month records of the cloud stand-in, then shows
 * the day page (the current temperature and the temperatures, not the humidity the sensor also reports) and the
 * month page (each day's max and min); a tap on the unit switches between Celsius and Fahrenheit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class TemperatureActivityTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "th1").put("dev_type", 25).put("dev_name", "Cellar")
                .put("time_zone", "Asia/Shanghai"));
        cloud.bindDevice("ann@example.com", "th1", "Cellar");
        cloud.addHardware(new JSONObject().put("device_id", "th2").put("dev_type", 25).put("time_zone", "Mars/Olympus"));
        cloud.bindDevice("ann@example.com", "th2", "Attic");
        AddDeviceTestSupport.loadDevices();
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private TemperatureActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemperatureActivity.class)
                .putExtra("extra_device_id", id);
        return Robolectric.buildActivity(TemperatureActivity.class, intent).setup().get();
    }

    @Test
    public void historyShowsDayAndMonthPagesAndTheUnitSwitches() throws Exception {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        day.add(Calendar.DAY_OF_MONTH, -2);
        day.set(Calendar.HOUR_OF_DAY, 9);
        cloud.addReading("th1", 1, day.getTimeInMillis() / 1000, 18.2);
        day.set(Calendar.HOUR_OF_DAY, 15);
        cloud.addReading("th1", 1, day.getTimeInMillis() / 1000, 23.6);
        long now = System.currentTimeMillis() / 1000L;
        cloud.addReading("th1", 1, now - 3600, 21.4);
        cloud.addReading("th1", 2, now - 1800, 64);                   // humidity: not on this screen
        AddDeviceTestSupport.loadDevices();                           // the list the app refreshes gives the current reading
        TemperatureActivity activity = open("th1");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        AddDeviceTestSupport.await(() -> pager.getAdapter() != null);

        TabPagerAdapter pages = (TabPagerAdapter) pager.getAdapter();
        assertEquals(activity.getString(R.string.pivot_tday), pages.getPageTitle(0).toString());
        List<PivotDataItem> hours = pages.getItem(0).getArguments().getParcelableArrayList("device_list");
        assertEquals(1, hours.size());
        assertEquals(21, hours.get(0).end);
        List<PivotDataItem> days = pages.getItem(1).getArguments().getParcelableArrayList("device_list_max");
        assertEquals(2, days.size());
        assertEquals(24, days.get(0).weight);
        assertEquals(18, days.get(0).rank);

        AddDeviceTestSupport.await(() -> activity.findViewById(R.id.item_change_switch) != null);
        TemperatureBaseFragment.TemperatureUnit before = TemperatureBaseFragment.unit;
        // the dial reads the sensor's current temperature, as its row in the device list gives it
        String now21 = before == TemperatureBaseFragment.TemperatureUnit.DEGREE ? "21" : String.valueOf(app.util2.CommonUtils.celsiusToFahrenheit(21));
        AddDeviceTestSupport.await(() -> now21.equals(dial(activity.findViewById(R.id.pivot_now_temp_layout))));
        activity.findViewById(R.id.item_change_switch).performClick();
        assertNotSame(before, TemperatureBaseFragment.unit);
    }

    /** A reading below zero ends its chart animation on the value read, not a degree above it. */
    @Test
    public void theDayChartEndsOnAReadingBelowZero() throws Exception {
        cloud.addReading("th1", 1, System.currentTimeMillis() / 1000L - 3600, -5);
        TemperatureActivity activity = open("th1");
        View chart = Screens.await(() -> activity.findViewById(R.id.line_race_bar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));   // the 3 s animation
        Field series = RaceBarBaseView.class.getDeclaredField("mDataSeries");
        series.setAccessible(true);
        Map<Long, Integer> shown = ((List<DeviceBaseBean>) series.get(chart)).get(0).getProperties();
        assertTrue(shown.toString(), shown.containsValue(-5));
    }

    /** The number a dial shows (drawn only: it has no text view), once its animation has run. */
    public static String dial(android.view.View dial) throws Exception {
        java.lang.reflect.Field text = com.cydedex.support.widget.PercentDialView.class.getDeclaredField("mTextValue");
        text.setAccessible(true);
        return (String) text.get(dial);
    }

    @Test
    public void aTimeZoneTheCloudCannotGiveClosesTheScreen() throws Exception {
        TemperatureActivity activity = open("th2");
        AddDeviceTestSupport.await(activity::isFinishing);
        assertTrue(ShadowToast.getLatestToast() != null);
    }
}
