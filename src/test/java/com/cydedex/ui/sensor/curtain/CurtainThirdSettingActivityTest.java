package com.cydedex.ui.sensor.curtain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.R;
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

import java.util.Collections;

import app.home.DeviceListAdapter;
import app.http.LocalCloud;
import app.http.UrlConfig;

/**
 * Curtains: a third-party curtain row of the home list opens its control screen, which
 * reads the curtain from its hub and sends open/stop/close of the curtain and the sheer to the hub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class CurtainThirdSettingActivityTest {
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

    private DeviceItem curtain(int online) {
        DeviceItem device = new DeviceItem("cur1", 33);
        device.device_online = online;
        device.hub_id = "hub1";
        device.hub_type = 31;
        return device;
    }

    /** Taps the device's row in the home list, as the Home tab does, and returns what it started. */
    private Intent tapRow(DeviceItem device) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceListAdapter adapter = new DeviceListAdapter(host, Collections.singletonList(device));
        adapter.getView(0, null, new FrameLayout(host)).findViewById(AppResources.id.ll).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    private CurtainThirdSettingActivity open(Intent intent) throws Exception {
        CurtainThirdSettingActivity activity = Robolectric.buildActivity(CurtainThirdSettingActivity.class, intent).setup().get();
        LocalCloud.await(() -> cloud.received.containsKey(UrlConfig.relationListPath));
        return activity;
    }

    @Test
    public void openCommandGoesToTheHubAndIsConfirmed() throws Exception {
        cloud.reply(UrlConfig.relationListPath, "{\"result\":\"ok\",\"data\":[{\"physical_id\":\"cur1\",\"device_type\":33,\"curtain_mode\":0}]}");
        cloud.reply(UrlConfig.relationSetPath, "{\"result\":\"ok\"}");

        Intent intent = tapRow(curtain(1));
        assertEquals(CurtainThirdSettingActivity.class.getName(), intent.getComponent().getClassName());
        CurtainThirdSettingActivity activity = open(intent);
        assertEquals("hub1", cloud.received.get(UrlConfig.relationListPath).get("hub_id"));
        assertEquals("cur1", cloud.received.get(UrlConfig.relationListPath).get("passive_id"));

        activity.findViewById(R.id.iv_curtain_open).performClick();
        LocalCloud.await(() -> ShadowToast.getLatestToast() != null);

        java.util.Map<String, String> sent = cloud.received.get(UrlConfig.relationSetPath);
        assertEquals("hub1", sent.get("hub_id"));
        assertEquals("31", sent.get("dev_type"));
        JSONObject command = new JSONArray(sent.get("list")).getJSONObject(0);
        assertEquals("cur1", command.getString("physical_id"));
        assertEquals(1, command.getInt("curtain_mode"));
        assertEquals(activity.getString(R.string.errcode_100100074), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeAndStopSendTheirModes() throws Exception {
        cloud.reply(UrlConfig.relationListPath, "{\"result\":\"ok\",\"data\":[{\"physical_id\":\"cur1\",\"device_type\":33}]}");
        cloud.reply(UrlConfig.relationSetPath, "{\"result\":\"ok\"}");
        CurtainThirdSettingActivity activity = open(tapRow(curtain(1)));

        activity.findViewById(R.id.iv_curtain_close).performClick();
        LocalCloud.await(() -> cloud.received.containsKey(UrlConfig.relationSetPath));
        assertEquals(2, new JSONArray(cloud.received.get(UrlConfig.relationSetPath).get("list")).getJSONObject(0).getInt("curtain_mode"));

        cloud.received.remove(UrlConfig.relationSetPath);
        activity.findViewById(R.id.iv_curtain_stop).performClick();
        LocalCloud.await(() -> cloud.received.containsKey(UrlConfig.relationSetPath));
        assertEquals(0, new JSONArray(cloud.received.get(UrlConfig.relationSetPath).get("list")).getJSONObject(0).getInt("curtain_mode"));

        cloud.received.remove(UrlConfig.relationSetPath);
        activity.findViewById(R.id.iv_sheer_close).performClick();
        LocalCloud.await(() -> cloud.received.containsKey(UrlConfig.relationSetPath));
        assertEquals(2, new JSONArray(cloud.received.get(UrlConfig.relationSetPath).get("list")).getJSONObject(0).getInt("screen_mode"));
    }

    @Test
    public void curtainTheHubNoLongerListsClosesTheScreen() throws Exception {
        cloud.reply(UrlConfig.relationListPath, "{\"result\":\"ok\",\"data\":[]}");
        CurtainThirdSettingActivity activity = open(tapRow(curtain(1)));
        LocalCloud.await(activity::isFinishing);
    }

    @Test
    public void offlineCurtainOnlyTellsItIsOffline() throws Exception {
        assertNull(tapRow(curtain(0)));
        assertTrue(ShadowToast.showedToast(
                RuntimeEnvironment.getApplication().getString(R.string.device_is_offline)));
    }
}
