package app.adddev;

import static devadd.AddDeviceTestSupport.await;
import static devadd.AddDeviceTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDeviceActivity;

import devadd.AddDeviceBaseFragment.AddDeviceStatus;
import devadd.AddDeviceFragment;
import devadd.AddDeviceTestSupport;
import devadd.NameDevicesFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Soft-AP (Zink) from the entry menu. The phone joins the camera's hotspot, hands it the home
 * Wi-Fi through the camera's web server (the stand-in softapstub.CameraHotspot: the "softap.host" setting),
 * and the camera, once on the cloud, is named and bound.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftApAddTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void cameraGivenTheHomeWifiThroughItsHotspotIsNamedAndBound() throws Exception {
        AddDeviceActivity activity = AddDeviceTestSupport.open(AddDeviceFragment.class, null);
        activity.findViewById(R.id.item_zink).performClick();
        await(() -> page(activity) instanceof AddDeviceCountFragment);
        activity.findViewById(R.id.btn_submit).performClick();
        // the phone is on its home Wi-Fi: first the camera's hotspot
        await(() -> page(activity) instanceof SoftApConnectFragment);

        // The page first asks the camera for its key, encrypted with the app's device key and IV; both are
        // placeholders in this source, so the key request fails and the page goes on with the plain requests.
        AddDeviceTestSupport.onWifi(RuntimeEnvironment.getApplication(), "ZMD_SAP");
        await(() -> page(activity) instanceof WifiInputAutoFragment);
        InputEditTextView ssid = activity.findViewById(R.id.edit_ssid);
        InputEditTextView password = activity.findViewById(R.id.edit_password);
        // no network chosen (the field holds its hint), then a password under 8 characters: nothing is sent
        activity.findViewById(R.id.btn_submit).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.txt_zink_wifi_input_ssid_isempty)));
        ssid.setText("Home");
        password.setText("short");
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(activity.getString(R.string.text_zink_wifi_input_tip3_pwd),
                ((TextView) activity.findViewById(R.id.tv_zink_wifi_input_tip3)).getText().toString());

        password.setText("pw123456");
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> AddDeviceTestSupport.hotspot.given().containsKey("Username"));
        Map<String, String> given = AddDeviceTestSupport.hotspot.given();
        assertEquals("Home", given.get("Username"));
        assertEquals("pw123456", given.get("Password"));
        assertEquals("1", given.get("Client_count"));
        assertTrue(given.get("Userid").startsWith("at"));

        // the camera leaves its hotspot for the home Wi-Fi and the cloud; so does the phone
        AddDeviceTestSupport.onWifi(RuntimeEnvironment.getApplication(), "Home");
        await(() -> page(activity) instanceof WifiConnectingFragment);
        await(() -> page(activity) instanceof NameDevicesFragment);
        AddDeviceTestSupport.typeName(activity.findViewById(R.id.lv_device_list), 0, "Yard");
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        List devices = (List) shadowOf(activity).getResultIntent().getSerializableExtra("devices");
        assertEquals(AddDeviceTestSupport.CAMERA_ID, ((DeviceItem) devices.get(0)).physical_id);
        assertEquals("Yard", ((DeviceItem) devices.get(0)).device_name);
    }

    @Test
    public void anNvrAnnouncingItselfForAddingIsOneOfTheDevicesCounted() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "nvr000000000001").put("dev_type", 1));
        await(com.cydedex.engine.oldplatform.OldPlatformLoginManager::isTokenValid); // the sign-in's old-platform half
        AddDeviceActivity activity = AddDeviceTestSupport.open(AddDeviceFragment.class, null);
        activity.findViewById(R.id.item_zink).performClick();
        await(() -> page(activity) instanceof AddDeviceCountFragment);
        activity.findViewById(R.id.iv_plus).performClick();
        activity.findViewById(R.id.iv_plus).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> page(activity) instanceof SoftApConnectFragment);
        AddDeviceStatus status = (AddDeviceStatus) page(activity).getArguments().getSerializable("status_info");
        assertEquals(3, status.totalDeviceCount);
        // the cameras to set up over Wi-Fi: the NVR already announcing itself is one of the three
        assertEquals(2, status.wirelessDeviceCount);
    }

    /** Android 10 and later: the phone is already on the Beam's hotspot when the button is tapped, and the page gets the adding token the Beam is to be given. */
    @Test
    public void phoneAlreadyOnTheBeamsHotspotGetsTheAddingToken() throws Exception {
        AddDeviceActivity activity = AddDeviceTestSupport.open(AddDeviceFragment.class, null);
        activity.findViewById(R.id.item_smart_home_beam).performClick();
        await(() -> page(activity) instanceof SoftApConnectFragment);
        AddDeviceStatus status = (AddDeviceStatus) page(activity).getArguments().getSerializable("status_info");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        AddDeviceTestSupport.onWifi(RuntimeEnvironment.getApplication(), "AP_ZMD");
        com.cydedex.Screens.click(activity, R.id.btn_submit);
        await(() -> status.adding_token.startsWith("at"));
    }
}
