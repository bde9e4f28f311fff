package devadd;

import static devadd.AddDeviceTestSupport.await;
import static devadd.AddDeviceTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 20: the entry menu's wireless camera, found by the LAN search, named and bound. */
@RunWith(RobolectricTestRunner.class)
public class LanSearchAddTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "cam100000000001").put("dev_type", 0).put("dev_name", "IPC"));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void cameraFoundOnLanIsNamedAndBound() throws Exception {
        AddDeviceActivity activity = AddDeviceTestSupport.open(AddDeviceFragment.class, null);
        activity.findViewById(R.id.item_smart_link_wireless_device).performClick();
        await(() -> page(activity) instanceof SelectIpcFragment);

        ListView found = activity.findViewById(R.id.lv_device_list);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        await(() -> page(activity) instanceof NameDevicesFragment);

        ListView names = activity.findViewById(R.id.lv_device_list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) names.getChildAt(0).findViewById(R.id.edit_name)).setText("Porch");
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        Intent result = shadowOf(activity).getResultIntent();
        List devices = (List) result.getSerializableExtra("devices");
        assertEquals("cam100000000001", ((DeviceItem) devices.get(0)).physical_id);
        assertEquals("Porch", ((DeviceItem) devices.get(0)).device_name);
    }
}
