package com.cydedex.engine;

import static com.cydedex.engine.DevicePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydedex.CydedexApp;
import com.cydedex.Screens;
import com.libcore.ClientCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.http.LocalCloud;

/** Device settings: a parameter written through DeviceAccSetEngine is read back from the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class DeviceAccSetEngineTest {

    @Test
    public void parameterWrittenIsReadBack() throws Exception {
        ClientCore.registerDevice("{\"device_id\":\"cam-set\",\"dev_type\":0,\"dev_name\":\"Hall\"}");
        LocalCloud cloud = new LocalCloud();
        cloud.signIn();
        Screens.main(); // the device SDK connected, as the main screen leaves it

        List<String> results = new CopyOnWriteArrayList<>();
        DeviceAccSetEngine engine = new DeviceAccSetEngine("cam-set");
        engine.setResultCallback((code, ok, msg) -> results.add(code + " " + ok + " " + msg));

        engine.setCommonConfig("{\"msg_type\":\"alarm_switch\",\"switch\":\"1\"}");
        await(() -> results.size() == 1);
        assertTrue(results.get(0), results.get(0).startsWith("31 true") && results.get(0).contains("\"alarm_switch_result\":\"ok\""));

        engine.getCommonConfig("{\"get_type\":\"alarm_switch\"}");
        await(() -> results.size() == 2);
        assertTrue(results.get(1).startsWith("32 true"));
        assertEquals(1, new JSONObject(results.get(1).substring("32 true ".length())).getInt("alarm_switch"));

        // a device the stand-in does not know answers with a failure
        DeviceAccSetEngine unknown = new DeviceAccSetEngine("cam-missing");
        unknown.setResultCallback((code, ok, msg) -> results.add(code + " " + ok));
        unknown.getCommonConfig("{\"get_type\":\"alarm_switch\"}");
        await(() -> results.size() == 3);
        assertEquals("32 false", results.get(2));
        engine.destroy();
        unknown.destroy();
        cloud.stop();
    }
}
