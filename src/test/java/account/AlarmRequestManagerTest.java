package account;

import static account.LoginManagerTest.await;
import static org.junit.Assert.assertEquals;

import cloudstub.CloudServer;

import com.cydedex.data.AlarmItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Events tab's first page of alarms for one camera, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRequestManagerTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret");
        LoginManagerTest.signIn("ann@example.com", "secret");
        for (String cam : new String[]{"cam1", "cam2"}) {
            cloud.addHardware(new JSONObject().put("device_id", cam).put("dev_type", 0));
            cloud.bindDevice("ann@example.com", cam, cam);
        }
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void firstPageComesBackNewestFirstWithTheRemainingCount() throws Exception {
        for (int t = 1; t <= 25; t++) {
            cloud.addAlarm("cam1", new JSONObject().put("create_time", t * 100));
        }
        cloud.addAlarm("cam2", new JSONObject().put("create_time", 9999));

        final Object[] page = {null, null, null};
        AlarmRequestManager.getInstance().queryAlarmsFirstPage("cam1", null, null, null, 0,
                (err, list, total) -> {
                    page[0] = err;
                    page[1] = list;
                    page[2] = total;
                });
        await(() -> page[0] != null);

        assertEquals(0, page[0]);
        List<AlarmItem> alarms = (List<AlarmItem>) page[1];
        assertEquals(20, alarms.size());
        // seconds from the cloud, milliseconds in the item; cam2's alarm is not in cam1's page
        assertEquals(2500000L, alarms.get(0).create_time);
        assertEquals(2400000L, alarms.get(1).create_time);
        // 25 in all, one page of 20 asked for: 5 left
        assertEquals(5, page[2]);
    }
}
