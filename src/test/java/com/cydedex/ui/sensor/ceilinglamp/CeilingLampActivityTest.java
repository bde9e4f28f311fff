package com.cydedex.ui.sensor.ceilinglamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;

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
import org.robolectric.shadows.ShadowToast;

import app.http.LocalCloud;
import app.http.UrlConfig;

/**
 * The ceiling lamp on a hub: the screen the home list opens for it (hub and lamp as extras)
 * reads the lamp's state from the hub and switches it through the hub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class CeilingLampActivityTest {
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

    private CeilingLampActivity open(int lampSwitch) throws Exception {
        cloud.reply(UrlConfig.relationListPath, "{\"result\":\"ok\",\"data\":[{\"physical_id\":\"lamp1\",\"device_type\":32,"
                + "\"device_name\":\"Hall lamp\",\"light_switch\":" + lampSwitch + "}]}");
        DeviceItem hub = new DeviceItem("hub1", 31);
        AccessItem lamp = new AccessItem();
        lamp.physical_id = "lamp1";
        lamp.device_name = "Hall lamp";
        lamp.device_type = 32;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CeilingLampActivity.class)
                .putExtra("device_item", hub).putExtra("extra_access_item", lamp);
        CeilingLampActivity activity = Robolectric.buildActivity(CeilingLampActivity.class, intent).setup().get();
        LocalCloud.await(() -> cloud.received.containsKey(UrlConfig.relationListPath));
        return activity;
    }

    @Test
    public void switchingTheLampOnGoesThroughItsHub() throws Exception {
        cloud.reply(UrlConfig.relationSetPath, "{\"result\":\"ok\"}");
        CeilingLampActivity activity = open(0);
        assertEquals("hub1", cloud.received.get(UrlConfig.relationListPath).get("hub_id"));
        assertEquals("lamp1", cloud.received.get(UrlConfig.relationListPath).get("passive_id"));

        activity.findViewById(R.id.iv_turn_off).performClick();
        LocalCloud.await(() -> activity.findViewById(R.id.iv_turn_off).isSelected());

        java.util.Map<String, String> sent = cloud.received.get(UrlConfig.relationSetPath);
        assertEquals("hub1", sent.get("hub_id"));
        JSONObject command = new JSONArray(sent.get("list")).getJSONObject(0);
        assertEquals("lamp1", command.getString("physical_id"));
        assertEquals(1, command.getInt("light_switch"));
    }

    @Test
    public void aLampThatIsOnIsShownOnAndATapSwitchesItOff() throws Exception {
        cloud.reply(UrlConfig.relationSetPath, "{\"result\":\"ok\"}");
        CeilingLampActivity activity = open(1);
        LocalCloud.await(() -> activity.findViewById(R.id.iv_turn_off).isSelected());

        activity.findViewById(R.id.iv_turn_off).performClick();
        LocalCloud.await(() -> !activity.findViewById(R.id.iv_turn_off).isSelected());
        assertEquals(0, new JSONArray(cloud.received.get(UrlConfig.relationSetPath).get("list")).getJSONObject(0).getInt("light_switch"));
    }

    @Test
    public void aRefusedSwitchKeepsTheLampAsItWasAndTellsSo() throws Exception {
        cloud.reply(UrlConfig.relationSetPath, "{\"result\":\"100100107\"}");
        CeilingLampActivity activity = open(0);

        activity.findViewById(R.id.iv_turn_off).performClick();
        LocalCloud.await(() -> ShadowToast.getLatestToast() != null);
        assertFalse(activity.findViewById(R.id.iv_turn_off).isSelected());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.errcode_100100107)));
    }
}
