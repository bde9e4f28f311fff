package devadd;

import static devadd.AddDeviceTestSupport.await;
import static devadd.AddDeviceTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.database.DatabaseHelper;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The entry menu's wireless camera, found by the LAN search, named and bound. */
@RunWith(RobolectricTestRunner.class)
public class LanSearchAddTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
    }

    @After
    public void tearDown() {
        // the next test starts on a new database, as a new account's first run does
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    @Test
    public void cameraFoundOnLanIsNamedAndBound() throws Exception {
        // Home's add button opens the add-device host on its menu
        Screens.main().findViewById(R.id.mIv_add).performClick();
        AddDeviceActivity activity = Screens.open(AddDeviceActivity.class);
        assertTrue(page(activity) instanceof AddDeviceFragment);
        // the menu's own title row is its only bar
        assertEquals(0, Screens.bars(activity).size());
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.tv_title)).isShown());
        assertEquals("Add Device", ((android.widget.TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        activity.findViewById(R.id.item_smart_link_wireless_device).performClick();
        await(() -> page(activity) instanceof SelectIpcFragment);
        // the flow's pages draw the host's bar again, with their titles and a back arrow that asks before leaving
        Screens.bar(activity, "<-", activity.getString(R.string.title_adddev_add_wireless_lansearch));
        Toolbar bar = Screens.bar(activity);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dlg_adddev_quit_cfm_title),
                ((android.widget.TextView) quit.findViewById(R.id.alertTitle)).getText().toString());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ListView found = activity.findViewById(R.id.lv_device_list);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        await(() -> page(activity) instanceof NameDevicesFragment);
        Screens.bar(activity, "<-", activity.getString(R.string.title_adddev_add_wireless));

        // a camera without a name is not sent
        activity.findViewById(R.id.btn_submit).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.txt_adddev_device_name_empty)));
        assertEquals(0, shadowOf(activity).getResultCode());

        AddDeviceTestSupport.typeName(activity.findViewById(R.id.lv_device_list), 0, "Porch");
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        Intent result = shadowOf(activity).getResultIntent();
        List devices = (List) result.getSerializableExtra("devices");
        assertEquals(AddDeviceTestSupport.CAMERA_ID, ((DeviceItem) devices.get(0)).physical_id);
        assertEquals("Porch", ((DeviceItem) devices.get(0)).device_name);
    }

    @Test
    public void cameraAlreadyOnTheAccountIsNotOfferedAgain() throws Exception {
        cloud.bindDevice("ann@example.com", AddDeviceTestSupport.CAMERA_ID, "Porch");
        AddDeviceTestSupport.loadDevices();

        AddDeviceActivity activity = AddDeviceTestSupport.open(AddDeviceFragment.class, null);
        activity.findViewById(R.id.item_smart_link_wireless_device).performClick();
        // nothing new on the network: the power-up guide for a camera not yet switched on
        await(() -> page(activity) instanceof AddPowerUpFragment);
    }
}
