package account;

import static account.LoginManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.database.DatabaseHelper;

import cloudstub.CloudServer;

import com.cydedex.data.device.DeviceItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Home's device list and the add flow's bind call, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        String user = cloud.registerAccount("ann@example.com", "secret");
        LoginManagerTest.signIn("ann@example.com", "secret");
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), user);
        cloud.addHardware(new JSONObject().put("device_id", "cam1").put("dev_type", 0).put("dev_name", "IPC"));
        cloud.addHardware(new JSONObject().put("device_id", "cam2").put("dev_type", 0).put("dev_name", "IPC"));
        cloud.addHardware(new JSONObject().put("device_id", "cam3").put("dev_type", 0).put("dev_name", "IPC"));
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    @Test
    public void deviceListIsParsedCachedAndSaved() throws Exception {
        cloud.bindDevice("ann@example.com", "cam1", "Porch");

        refresh();
        assertEquals("Porch", DeviceManager.getInstance().getDevice("cam1").device_name);
        // cam3 is known hardware but bound to nobody: not listed
        assertNull(DeviceManager.getInstance().getDevice("cam3"));
        List rows = DeviceManager.getInstance().getDao().queryItems();
        assertEquals(1, rows.size());
        assertEquals("cam1", ((DeviceItem) rows.get(0)).physical_id);
    }

    @Test
    public void addedDeviceIsBoundOnceAndListed() throws Exception {
        assertEquals(0, add("[{\"physical_id\":\"cam2\",\"device_name\":\"Hall\",\"time_zone\":\"UTC\"}]"));
        // an id the cloud has never seen is refused as a whole
        assertEquals(100100161, add("[{\"physical_id\":\"nope\",\"device_name\":\"X\"}]"));

        refresh();
        assertEquals("Hall", DeviceManager.getInstance().getDevice("cam2").device_name);
        assertEquals("UTC", DeviceManager.getInstance().getDevice("cam2").time_zone);
        assertNull(DeviceManager.getInstance().getDevice("nope"));
    }

    @Test
    public void deletedDeviceIsNoLongerReturned() throws Exception {
        cloud.bindDevice("ann@example.com", "cam1", "Porch");
        refresh();
        assertEquals("Porch", DeviceManager.getInstance().getDevice("cam1").device_name);

        final int[] code = {Integer.MIN_VALUE};
        DeviceManager.getInstance().deleteDevice("cam1", returnCode -> code[0] = returnCode);
        await(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(0, code[0]);
        assertNull(DeviceManager.getInstance().getDevice("cam1"));
    }

    private int add(String list) throws Exception {
        final int[] code = {Integer.MIN_VALUE};
        DeviceManager.getInstance().addDevicesBatch(true, list, (returnCode, records, json) -> code[0] = returnCode);
        await(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    private void refresh() throws Exception {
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
        await(() -> saved[0] != null);
        assertEquals(Boolean.TRUE, saved[0]);
    }
}
