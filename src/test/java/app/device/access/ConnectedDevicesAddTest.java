package app.device.access;

import static devadd.AddDeviceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import account.DeviceManager;
import adddevice2.AddDeviceResultFragment;
import app.database.DatabaseHelper;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceActionDispatcher;
import com.cydedex.ui.devset.DeviceSettingFragment;

import devadd.AddDeviceTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The repeater's path (adddevice2): its connected-devices page opens it for one more camera. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedDevicesAddTest {
    private static final String REPEATER = "rep000000000001";
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", REPEATER).put("dev_type", 30).put("channel_count", 0));
        // a repeater without cameras yet: the cloud lists its passive devices as an empty array
        cloud.bindDevice("ann@example.com", REPEATER, "Garage").put("device_capacities", "5f")
                .put("passive_device", new JSONArray());
        AddDeviceTestSupport.loadDevices();
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    /** The device's settings, with the row of the given action chosen (DeviceActionDispatcher). */
    private static StandardActivity2 settingsRow(String physicalId, int action) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StandardActivity2.class)
                .putExtra("extra_fragment", DeviceSettingFragment.class).putExtra("extra_physical_id", physicalId);
        StandardActivity2 settings = Robolectric.buildActivity(StandardActivity2.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceActionDispatcher.dispatchAction(
                (BaseFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_content),
                settings, action, DeviceManager.getInstance().getDevice(physicalId));
        return settings;
    }

    /** A repeater whose cloud row has no passive_device list at all. */
    @Test
    public void repeaterWithNoPassiveDeviceListListsItsNewCamera() throws Exception {
        String bare = "rep000000000002";
        cloud.addHardware(new JSONObject().put("device_id", bare).put("dev_type", 30).put("channel_count", 0));
        cloud.bindDevice("ann@example.com", bare, "Shed").put("device_capacities", "5f");
        AddDeviceTestSupport.loadDevices();
        StandardActivity2 settings = settingsRow(bare, 31);
        StandardActivity2 connected = addThroughConnectedDevices(settings);
        await(() -> connected.findViewById(R.id.ll_have_dev).getVisibility() == View.VISIBLE);
        assertEquals(connected.getString(R.string.txt_count_connected_devices, 1),
                ((TextView) connected.findViewById(R.id.tv_count)).getText().toString());
    }

    @Test
    public void cameraConnectedToTheRepeaterIsListedOnItsConnectedDevicesPage() throws Exception {
        StandardActivity2 settings = settingsRow(REPEATER, 31);
        StandardActivity2 connected = addThroughConnectedDevices(settings);
        // the connected-devices page hears of the repeater's new channel
        await(() -> connected.findViewById(R.id.ll_have_dev).getVisibility() == View.VISIBLE);
        assertEquals(connected.getString(R.string.txt_count_connected_devices, 1),
                ((TextView) connected.findViewById(R.id.tv_count)).getText().toString());
    }

    /** Opens the connected-devices page that the settings row started, which lists none, and adds a camera from it. */
    private StandardActivity2 addThroughConnectedDevices(StandardActivity2 settings) throws Exception {
        StandardActivity2 connected = Robolectric.buildActivity(StandardActivity2.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, connected.findViewById(R.id.ll_no_dev).getVisibility());
        connected.findViewById(R.id.btn_add).performClick();
        StandardActivity adding = Robolectric.buildActivity(StandardActivity.class,
                shadowOf(connected).getNextStartedActivity()).setup().get();
        View next = adding.findViewById(R.id.tv_next);
        (next.findViewById(R.id.loading_btn_txt) != null ? next.findViewById(R.id.loading_btn_txt) : next).performClick();

        await(() -> adding.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AddDeviceResultFragment));
        return connected;
    }
}
