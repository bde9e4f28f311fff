package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.database.DatabaseHelper;
import app.http.LocalCloud;
import app.http.UrlConfig;

import com.cydedex.data.device.DeviceItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Home's device list: fetched from the cloud, parsed into DeviceItems, cached and saved. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), "u1");
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    @Test
    public void deviceListIsParsedCachedAndSaved() throws Exception {
        cloud.reply(UrlConfig.deviceListPath, "{\"result\":\"ok\",\"addition\":2,\"data\":["
                + "{\"physical_id\":\"cam1\",\"device_name\":\"Porch\",\"device_type\":0,\"is_owner\":1,\"create_time\":5},"
                + "{\"physical_id\":\"cam2\",\"device_name\":\"Shared\",\"device_type\":0,\"is_owner\":9}]}");
        final Object[] saved = {null};
        DeviceManager.getInstance().refreshDevices(new DeviceManager.PagedLoadCallback() {
            @Override
            public void onPage(int returnCode, boolean loadMore, List content) {
            }

            @Override
            public void onSaved(boolean success, List content) {
                saved[0] = success;
            }
        });
        LocalCloud.await(() -> saved[0] != null);

        assertEquals("tok-1", cloud.received.get(UrlConfig.deviceListPath).get("token"));
        assertEquals(Boolean.TRUE, saved[0]);
        DeviceItem cached = DeviceManager.getInstance().getDevice("cam1");
        assertEquals("Porch", cached.device_name);
        // is_owner 9 is not a device of this account: neither cached nor saved
        assertEquals(null, DeviceManager.getInstance().getDevice("cam2"));
        List rows = DeviceManager.getInstance().getDao().queryItems();
        assertEquals(1, rows.size());
        DeviceItem row = (DeviceItem) rows.get(0);
        assertEquals("cam1", row.physical_id);
        assertEquals("Porch", row.device_name);
        assertTrue(row.create_time == 5);
    }
}
