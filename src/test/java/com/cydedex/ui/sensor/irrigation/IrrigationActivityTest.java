package com.cydedex.ui.sensor.irrigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.database.DatabaseHelper;
import devadd.AddDeviceTestSupport;
import app.prefs.DecodePrefs;
import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.IrrigationUtil;
import com.cydedex.data.device.HoleItem;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * The irrigation controller: its Home row's irrigation button opens its screen,
 * whose pages water a zone, list the schedules, show them on the calendar and list the records,
 * all from the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class IrrigationActivityTest {
    private CloudServer cloud;

    @After
    public void stop() {
        DatabaseHelper.closeIfUnused();
        if (cloud != null) {
            cloud.stop();
        }
    }

    private static <T extends Fragment> T page(IrrigationActivity activity, Class<T> type) {
        Screens.idle();
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    /** The settings page in a new StandardActivity, once it shows the zones. */
    private static IrrigationSettingFragment settingsPage(Intent intent) throws Exception {
        StandardActivity host = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        IrrigationSettingFragment page = (IrrigationSettingFragment) host.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof IrrigationSettingFragment).findFirst().get();
        Screens.await(() -> rows(page).equals("Lawn\nRoses\n"));
        return page;
    }

    private static String rows(Fragment page) {
        ListView list = (ListView) page.getView();
        StringBuilder text = new StringBuilder();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            text.append(list.getAdapter().getItem(i)).append('\n');
        }
        return text.toString();
    }

    @Test
    public void homeOpensTheControllerWhoseZoneIsWateredAndScheduled() throws Exception {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "irr1").put("dev_type", 25).put("dev_name", "Garden")
                .put("hole_list", new JSONArray("[{hole_id:0,name:Lawn,enabled:1,default_time:15},{hole_id:1,name:Roses,enabled:1}]"))
                .put("water_schedules", new JSONArray().put(new JSONObject().put("schedule_id", 1).put("schedule_name", "Morning")
                        .put("repeat_day", 127).put("start_time", "6:30").put("water_times", "{\"hole_0\":600}"))));
        cloud.bindDevice("ann@example.com", "irr1", "Garden");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView devices = main.findViewById(R.id.dev_list);
        Screens.await(() -> ((HeaderViewListAdapter) devices.getAdapter()).getWrappedAdapter().getCount() > 0);
        ((HeaderViewListAdapter) devices.getAdapter()).getWrappedAdapter().getView(0, null, devices)
                .findViewById(R.id.ll_irrigation).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        IrrigationActivity activity = Robolectric.buildActivity(IrrigationActivity.class, started).setup().get();

        Fragment water = page(activity, WaterFragment.class);
        Screens.await(() -> rows(water).equals("Lawn\nRoses\n"));
        ((ListView) water.getView()).performItemClick(null, 0, 0);
        Screens.await(() -> rows(water).equals("Lawn - Watering\nRoses\n"));

        activity.findViewById(R.id.riv_schedule).performClick();
        Fragment schedules = page(activity, ScheduleListFragment.class);
        Screens.await(() -> rows(schedules).startsWith("Morning  ") && rows(schedules).endsWith("  Lawn\n"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_cal));
        CalendarFragment calendar = page(activity, CalendarFragment.class);
        Screens.await(() -> calendar.monthView.irrigationDays != null);
        // every day of this month is scheduled; today is watered already, so it is completed
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), calendar.monthView.irrigationDays.size());
        Calendar today = Calendar.getInstance();
        assertTrue(IrrigationUtil.isCompleted(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));

        activity.findViewById(R.id.riv_history).performClick();
        Fragment history = page(activity, HistoryFragment.class);
        Screens.await(() -> rows(history).endsWith("Watering for 15mins\n"));

        // settings: turning a zone off is kept by the cloud, so the page opened again shows it off
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_setting));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        ListView zones = (ListView) settingsPage(settings).getView();
        zones.performItemClick(null, 0, 0);
        Screens.await(() -> IrrigationUtil.getHole(0).enabled == 0);
        ListView again = (ListView) settingsPage(settings).getView();
        assertFalse(again.isItemChecked(0));
        assertTrue(again.isItemChecked(1));
    }

    @Test
    public void schedulesWaterEnabledZonesOfAMinuteAndSkipOnlyWhenEveryScheduleIsCanceled() throws Exception {
        HoleItem lawn = new HoleItem(), roses = new HoleItem(), beds = new HoleItem();
        lawn.enabled = 1;
        roses.enabled = 1;
        IrrigationUtil.setHoles(Arrays.asList(lawn, roses, beds));
        IrrigationSchedule morning = new IrrigationSchedule();
        morning.water_times = "{\"hole_0\":600,\"hole_1\":59,\"hole_2\":120}";
        assertEquals(Arrays.asList(lawn, beds), morning.getSettedHole());
        assertEquals(Collections.singletonList(lawn), morning.getWorkingHole());

        Calendar day = Calendar.getInstance();
        int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH) + 1, d = day.get(Calendar.DAY_OF_MONTH);
        morning.repeat_day = 127;
        morning.canceled_dates.add(String.format(Locale.US, "%04d-%02d-%02d", y, m, d));
        IrrigationSchedule evening = new IrrigationSchedule();
        evening.repeat_day = 127;
        IrrigationUtil.setSchedules(Arrays.asList(morning, evening));
        assertFalse(IrrigationUtil.isSkipped(y, m, d));
        IrrigationUtil.setSchedules(Collections.singletonList(morning));
        assertTrue(IrrigationUtil.isSkipped(y, m, d));
    }
}
