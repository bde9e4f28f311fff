package com.cydedex.ui.devset;

import static devadd.AddDeviceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import account.DeviceManager;
import app.database.DatabaseHelper;
import bluetooth.ui.BluetoothSettingFragment;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.data.ScheduleData;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.light.LightNightVisionScheduleActivity;
import com.cydedex.ui.light.LightNightVisionScheduleSetActivity;
import com.libcore.ClientCore;

import devadd.AddDeviceTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device settings rows left: Bluetooth set-up over the LAN (case 21) and the night-vision schedule (case 22). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAndNightVisionTest {
    private CloudServer cloud;
    private JSONObject hardware;
    private JSONObject row;
    private LightNightVisionScheduleActivity schedule;
    private Intent setIntent;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        hardware = new JSONObject().put("device_id", "cam1").put("dev_type", 0).put("dev_name", "IPC");
        cloud.addHardware(hardware);
        row = cloud.bindDevice("ann@example.com", "cam1", "Porch").put("sunrise", "06:15").put("sunset", "18:30");
        AddDeviceTestSupport.loadDevices();
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    /** The device's settings hub with the given row chosen (DeviceActionDispatcher). */
    private static StandardActivity2 settingsRow(int action) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StandardActivity2.class)
                .putExtra("extra_fragment", DeviceSettingFragment.class).putExtra("extra_physical_id", "cam1");
        StandardActivity2 hub = Robolectric.buildActivity(StandardActivity2.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceActionDispatcher.dispatchAction(
                (BaseFragment) hub.getSupportFragmentManager().findFragmentById(R.id.fragment_content),
                hub, action, DeviceManager.getInstance().getDevice("cam1"));
        return hub;
    }

    @Test
    public void bluetoothSetupFindsTheCameraOnTheLanStartsPairingAndOpensBluetoothSettings() throws Exception {
        ClientCore.registerDevice(hardware.toString());
        com.cydedex.Screens.main(); // the device SDK connected, as the main screen leaves it
        StandardActivity2 hub = settingsRow(21);
        await(() -> hub.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof BluetoothSettingFragment);

        hub.findViewById(R.id.config_bluetooth_setting).findViewById(R.id.loading_btn_txt).performClick();

        // the camera answered the LAN scan and its pairing start; the phone's Bluetooth settings open
        await(() -> {
            Intent next = shadowOf(hub).peekNextStartedActivity();
            return next != null && Settings.ACTION_BLUETOOTH_SETTINGS.equals(next.getAction());
        });
    }

    /** Opens the schedule from the hub's row 22, then its set screen from the schedule's item. */
    private LightNightVisionScheduleSetActivity openSetScreen() throws Exception {
        Intent start = shadowOf(settingsRow(22)).getNextStartedActivity();
        assertEquals("cam1", start.getStringExtra("extra_device_id"));
        schedule = Robolectric.buildActivity(LightNightVisionScheduleActivity.class, start).setup().get();
        await(() -> ((TextView) schedule.findViewById(R.id.sunrise_time)).length() > 0);
        schedule.findViewById(R.id.sunrise_schedule_item).performClick();
        setIntent = shadowOf(schedule).getNextStartedActivity();
        return Robolectric.buildActivity(LightNightVisionScheduleSetActivity.class, setIntent).setup().get();
    }

    @Test
    public void nightVisionTimeChangedOnTheSetScreenIsKeptOnTheCloudAndShown() throws Exception {
        LightNightVisionScheduleSetActivity editor = openSetScreen();
        // the turn-on time starts at the device's sunrise, 06:15; PM moves it to 18:15
        editor.findViewById(R.id.item_turn_on).performClick();
        editor.findViewById(R.id.ctv_pm).performClick();
        DeviceSettingFragmentTest.visibleSave(editor).performClick();

        await(editor::isFinishing);
        assertEquals("18:15", row.optString("sunrise"));
        assertEquals("18:30", row.optString("sunset"));
        // the schedule page shows what the set screen handed back
        shadowOf(schedule).receiveResult(setIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(ScheduleData.formatTime(18 * 3600 + 15 * 60, false),
                ((TextView) schedule.findViewById(R.id.sunset_time)).getText().toString());
    }

    @Test
    public void equalOnAndOffTimesAreRefusedWithoutReachingTheCloud() throws Exception {
        row.put("sunrise", "06:30");
        AddDeviceTestSupport.loadDevices();
        LightNightVisionScheduleSetActivity editor = openSetScreen();
        editor.findViewById(R.id.item_turn_on).performClick();
        editor.findViewById(R.id.ctv_pm).performClick();
        editor.findViewById(R.id.text_right).performClick();

        assertEquals(editor.getString(R.string.tip_device_set_notify_schedule_valid_unequal_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals("06:30", row.optString("sunrise"));
    }
}
