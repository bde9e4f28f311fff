package com.cydedex.ui.sensor.irrigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.database.DatabaseHelper;
import cloudstub.CloudServer;
import devadd.AddDeviceTestSupport;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An irrigation notification tapped: MainActivity opens the controller's watering history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class IrrigationHistoryActivityTest {
    private CloudServer cloud;

    @After
    public void stop() {
        DatabaseHelper.closeIfUnused();
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    public void wateringNotificationOfAControllerBehindAHubOpensItsHistory() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "hub1").put("dev_type", 1));
        cloud.bindDevice("ann@example.com", "hub1", "Hub").put("passive_device", new JSONArray()
                .put(new JSONObject().put("physical_id", "irr2").put("device_name", "Garden").put("device_type", 25)));
        cloud.addAlarm("hub1", new JSONObject().put("alarm_type", 35).put("passive_id", "irr2").put("hole_name", "Lawn")
                .put("watering_time", 15));
        AddDeviceTestSupport.loadDevices();

        PushAlarmInfo alarm = new PushAlarmInfo();
        alarm.alarm_type = 35;
        alarm.dev_id = "hub1";
        alarm.device_name = "Garden";
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("alarm_info", alarm)).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IrrigationHistoryActivity.class.getName(), started.getComponent().getClassName());
        IrrigationHistoryActivity activity = Robolectric.buildActivity(IrrigationHistoryActivity.class, started).setup().get();
        Screens.idle();
        Fragment history = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView records = (ListView) history.getView();
        Screens.await(() -> records.getAdapter().getCount() == 1
                && records.getAdapter().getItem(0).toString().endsWith("Watering for 15mins"));
    }
}
