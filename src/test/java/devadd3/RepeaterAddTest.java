package devadd3;

import static devadd.AddDeviceTestSupport.await;
import static devadd.AddDeviceTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import adddevice.AddIpcCountFragment;

import app.database.DatabaseHelper;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformLoginManager;
import com.cydedex.ui.devadd.AddDeviceActivity;

import devadd.AddDeviceBaseFragment.AddDeviceStatus;
import devadd.AddDeviceFragment;
import devadd.AddDeviceTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The menu's "add to my repeater" with two repeaters on the account: the one picked opens its
 * network for the cameras asked for, and the camera switched on near it becomes one more of its channels.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeaterAddTest {
    private CloudServer cloud;
    private JSONObject repeater;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "rep000000000001").put("dev_type", 30).put("channel_count", 0));
        cloud.addHardware(new JSONObject().put("device_id", "bea000000000001").put("dev_type", 15));
        // both on the new platform (capacity 5f), as the cloud reports such devices
        repeater = cloud.bindDevice("ann@example.com", "rep000000000001", "Garage").put("device_capacities", "5f");
        cloud.bindDevice("ann@example.com", "bea000000000001", "Beam").put("device_capacities", "5f");
        AddDeviceTestSupport.loadDevices();
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    @Test
    public void cameraJoinsThePickedRepeaterAsItsNewChannel() throws Exception {
        AddDeviceActivity activity = AddDeviceTestSupport.open(AddDeviceFragment.class, null);
        // the menu loads the account's repeaters first
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.item_automatic_new).performClick();
        await(() -> page(activity) instanceof RepeaterListFragment);

        ListView repeaters = activity.findViewById(R.id.lv_repeater_list);
        assertEquals(2, repeaters.getAdapter().getCount());
        int row = ((DeviceItem) repeaters.getAdapter().getItem(0)).type() == 30 ? 0 : 1;
        repeaters.performItemClick(null, row, row);
        await(() -> page(activity) instanceof DeviceCountFragment);
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> page(activity) instanceof WifiConnectFragment);
        await(() -> page(activity) instanceof RepeaterResultFragment);

        assertEquals(activity.getString(R.string.txt_tips_succeed_to_find, 1),
                ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString());
        assertEquals(AddDeviceTestSupport.CAMERA_ID,
                repeater.getJSONArray("passive_device").getJSONObject(0).getString("physical_id"));
    }

    @Test
    public void anNvrAnnouncingItselfForAddingIsOneOfTheCamerasTheBeamOpensFor() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "nvr000000000001").put("dev_type", 1));
        await(OldPlatformLoginManager::isTokenValid);
        AddDeviceActivity activity = AddDeviceTestSupport.open(AddDeviceFragment.class, null);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.item_automatic_new).performClick();
        await(() -> page(activity) instanceof RepeaterListFragment);
        ListView repeaters = activity.findViewById(R.id.lv_repeater_list);
        int row = ((DeviceItem) repeaters.getAdapter().getItem(0)).type() == 15 ? 0 : 1;
        repeaters.performItemClick(null, row, row);
        await(() -> page(activity) instanceof AddIpcCountFragment);
        activity.findViewById(R.id.iv_plus).performClick();
        activity.findViewById(R.id.iv_plus).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> page(activity) instanceof adddevice.WifiConnectFragment);
        AddDeviceStatus status = (AddDeviceStatus) page(activity).getArguments().getSerializable("status_info");
        assertEquals(3, status.totalDeviceCount);
        assertEquals(2, status.wirelessDeviceCount);
    }

    @Test
    public void repeaterTheCloudDoesNotKnowIsNotOpened() throws Exception {
        DeviceItem unknown = DeviceItem.createFromJson(new JSONObject(repeater.toString()).put("physical_id", "rep000000000009"));
        AddDeviceStatus status = new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_WIRELESS);
        status.repeaterList = new ArrayList<>(Collections.singletonList(unknown));
        AddDeviceActivity activity = AddDeviceTestSupport.open(DeviceCountFragment.class,
                new Intent().putExtra("status_info", status));
        activity.findViewById(R.id.btn_submit).performClick();

        await(() -> ShadowToast.showedToast(activity.getString(R.string.errcode_100100107)));
        assertTrue(page(activity) instanceof DeviceCountFragment);
    }
}
