package com.cydedex.ui.devset;

import static devadd.AddDeviceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import account.DeviceManager;
import account.LoginManager;
import app.database.DatabaseHelper;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.shared.ShareMgrActivity;

import devadd.AddDeviceTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Job 32: a device row opens the settings hub (DeviceSettingFragment in StandardActivity2, as the home
 * list does); the hub shows the device and its setting rows, and a row opens its screen through
 * DeviceActionDispatcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class DeviceSettingFragmentTest {
    private CloudServer cloud;
    private JSONObject row;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "cam1").put("dev_type", 0).put("dev_name", "IPC"));
        row = cloud.bindDevice("ann@example.com", "cam1", "Porch");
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
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private StandardActivity2 openHub(String physicalId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity2.class);
        intent.putExtra("extra_fragment", DeviceSettingFragment.class);
        intent.putExtra("extra_physical_id", physicalId);
        StandardActivity2 activity = Robolectric.buildActivity(StandardActivity2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static BaseFragment page(StandardActivity2 activity) {
        return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @Test
    public void hubShowsTheDeviceAndItsSharingRowOpensSharingManagement() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        GridView items = activity.findViewById(R.id.items_conatiner);
        await(() -> items.getAdapter() != null);

        assertEquals("Porch", ((TextView) activity.findViewById(R.id.tv_device_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_device_id)).getText().toString().contains("cam1"));
        DeviceItem device = DeviceManager.getInstance().getDevice("cam1");
        assertEquals(device.getCapacitySettingCount(), items.getAdapter().getCount());

        // an owned camera's first row is sharing management (capacity bit 0)
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareMgrActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("cam1", started.getStringExtra("extra_device_id"));
    }

    @Test
    public void renameFromGeneralSettingsReachesTheCloudAndTheDeviceList() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        page(activity).onOptionsItemSelected(new RoboMenuItem(5));
        await(() -> page(activity) instanceof GeneralSettingFragment);
        activity.findViewById(R.id.item_device_name).performClick();
        await(() -> page(activity) instanceof ModifyDeviceFragment);

        ((InputEditTextView) activity.findViewById(R.id.edit_new_name)).getEditText().setText("Garden");
        // the save button's tap lands on its text
        activity.findViewById(R.id.btn_sumbit).findViewById(R.id.loading_btn_txt).performClick();

        await(() -> "Garden".equals(row.optString("device_name")));
        await(() -> "Garden".equals(DeviceManager.getInstance().getDevice("cam1").device_name));
    }

    /** Job 41: the repeater's reboot goes to the device over the server connection the app keeps. */
    @Test
    public void repeaterRebootReachesTheDeviceAndIsConfirmed() throws Exception {
        ServerEngine.initialize(LoginManager.getLoginInfo());
        await(ServerEngine.getInstance()::isConnected);
        StandardActivity2 activity = openHub("cam1");

        DeviceActionDispatcher.dispatchAction(page(activity), activity, 8, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof RepeaterSettingFragment);
        activity.findViewById(R.id.btn_reboot_repeater).performClick();

        await(() -> activity.getString(R.string.tip_operation_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void hubOfAnUnknownDeviceCloses() throws Exception {
        StandardActivity2 activity = openHub("nope");
        await(activity::isFinishing);
    }

    @Test
    public void volumeOfAnOfflineCameraOnlyTellsItIsOffline() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        BaseFragment hub = page(activity);
        DeviceItem offline = new DeviceItem("cam9", 0);
        offline.device_online = 0;
        int pages = activity.getSupportFragmentManager().getFragments().size();

        DeviceActionDispatcher.dispatchAction(hub, activity, 23, offline);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(pages, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(activity.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
    }
}
