package com.cydedex.ui.light;

import static devadd.AddDeviceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import account.DeviceManager;
import app.database.DatabaseHelper;
import app.light.fragment.BrightnessFragment;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;

import devadd.AddDeviceTestSupport;
import devicesettings.HomeFunctionAdapter;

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


/**
 * Control lights: the lamp's settings hub opens the light screen (row 18) and its schedule
 * (row 9); switching on, brightness and the schedule reach the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class LightControlActivityTest {
    private CloudServer cloud;
    private JSONObject row;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "lamp1").put("dev_type", 6).put("dev_name", "Lamp"));
        row = cloud.bindDevice("ann@example.com", "lamp1", "Porch lamp");
        row.put("capacity_setting_item", (1L << 9) | (1L << 18)).put("light_switch", 0).put("white_switch", 0);
        AddDeviceTestSupport.loadDevices();
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    /** Opens the lamp's settings hub as the home list does and taps the row of that setting. */
    private Intent tapHubRow(int setting) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity2.class)
                .putExtra("extra_fragment", DeviceSettingFragment.class).putExtra("extra_physical_id", "lamp1");
        StandardActivity2 hub = Robolectric.buildActivity(StandardActivity2.class, intent).setup().get();
        GridView items = hub.findViewById(R.id.items_conatiner);
        await(() -> items.getAdapter() != null);
        int position = 0;
        while (((HomeFunctionAdapter) items.getAdapter()).getItemIndex(position) != setting) {
            position++;
        }
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        return shadowOf(hub).getNextStartedActivity();
    }

    private static void drag(BrightnessBar bar, float x) {
        bar.layout(0, 0, 400, 40);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 20, 0));
    }

    @Test
    public void switchingOnAndBrightnessReachTheCloud() throws Exception {
        Intent started = tapHubRow(18);
        assertEquals(LightControlActivity.class.getName(), started.getComponent().getClassName());
        LightControlActivity activity = Robolectric.buildActivity(LightControlActivity.class, started).setup().get();
        await(() -> activity.getDevice() != null);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.bar(activity, "<-", "Light"); // the host's bar: the pages have none of their own

        activity.findViewById(R.id.tv_turn_off).performClick();
        await(() -> row.optInt("light_switch") == 1 && activity.getDevice().light_switch == 1);
        // the sun-light tab: white light and its brightness page
        activity.findViewById(R.id.tv_sun_light).performClick();
        await(() -> row.optInt("white_switch") == 1 && activity.getDevice().white_switch == 1);
        await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BrightnessFragment
                && f.getView() != null));
        BrightnessFragment page = (BrightnessFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BrightnessFragment).findFirst().get();
        Screens.bar(activity, "<-", "Light");
        drag(page.getView().findViewById(R.id.bb_brightness), 200);
        await(() -> row.optInt("light_brightness", -1) > 0);
        assertEquals(128, row.getInt("light_brightness"), 2);
        // the theme tab with the breathing theme: its switch goes under its own key, the light stays on
        activity.getDevice().theme_id = 49;
        activity.findViewById(R.id.tv_theme).performClick();
        await(() -> row.optInt("breathe_switch") == 1 && activity.getDevice().breathe_switch == 1);
        assertEquals(1, row.getInt("light_switch"));

        activity.findViewById(R.id.tv_turn_off).performClick();
        await(() -> row.optInt("light_switch") == 2);
    }

    @Test
    public void theLightScheduleIsSavedAndReadBack() throws Exception {
        Intent started = tapHubRow(9);
        assertEquals(LightScheduleActivity.class.getName(), started.getComponent().getClassName());
        LightScheduleActivity schedule = Robolectric.buildActivity(LightScheduleActivity.class, started).setup().get();
        await(() -> schedule.deviceItem != null);
        schedule.findViewById(R.id.sunrise_schedule_item).performClick();
        Intent setIntent = shadowOf(schedule).getNextStartedActivity();
        LightScheduleSetActivity set = Robolectric.buildActivity(LightScheduleSetActivity.class, setIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        CustomTimePicker picker = set.findViewById(R.id.time_picker);
        picker.onAngleChanged(true, 0f);                        // 3 o'clock for the first time
        set.findViewById(R.id.item_turn_on).performClick();
        picker.onAngleChanged(true, (float) Math.toRadians(90)); // 6 o'clock for the other
        set.findViewById(R.id.text_right).performClick();
        await(set::isFinishing);

        LightScheduleActivity again = Robolectric.buildActivity(LightScheduleActivity.class, started).setup().get();
        TextView rise = again.findViewById(R.id.sunrise_time);
        TextView dusk = again.findViewById(R.id.sunset_time);
        await(() -> rise.getText().length() > 0 && !rise.getText().equals(dusk.getText()));
        String both = rise.getText() + " " + dusk.getText();
        assertTrue(both, both.contains("03:00") && both.contains("06:00"));
    }

    /** The schedule screen shows each stored time under its own row, and saving it unchanged keeps both in place. */
    @Test
    public void anOpenedScheduleShowsAndKeepsItsTimes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightScheduleSetActivity.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice("lamp1"))
                .putExtra("turn_on_time", 6 * 3600 + 15 * 60).putExtra("turn_off_time", 21 * 3600 + 30 * 60);
        LightScheduleSetActivity set = Robolectric.buildActivity(LightScheduleSetActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String on = ((TextView) set.findViewById(R.id.tv_turn_on)).getText().toString();
        String off = ((TextView) set.findViewById(R.id.tv_turn_off)).getText().toString();
        assertTrue(on + " / " + off, on.startsWith("06:15") && off.startsWith("09:30"));

        set.findViewById(R.id.text_right).performClick();
        await(set::isFinishing);
        LightScheduleActivity again = Robolectric.buildActivity(LightScheduleActivity.class, tapHubRow(9)).setup().get();
        TextView rise = again.findViewById(R.id.sunrise_time);
        TextView dusk = again.findViewById(R.id.sunset_time);
        await(() -> rise.getText().length() > 0);
        String both = rise.getText() + " " + dusk.getText();
        assertTrue(both, rise.getText().toString().startsWith("06:15") && dusk.getText().toString().startsWith("09:30"));
    }

    @Test
    public void anUnsetScheduleIsNotSaved() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightScheduleSetActivity.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice("lamp1"));
        LightScheduleSetActivity set = Robolectric.buildActivity(LightScheduleSetActivity.class, intent).setup().get();
        set.findViewById(R.id.text_right).performClick();
        assertTrue(ShadowToast.showedToast(set.getString(R.string.tip_device_set_notify_schedule_valid_unequal_tip)));
    }
}
