package app.devadd;

import static devadd.AddDeviceTestSupport.await;
import static devadd.AddDeviceTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.devadd.AddDeviceActivity;

import devadd.AddDeviceFragment;
import devadd.AddDeviceTestSupport;
import devadd.NameDevicesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/**
 * Ezlink from the entry menu: the phone's Wi-Fi goes into a QR code that the camera reads, the
 * SDK's Ezlink listen reports the camera, which is then named and bound.
 */
@RunWith(RobolectricTestRunner.class)
public class EzlinkAddTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Opens Ezlink adding up to its Wi-Fi page. */
    private AddDeviceActivity wifiPage() throws Exception {
        AddDeviceActivity activity = AddDeviceTestSupport.open(AddDeviceFragment.class, null);
        activity.findViewById(R.id.item_ezlink).performClick();
        await(() -> page(activity) instanceof EzlinkPowerUpFragment);
        activity.findViewById(R.id.tv_next).performClick();
        // the brand's QR code carries the account, so the number of cameras is asked first
        await(() -> page(activity) instanceof DeviceCountFragment);
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> page(activity) instanceof WifiConfigFragment);
        return activity;
    }

    @Test
    public void cameraThatReadTheQrCodeIsNamedAndBound() throws Exception {
        AddDeviceActivity activity = wifiPage();

        ((EditText) activity.findViewById(R.id.tv_wifi_password)).setText("pw123456");
        activity.findViewById(R.id.tv_next).performClick();
        await(() -> page(activity) instanceof EzlinkQrFragment);
        await(() -> ((ImageView) activity.findViewById(R.id.iv_qrcode)).getDrawable() != null);

        // the camera has read the QR code, joined that Wi-Fi and announces itself to the Ezlink listen
        activity.findViewById(R.id.tv_next).performClick();
        await(() -> page(activity) instanceof NameDevicesFragment);

        AddDeviceTestSupport.typeName(activity.findViewById(R.id.lv_device_list), 0, "Garden");
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        List devices = (List) shadowOf(activity).getResultIntent().getSerializableExtra("devices");
        assertNotNull(devices);
        assertEquals(AddDeviceTestSupport.CAMERA_ID, ((DeviceItem) devices.get(0)).physical_id);
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("add_dev_type", -1));
    }

    /** A phone on Wi-Fi whose network name the system withholds (no location permission): no name is shown, and no QR code is made. */
    @Test
    public void unreadableNetworkNameIsNeitherShownNorPutInTheQrCode() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo unnamed = ShadowWifiInfo.newInstance();
        shadowOf(unnamed).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(unnamed);
        AddDeviceActivity activity = wifiPage();

        assertEquals("", ((TextView) activity.findViewById(R.id.tv_wifi_name)).getText().toString());
        ((EditText) activity.findViewById(R.id.tv_wifi_password)).setText("pw123456");
        activity.findViewById(R.id.tv_next).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(WifiConfigFragment.class, page(activity).getClass());
    }
}
