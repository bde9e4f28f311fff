package com.cydedex.ui.devset;

import static devadd.AddDeviceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import account.DeviceManager;
import account.LoginManager;
import app.schedule.ScheduleSetFragment;
import app.ui.settings.MotionDetectionSettingsFragment;
import app.database.DatabaseHelper;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.devset.schedule.ScheduleEditActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Device settings on the cloud and device stand-ins. Job 32: a device row opens the settings hub
 * (DeviceSettingFragment in StandardActivity2, as the home list does); the hub shows the device and its
 * setting rows, a row opens its screen through DeviceActionDispatcher, and general settings rename it.
 * Jobs 39 and 41: sharing by e-mail, the repeater's reboot.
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

    /** Job 33: the motion sensitivity chosen in detection settings is kept in the device's cloud row. */
    @Test
    public void motionSensitivityReachesTheCloud() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 13, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof MotionDetectionSettingsFragment);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        // the three sensitivity buttons report the tapped position
        ((MotionDetectionSettingsFragment) page(activity)).onClick(2);

        await(() -> row.optInt("motion_sensitivity") == 2);
    }

    /** Job 34: the night vision mode chosen in its settings page is written to the device. */
    @Test
    public void nightVisionModeIsWrittenToTheDevice() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 15, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof NightVisionFragment);
        // the page reads the device first
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.tv_night_vision_on).performClick();

        await(() -> row.optInt("nightvision") == 2);
    }

    /** Job 37: the hub's schedule row shows the week and its add button opens the editor for the device. */
    @Test
    public void scheduleShowsTheWeekAndAddOpensTheEditor() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 10, DeviceManager.getInstance().getDevice("cam1"));
        Intent start = shadowOf(activity).getNextStartedActivity();
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, start).setup().get();
        await(() -> schedule.findViewById(R.id.schedule_container) != null);

        ViewGroup week = schedule.findViewById(R.id.schedule_container);
        assertEquals(7, week.getChildCount());
        assertEquals(schedule.getString(ScheduleSetFragment.weekNameIds[0]),
                ((TextView) week.getChildAt(0).findViewById(R.id.tv_day)).getText().toString());
        schedule.findViewById(R.id.btn_add_schedule).performClick();
        Intent edit = shadowOf(schedule).getNextStartedActivity();
        assertEquals(ScheduleEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("cam1", edit.getStringExtra("extra_device_id"));
        assertEquals(8, edit.getIntExtra("schedule_type", -1));
    }

    /** Job 39: from the device's sharing management a camera is shared by e-mail with another account. */
    @Test
    public void cameraIsSharedByEmailFromSharingManagement() throws Exception {
        cloud.registerAccount("bob@example.com", "secret");
        // the hub's sharing row starts this (first test)
        Intent manage = new Intent(RuntimeEnvironment.getApplication(), ShareMgrActivity.class).putExtra("extra_device_id", "cam1");
        ShareMgrActivity sharing = Robolectric.buildActivity(ShareMgrActivity.class, manage).setup().get();
        await(() -> sharing.findViewById(R.id.item_conatiner) != null);
        GridView cells = sharing.findViewById(R.id.item_conatiner);
        assertEquals(1, cells.getAdapter().getCount());
        // the only cell is the one that adds a share
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);

        Intent share = shadowOf(sharing).getNextStartedActivity();
        ShareDeviceActivity picker = Robolectric.buildActivity(ShareDeviceActivity.class, share).setup().get();
        await(() -> picker.findViewById(R.id.lv_friends) != null);
        ListView choices = picker.findViewById(R.id.lv_friends);
        choices.getAdapter().getView(0, null, choices).findViewById(R.id.ll_email).performClick();
        await(() -> picker.findViewById(R.id.tv_share_to) != null);
        ((EditText) picker.findViewById(R.id.tv_share_to)).setText("bob@example.com");
        picker.findViewById(R.id.btn_submit).findViewById(R.id.loading_btn_txt).performClick();

        // the cloud keeps the share to bob for the camera, with the permissions chosen
        final List[] shares = {null};
        await(() -> {
            DeviceManager.getInstance().loadSharingInfo("cam1", (code, list) -> shares[0] = list);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            return shares[0] != null && shares[0].size() == 1;
        });
        assertEquals("bob@example.com", ((SharingInfo) shares[0].get(0)).to_email);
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
