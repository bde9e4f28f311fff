package account;

import static org.junit.Assert.assertEquals;

import app.http.LocalCloud;
import app.http.UrlConfig;

import com.cydedex.data.AlarmItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Events tab's first page of alarms for one camera. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRequestManagerTest {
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

    @Test
    public void firstPageComesBackNewestFirstWithTheRemainingCount() throws Exception {
        cloud.reply(UrlConfig.messageSearchPath, "{\"result\":\"ok\",\"addition\":25,\"data\":["
                + "{\"id\":\"a1\",\"physical_id\":\"cam1\",\"create_time\":100},"
                + "{\"id\":\"a2\",\"physical_id\":\"cam1\",\"create_time\":300},"
                + "{\"id\":\"a3\",\"physical_id\":\"cam1\",\"create_time\":200}]}");
        final Object[] page = {null, null, null};
        AlarmRequestManager.getInstance().queryAlarmsFirstPage("cam1", null, null, null, 0,
                (err, list, total) -> {
                    page[0] = err;
                    page[1] = list;
                    page[2] = total;
                });
        LocalCloud.await(() -> page[0] != null);

        assertEquals("cam1", cloud.received.get(UrlConfig.messageSearchPath).get("physical_id"));
        assertEquals("tok-1", cloud.received.get(UrlConfig.messageSearchPath).get("token"));
        assertEquals(0, page[0]);
        List<AlarmItem> alarms = (List<AlarmItem>) page[1];
        assertEquals("a2", alarms.get(0).id);
        assertEquals("a3", alarms.get(1).id);
        assertEquals("a1", alarms.get(2).id);
        assertEquals(300000L, alarms.get(0).create_time);
        // 25 in all, one page of 20 asked for: 5 left
        assertEquals(5, page[2]);
    }
}
