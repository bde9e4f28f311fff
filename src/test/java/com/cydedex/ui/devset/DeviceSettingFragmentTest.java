package com.cydedex.ui.devset;

import static devadd.AddDeviceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import app.api.DeviceApi;
import app.api.DeviceMediaApi;
import app.light.fragment.NightLightSettingsFragment;
import app.device.preset.PresetEditFragment;
import app.device.preset.PresetFragment;
import app.trigger.BuzzerSettingFragment;
import com.cydedex.cruise.CruiseAddActivity;
import app.lanravan.trigger.BuzzerTimeFragment;
import app.lanravan.trigger.LanraVanTabFragment;
import app.lanravan.trigger.TriggerDevicesFragment;
import android.widget.NumberPicker;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.cruise.OnvifActivity;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.media.doorbell.DoorbellVoiceMessageFragment;
import com.cydedex.ui.media.doorbell.VoiceMessageRecordFragment;
import org.json.JSONArray;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import account.DeviceManager;
import app.schedule.ScheduleSetFragment;
import app.ui.settings.MotionDetectionSettingsFragment;
import app.ui.settings.PowerManagementFragment;
import app.database.DatabaseHelper;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.PresetItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.data.device.DeviceItem;
import com.libcore.ClientCore;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.devset.schedule.ScheduleEditActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.shared.ShareMgrEditActivity;

import devadd.AddDeviceTestSupport;
import com.cydedex.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Device settings on the cloud and device stand-ins: a device row opens the settings hub
 * (DeviceSettingFragment in StandardActivity2, as the home list does); the hub shows the device and its
 * setting rows, a row opens its screen through DeviceActionDispatcher, and general settings rename it.
 * Sharing by e-mail, the repeater's reboot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class DeviceSettingFragmentTest {
    private CloudServer cloud;
    private JSONObject row;
    private JSONObject hardware;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        hardware = new JSONObject().put("device_id", "cam1").put("dev_type", 0).put("dev_name", "IPC");
        cloud.addHardware(hardware);
        row = cloud.bindDevice("ann@example.com", "cam1", "Porch");
        AddDeviceTestSupport.loadDevices();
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

    private static BaseFragment page(androidx.fragment.app.FragmentActivity activity) {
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
        // the hub's bar carries no title (the device's name heads the page), never the app's name
        assertEquals("", Screens.title(Screens.bar(activity)));
        clickMenuItem(activity, 5);   // General settings
        await(() -> page(activity) instanceof GeneralSettingFragment);
        activity.findViewById(R.id.item_device_name).performClick();
        await(() -> page(activity) instanceof ModifyDeviceFragment);

        ((InputEditTextView) activity.findViewById(R.id.edit_new_name)).getEditText().setText("Garden");
        // the save button's tap lands on its text
        activity.findViewById(R.id.btn_sumbit).findViewById(R.id.loading_btn_txt).performClick();

        await(() -> "Garden".equals(row.optString("device_name")));
        await(() -> "Garden".equals(DeviceManager.getInstance().getDevice("cam1").device_name));
    }

    /** The motion sensitivity chosen in detection settings is kept in the device's cloud row. */
    @Test
    public void motionSensitivityReachesTheCloud() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 13, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof MotionDetectionSettingsFragment);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        tap(activity.findViewById(R.id.tbv_motion_detection_setting), 1f);   // the right button: high

        await(() -> row.optInt("motion_sensitivity") == 2);
    }

    /** Taps a row of choices (ThreeButtonsView) at a fraction of its width. */
    private static void tap(View choices, float at) {
        float x = choices.getWidth() * at;
        choices.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        choices.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** The alarm clip length chosen in low-power settings is kept in the device's cloud row. */
    @Test
    public void lowPowerClipLengthReachesTheCloud() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 34, DeviceManager.getInstance().getDevice("cam1"));
        LowPowerSettingActivity lowPower = Robolectric.buildActivity(LowPowerSettingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        tap(lowPower.findViewById(R.id.tbv_record_time), 0.5f);   // the middle one of 10, 20 and 30 s

        await(() -> row.optInt("alarm_duration") == 20);
        await(() -> lowPower.getString(R.string.txt_lowpower_tip_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The plan list of the camera's low-power settings, as opened from the hub. */
    private LowPowerPlanListActivity planList() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 35, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof LowPowerSettingFragment);
        activity.findViewById(R.id.mContentE).performClick();
        return Robolectric.buildActivity(LowPowerPlanListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Low-power plans added from the plan list of low-power settings are each kept by the cloud and listed. */
    @Test
    public void lowPowerPlansAddedFromThePlanListAreListed() throws Exception {
        LowPowerPlanListActivity plans = planList();
        await(() -> plans.findViewById(R.id.mContentA).getVisibility() == View.VISIBLE);   // none yet
        ListView list = plans.findViewById(R.id.mLv);
        for (int hour : new int[]{8, 20}) {
            com.cydedex.Screens.click(plans, R.id.mBtn);
            Intent add = shadowOf(plans).getNextStartedActivity();
            LowPowerPlanAddOrEditActivity editor = Robolectric.buildActivity(LowPowerPlanAddOrEditActivity.class, add).setup().get();
            TimePicker picker = editor.findViewById(R.id.time_picker);
            picker.setHour(hour + 2);
            picker.setHour(hour);
            editor.findViewById(R.id.item_end_time).performClick();
            picker.setHour(hour + 1);
            editor.findViewById(R.id.tv_date_mon).performClick();
            editor.findViewById(R.id.text_right).performClick();
            await(editor::isFinishing);
            shadowOf(plans).receiveResult(add, android.app.Activity.RESULT_OK, null);
            int count = hour == 8 ? 1 : 2;
            await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        }
        for (int i = 0; i < 2; i++) {   // the first plan stays beside the second
            String time = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.mTvTime)).getText().toString();
            assertTrue(time, time.matches(i == 0 ? "08:\\d\\dAM - 09:\\d\\dAM" : "08:\\d\\dPM - 09:\\d\\dPM"));
        }
        plans.findViewById(R.id.text_edit).performClick();   // edit mode's bar
        assertEquals("Cancel", ((TextView) plans.findViewById(R.id.text_left)).getText().toString());
        assertEquals("Done", ((TextView) plans.findViewById(R.id.text_right)).getText().toString());
    }

    /** Adds a Monday plan from 08:mm to 09:mm through the editor, then taps its row; returns mm. */
    private int savePlan(LowPowerPlanListActivity plans, ListView list) throws Exception {
        com.cydedex.Screens.click(plans, R.id.mBtn);
        Intent add = shadowOf(plans).getNextStartedActivity();
        LowPowerPlanAddOrEditActivity editor = Robolectric.buildActivity(LowPowerPlanAddOrEditActivity.class, add).setup().get();
        TimePicker picker = editor.findViewById(R.id.time_picker);
        int minute = (picker.getMinute() + 15) % 60;   // not the clock's minute, which the picker opens on
        picker.setHour(8);
        picker.setMinute(minute);
        editor.findViewById(R.id.item_end_time).performClick();
        picker.setHour(9);
        editor.findViewById(R.id.tv_date_mon).performClick();
        editor.findViewById(R.id.text_right).performClick();
        await(editor::isFinishing);
        shadowOf(plans).receiveResult(add, android.app.Activity.RESULT_OK, null);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return minute;
    }

    /** A saved plan reopens in the editor with its own start time and keeps it when saved again. */
    @Test
    public void lowPowerPlanReopensWithItsOwnStartTime() throws Exception {
        LowPowerPlanListActivity plans = planList();
        ListView list = plans.findViewById(R.id.mLv);
        int minute = savePlan(plans, list);
        Intent edit = shadowOf(plans).getNextStartedActivity();
        LowPowerPlanAddOrEditActivity reopened = Robolectric.buildActivity(LowPowerPlanAddOrEditActivity.class, edit).setup().get();
        assertEquals(minute, ((TimePicker) reopened.findViewById(R.id.time_picker)).getMinute());
        reopened.findViewById(R.id.text_right).performClick();
        await(reopened::isFinishing);
        shadowOf(plans).receiveResult(edit, android.app.Activity.RESULT_OK, null);
        String time = String.format("08:%02dAM - 09:%02dAM", minute, minute);
        await(() -> time.equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mTvTime)).getText().toString()));
    }

    /** On a reopened plan, moving only the minute of the end, then of the start, keeps both hours. */
    @Test
    public void lowPowerPlanKeepsItsHoursWhenOnlyTheMinutesAreMoved() throws Exception {
        LowPowerPlanListActivity plans = planList();
        ListView list = plans.findViewById(R.id.mLv);
        int minute = savePlan(plans, list);
        Intent edit = shadowOf(plans).getNextStartedActivity();
        LowPowerPlanAddOrEditActivity reopened = Robolectric.buildActivity(LowPowerPlanAddOrEditActivity.class, edit).setup().get();
        TimePicker reopenedPicker = reopened.findViewById(R.id.time_picker);
        reopened.findViewById(R.id.item_end_time).performClick();
        int endMinute = (minute + 1) % 60;
        reopenedPicker.setMinute(endMinute);
        reopened.findViewById(R.id.item_start_time).performClick();
        int startMinute = (minute + 2) % 60;
        reopenedPicker.setMinute(startMinute);
        reopened.findViewById(R.id.text_right).performClick();
        await(reopened::isFinishing);
        shadowOf(plans).receiveResult(edit, android.app.Activity.RESULT_OK, null);
        String time = String.format("08:%02dAM - 09:%02dAM", startMinute, endMinute);
        await(() -> time.equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mTvTime)).getText().toString()));
    }

    /** Power management sets the power mode of a battery camera behind a repeater on the cloud. */
    @Test
    public void powerModeOfACameraBehindARepeaterReachesTheCloud() throws Exception {
        JSONObject camera = new JSONObject().put("physical_id", "snap1").put("device_type", 31)
                .put("power_mode", 1).put("alarm_duration", 10);
        StandardActivity2 activity = openPowerManagement(camera);

        activity.findViewById(R.id.rlt_prioritize).performClick();

        await(() -> camera.optInt("power_mode") == 3 && camera.optInt("alarm_duration") == 30);
    }

    /** After a save that did not reach the cloud, tapping the same power mode again saves it. */
    @Test
    public void powerModeIsSavedWhenTappedAgainAfterAFailedSave() throws Exception {
        JSONObject camera = new JSONObject().put("physical_id", "snap1").put("device_type", 31)
                .put("power_mode", 1).put("alarm_duration", 10);
        StandardActivity2 activity = openPowerManagement(camera);

        JSONObject offline = cloud.hostsTable().put("mng_address", new JSONArray().put("http://127.0.0.1:1"));
        app.http.UrlConfig.loadHosts(offline);
        activity.findViewById(R.id.rlt_prioritize).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        cloud.pointUrlConfig();
        activity.findViewById(R.id.rlt_prioritize).performClick();

        await(() -> camera.optInt("power_mode") == 3 && camera.optInt("alarm_duration") == 30);
    }

    /** Shows the power management page of the battery camera behind repeater rep1, with the camera's cloud row. */
    private StandardActivity2 openPowerManagement(JSONObject camera) throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "rep1").put("dev_type", 30).put("dev_name", "Repeater"));
        cloud.bindDevice("ann@example.com", "rep1", "Repeater").put("passive_device", new JSONArray().put(camera));
        AddDeviceTestSupport.loadDevices();
        StandardActivity2 activity = openHub("rep1");
        DeviceItem snap = DeviceItem.newInstance("snap1", 31);
        snap.hub_id = "rep1";
        snap.hub_type = 30;
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 32, snap);
        await(() -> page(activity) instanceof PowerManagementFragment);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** The ONVIF switch turns ONVIF on in the device's cloud row. */
    @Test
    public void onvifSwitchReachesTheCloud() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 38, DeviceManager.getInstance().getDevice("cam1"));
        OnvifActivity onvif = Robolectric.buildActivity(OnvifActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((LoadingSwitch) onvif.findViewById(R.id.mSwitch)).toggle();

        await(() -> row.optInt("onvif_switch") == 1);
    }

    /** General settings see the firmware the cloud offers, and the upgrade page installs it. */
    @Test
    public void firmwareOfferedByTheCloudIsInstalled() throws Exception {
        // a camera of the current platform (capability 5f) for which the cloud has firmware 2.0
        row.put("device_capacities", "5f");
        hardware.put("latest_version", "2.0");
        AddDeviceTestSupport.loadDevices();
        StandardActivity2 activity = openHub("cam1");
        // the hub's bar carries no title (the device's name heads the page), never the app's name
        assertEquals("", Screens.title(Screens.bar(activity)));
        clickMenuItem(activity, 5);   // General settings
        await(() -> page(activity) instanceof GeneralSettingFragment);
        TextTextItemView version = activity.findViewById(R.id.item_device_version);
        await(() -> activity.getString(R.string.txt_home_device_set_new_update_available)
                .equals(version.getValueView().getText().toString()));
        version.performClick();
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateDeviceActivity.class.getName(), start.getComponent().getClassName());
        UpdateDeviceActivity upgrade = Robolectric.buildActivity(UpdateDeviceActivity.class, start).setup().get();
        View submit = upgrade.findViewById(R.id.btn_update_submit);
        await(() -> submit.getVisibility() == View.VISIBLE && submit.isEnabled());

        submit.findViewById(R.id.loading_btn_txt).performClick();

        await(() -> "2.0".equals(row.optString("device_version")));
        TextView result = upgrade.findViewById(R.id.tv_update_result);
        await(() -> upgrade.getString(R.string.txt_updated_succ).equals(result.getText().toString()));
    }

    /** The upgrade page's progress ring, given no title by the layout, draws. */
    @Test
    public void upgradePageDrawsItsProgressRing() throws Exception {
        UpdateDeviceActivity upgrade = Robolectric.buildActivity(UpdateDeviceActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                UpdateDeviceActivity.class).putExtra("device_item", DeviceManager.getInstance().getDevice("cam1"))).setup().get();

        upgrade.findViewById(R.id.pb_updating).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    /** The upgrade page opened with only a device id (as the access list opens it) starts while that device still loads. */
    @Test
    public void upgradePageOpenedByIdStartsWhileItsDeviceLoads() throws Exception {
        UpdateDeviceActivity upgrade = Robolectric.buildActivity(UpdateDeviceActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                UpdateDeviceActivity.class).putExtra("extra_device_id", "cam9")).setup().get();

        await(upgrade::isFinishing);   // no such device: the page closes
    }

    /** A camera with no newer firmware: its version row only says the firmware is the latest. */
    @Test
    public void versionRowOfAnUpToDateCameraOpensNoUpgrade() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        // the hub's bar carries no title (the device's name heads the page), never the app's name
        assertEquals("", Screens.title(Screens.bar(activity)));
        clickMenuItem(activity, 5);   // General settings
        await(() -> page(activity) instanceof GeneralSettingFragment);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.item_device_version).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.tips_latest_firmware), ShadowToast.getTextOfLatestToast());
    }

    /** A setting the cloud refuses (a device it does not know) is undone: the ONVIF switch goes back off. */
    @Test
    public void onvifSwitchRefusedByTheCloudGoesBackOff() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 38, new DeviceItem("cam9", 0));
        OnvifActivity onvif = Robolectric.buildActivity(OnvifActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoadingSwitch onvifSwitch = onvif.findViewById(R.id.mSwitch);

        onvifSwitch.toggle();

        await(() -> onvif.getString(R.string.tip_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, onvifSwitch.getSwitchState());
        assertEquals(View.GONE, onvif.findViewById(R.id.mContainer).getVisibility());
    }

    /** Sharing management lists who has the camera; switching a share off ends it on the cloud. */
    @Test
    public void sharingManagementListsTheShareAndSwitchesItOff() throws Exception {
        cloud.registerAccount("bob@example.com", "secret");
        final Integer[] added = {null};
        DeviceApi.shareDevices(new JSONArray().put(new JSONObject().put("physical_id", "cam1")
                .put("share_to", "bob@example.com").put("type", 0)).toString(), code -> added[0] = code);
        await(() -> added[0] != null);
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 0, DeviceManager.getInstance().getDevice("cam1"));
        ShareMgrActivity sharing = Robolectric.buildActivity(ShareMgrActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        await(() -> sharing.findViewById(R.id.item_conatiner) != null);
        GridView cells = sharing.findViewById(R.id.item_conatiner);
        // bob's cell, then the one that adds a share
        await(() -> cells.getAdapter().getCount() == 2);
        View bob = cells.getAdapter().getView(0, null, cells);
        assertEquals("bob@example.com", ((TextView) bob.findViewById(R.id.tv_user_name)).getText().toString());

        ((LoadingSwitch) bob.findViewById(R.id.item_switch)).toggle();

        await(() -> {
            List shares = sharesOf("cam1");
            return shares != null && ((SharingInfo) shares.get(0)).share_on == 0;
        });
    }

    /** Sharing management's Edit page removes one share with its visible Save. */
    @Test
    public void shareRemovedOnTheEditPageIsDeletedOnTheCloud() throws Exception {
        cloud.registerAccount("bob@example.com", "secret");
        cloud.registerAccount("cy@example.com", "secret");
        final Integer[] added = {null};
        DeviceApi.shareDevices(new JSONArray().put(new JSONObject().put("physical_id", "cam1").put("share_to", "bob@example.com").put("type", 0))
                .put(new JSONObject().put("physical_id", "cam1").put("share_to", "cy@example.com").put("type", 0)).toString(), code -> added[0] = code);
        await(() -> added[0] != null);
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 0, DeviceManager.getInstance().getDevice("cam1"));
        ShareMgrActivity sharing = Robolectric.buildActivity(ShareMgrActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        await(() -> sharing.findViewById(R.id.item_conatiner) != null && ((GridView) sharing.findViewById(R.id.item_conatiner)).getCount() == 3);
        clickMenuItem(sharing, 2); // Edit

        ShareMgrEditActivity edit = Robolectric.buildActivity(ShareMgrEditActivity.class, shadowOf(sharing).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView cells = edit.findViewById(R.id.item_conatiner);
        View first = cells.getAdapter().getView(0, null, cells);
        String removed = ((TextView) first.findViewById(R.id.tv_user_name)).getText().toString();
        first.findViewById(R.id.iv_delete).performClick();
        visibleSave(edit).performClick();

        await(edit::isFinishing);
        List shares = sharesOf("cam1");
        assertEquals(1, shares.size());
        assertNotEquals(removed, ((SharingInfo) shares.get(0)).to_email);
    }

    /** The cloud's shares of a device, as the program loads them (null until they arrive). */
    private static List sharesOf(String physicalId) throws InterruptedException {
        final List[] shares = {null};
        DeviceManager.getInstance().loadSharingInfo(physicalId, (code, list) -> shares[0] = list);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return shares[0];
    }

    /** The buzzer test sounds the device's buzzer, and the page then offers to stop it. */
    @Test
    public void buzzerTestReachesTheDevice() throws Exception {
        com.cydedex.Screens.main(); // the device SDK connected, as the main screen leaves it
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 6, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof BuzzerSettingFragment);

        activity.findViewById(R.id.ctv_test_buzzer).findViewById(R.id.loading_btn_txt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View tips = activity.findViewById(R.id.buzzer_activate_tips);
        await(() -> tips.getVisibility() == View.VISIBLE);
    }

    /** A trigger device that sets off the buzzer shows its away, home and sleep mode switches, which send a change. */
    @Test
    public void buzzerTriggerDeviceShowsItsModeSwitches() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "door1").put("dev_type", 9).put("hub_id", "cam1"));
        cloud.bindDevice("ann@example.com", "door1", "Door").put("hub_id", "cam1").put("buzzer_trigger", 1);
        com.cydedex.Screens.main(); // the device SDK connected, as the main screen leaves it
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 6, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof BuzzerSettingFragment);
        activity.findViewById(R.id.ittav_trigger_device).performClick();
        ListView list = Screens.await(() -> page(activity) instanceof app.trigger.TriggerDeviceFragment
                ? page(activity).getView().findViewById(R.id.lv_trigger_devices_list) : null);
        await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> page(activity) instanceof app.trigger.BuzzerDetailFragment);

        View detail = page(activity).getView();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.item_buzzing_away_mode).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.item_buzzing_home_mode).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.item_buzzing_sleep_mode).getVisibility());

        // turning the away mode on sends it to the cloud: the switch waits for the answer
        LoadingSwitch away = ((TextTextItemView) detail.findViewById(R.id.item_buzzing_away_mode)).getLoadingSwitchView();
        away.toggle();
        assertEquals(LoadingSwitch.STATE_LOADING, away.getState());
    }

    /** A hub with a siren (type 17) and a door sensor; returns the siren's cloud row. */
    private JSONObject sirenOnHub() throws Exception {
        for (String[] d : new String[][]{{"hub1", "3", ""}, {"siren1", "17", "hub1"}, {"door1", "9", "hub1"}}) {
            cloud.addHardware(new JSONObject().put("device_id", d[0]).put("dev_type", Integer.parseInt(d[1])).put("hub_id", d[2]));
        }
        JSONObject hub = cloud.bindDevice("ann@example.com", "hub1", "Hub");
        JSONObject siren = cloud.bindDevice("ann@example.com", "siren1", "Siren").put("hub_id", "hub1").put("buzzer_last", 30);
        cloud.bindDevice("ann@example.com", "door1", "Door").put("hub_id", "hub1");
        hub.put("passive_device", new JSONArray().put(new JSONObject(siren.toString())));
        AddDeviceTestSupport.loadDevices();
        return siren;
    }

    /** The hub's Accessories open the siren's tabs; Buzzer Duration keeps the value chosen. */
    @Test
    public void sirenBuzzerDurationChosenFromAccessoriesIsKept() throws Exception {
        JSONObject siren = sirenOnHub();
        StandardActivity2 activity = openHub("hub1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 1, DeviceManager.getInstance().getDevice("hub1"));
        GridView cells = Screens.await(() -> activity.findViewById(R.id.item_conatiner));
        await(() -> cells.getAdapter() != null && cells.getAdapter().getItem(0) != null);
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);
        await(() -> page(activity) instanceof LanraVanTabFragment);
        BaseFragment tabs = page(activity);
        tabs.getView().findViewById(R.id.ittv_buzzing_last_for).performClick();

        await(() -> page(activity) instanceof BuzzerTimeFragment);
        View time = page(activity).getView();
        ((NumberPicker) time.findViewById(R.id.number_picker)).setValue(5); // 60 s
        TextView save = time.findViewById(R.id.text_right);
        assertTrue(save.isShown());
        save.performClick();

        await(() -> page(activity) == tabs && tabs.isVisible());
        assertEquals(60, siren.optInt("buzzer_last"));
        TextTextItemView shown = tabs.getView().findViewById(R.id.ittv_buzzing_last_for);
        assertTrue(shown.getValueView().getText().toString().contains("60"));
    }

    /** The siren opened from device management: a trigger device switched on stays on. */
    @Test
    public void sirenTriggerDeviceFromDeviceManagementIsKept() throws Exception {
        sirenOnHub();
        com.cydedex.ui.MainActivity main = Screens.main();
        ListView home = main.findViewById(R.id.dev_list);
        await(() -> home.getAdapter() != null && ((android.widget.HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter().getCount() > 0);
        AddDeviceTestSupport.loadDevices(); // saved after Home's own save: device management reads the saved list
        main.findViewById(R.id.container_dev_mgr).performClick();
        StandardActivity host = Robolectric.buildActivity(StandardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView devices = Screens.await(() -> host.findViewById(R.id.lv_sort_device_list));
        int at = Screens.await(() -> {
            for (int i = 0; devices.getAdapter() != null && i < devices.getAdapter().getCount(); i++) {
                if ("siren1".equals(((DeviceItem) devices.getAdapter().getItem(i)).physical_id)) return i;
            }
            return null;
        });
        devices.performItemClick(devices.getAdapter().getView(at, null, devices), at, at);
        await(() -> page(host) instanceof LanraVanTabFragment);
        BaseFragment tabs = page(host);

        LoadingSwitch door = openTriggerDevices(host, tabs);
        door.toggle();
        await(() -> door.getState() != LoadingSwitch.STATE_LOADING);
        page(host).finishFragment(); // back to the tabs
        await(() -> page(host) == tabs);
        // opened again, the page shows the door sensor on, as the cloud keeps it
        await(() -> openTriggerDevices(host, tabs).getSwitchState() == 1);
    }

    /** The siren tab's Trigger Device page, opened: the switch of its one row (the door sensor). */
    private static LoadingSwitch openTriggerDevices(StandardActivity host, BaseFragment tabs) throws Exception {
        if (!(page(host) instanceof TriggerDevicesFragment)) {
            tabs.getView().findViewById(R.id.ittav_trigger_device).performClick();
        }
        ListView list = Screens.await(() -> page(host) instanceof TriggerDevicesFragment ? page(host).getView().findViewById(R.id.lv_trigger_devices_list) : null);
        await(() -> list.getAdapter().getCount() == 1);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.item_iv_switch);
    }

    /** The door chime lists the account's doorbells; switching one on makes it ring the chime. */
    @Test
    public void doorbellSwitchedOnRingsTheChime() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "bell1").put("dev_type", 3).put("dev_name", "Doorbell"));
        cloud.bindDevice("ann@example.com", "bell1", "Front bell");
        AddDeviceTestSupport.loadDevices();
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 7, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof DoorChimeFragment);
        ListView bells = activity.findViewById(R.id.lv_door_bell);
        await(() -> bells.getAdapter().getCount() == 1);

        ((LoadingSwitch) bells.getAdapter().getView(0, null, bells).findViewById(R.id.ls_switch)).toggle();

        await(() -> {
            final List[] chimes = {null};
            DeviceApi.getDoorChimeList("cam1", 0, (code, list) -> chimes[0] = list);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            return chimes[0] != null && ((DoorChimeInfo) chimes[0].get(0)).trigger_on == 1;
        });
    }

    /** The doorbell's voice messages come from the cloud; switching them off is kept in its row. */
    @Test
    public void voiceMessagesAreListedAndSwitchedOff() throws Exception {
        DeviceItem bell = DeviceManager.getInstance().getDevice("cam1");
        final Integer[] added = {null};
        DeviceMediaApi.uploadVoiceMessage(bell, "voice/hello", "Hello", (code, message) -> added[0] = code);
        await(() -> added[0] != null);
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 11, bell);
        await(() -> page(activity) instanceof DoorbellVoiceMessageFragment);
        ListView messages = activity.findViewById(R.id.record_list);
        await(() -> messages.getAdapter().getCount() == 1);

        ((TextTextItemView) activity.findViewById(R.id.item_set_message)).getLoadingSwitchView().toggle();

        // on until the device says otherwise: the switch turns them off
        await(() -> row.has("use_voice_message") && row.optInt("use_voice_message") == 0);
        await(() -> messages.getVisibility() == View.INVISIBLE);
    }

    /** A visitor message recorded on the doorbell's message page is uploaded, listed, fetched back and played. */
    @Test
    public void recordedVoiceMessageIsUploadedListedAndPlayed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {   // a microphone: 20 ms a frame
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                android.os.SystemClock.sleep(size / 16);
                java.util.Arrays.fill(audio, offset, offset + size, (byte) 40);
                return size;
            }
        });
        try {
            StandardActivity2 activity = openHub("cam1");
            DeviceActionDispatcher.dispatchAction(page(activity), activity, 11, DeviceManager.getInstance().getDevice("cam1"));
            await(() -> page(activity) instanceof DoorbellVoiceMessageFragment);
            activity.findViewById(R.id.btn_add_message).performClick();
            await(() -> page(activity) instanceof VoiceMessageRecordFragment);
            View record = activity.findViewById(R.id.btn_record);
            record.performClick();
            await(() -> record.isSelected() && record.isEnabled());   // recording, the timer ticking
            // and the microphone's frames reaching the file (the recorder runs on its own thread)
            File dir = new File(com.cydedex.ui.media.doorbell.DoorbellUtils.getVideoPath());
            await(() -> java.util.Arrays.stream(dir.listFiles()).anyMatch(f -> f.getName().startsWith("recording") && f.length() > 0));
            record.performClick();
            await(() -> activity.findViewById(R.id.btn_upload).isEnabled());
            ((EditText) activity.findViewById(R.id.edit_name)).setText("Hello");
            activity.findViewById(R.id.btn_upload).performClick();

            await(() -> page(activity) instanceof DoorbellVoiceMessageFragment);
            ListView messages = activity.findViewById(R.id.record_list);
            await(() -> messages.getAdapter().getCount() == 1);
            View row = messages.getAdapter().getView(0, null, messages);
            assertEquals("Hello", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
            // the message is fetched back from its url (shown with its play icon), then played
            await(() -> messages.getAdapter().getView(0, null, messages).findViewById(R.id.iv_icon).getVisibility() == View.VISIBLE);
            View icon = messages.getAdapter().getView(0, null, messages).findViewById(R.id.iv_icon);
            icon.performClick();
            await(() -> shadowOf(((android.widget.ImageView) messages.getAdapter().getView(0, null, messages)
                    .findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId() == R.drawable.voice_msg_stop);
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    /** The night vision mode chosen in its settings page is written to the device. */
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

    /** A camera with a card formats it from the storage page, which then says it succeeded; a format the device refuses says it failed. */
    @Test
    public void sdCardIsFormattedFromTheStoragePage() throws Exception {
        com.libcore.ClientCore.registerDevice(hardware.put("sd_card", 0).toString());
        row.put("device_capacities", "32");   // local storage (extend bit 17)
        AddDeviceTestSupport.loadDevices();
        com.cydedex.Screens.main(); // the device SDK connected, as the main screen leaves it
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 17, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof DeviceStorageFragment);
        // the page reads the card first
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.btn_format).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> activity.getString(R.string.tip_success).equals(ShadowToast.getTextOfLatestToast()));

        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(ClientCore.class, "devices")).remove("cam1");
        activity.findViewById(R.id.btn_format).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.tip_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An unmounted card that a format mounts shows its used and free space again. */
    @Test
    public void formattedUnmountedCardShowsItsSpace() throws Exception {
        ClientCore.registerDevice(hardware.put("sd_card", 2).toString());
        row.put("device_capacities", "32");
        AddDeviceTestSupport.loadDevices();
        com.cydedex.Screens.main();
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 17, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof DeviceStorageFragment);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.tips_status_sdcard_used).getVisibility());

        ClientCore.registerDevice(hardware.put("sd_card", 0).toString());   // the format mounts it
        activity.findViewById(R.id.btn_format).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.tip_success).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tips_status_sdcard_used).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tips_status_sdcard_available).getVisibility());
    }

    /** The hub's schedule row shows the week; a timer added in the editor is kept on the cloud. */
    @Test
    public void scheduleAddedInTheEditorIsKeptOnTheCloud() throws Exception {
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

        // a timer on Wednesdays, saved with the editor's visible Save, is kept on the cloud for the device
        ScheduleEditActivity editor = Robolectric.buildActivity(ScheduleEditActivity.class, edit).setup().get();
        await(() -> editor.findViewById(R.id.tv_date_wed) != null);
        editor.findViewById(R.id.tv_date_wed).performClick();
        visibleSave(editor).performClick();
        await(editor::isFinishing);
        final List[] kept = {null};
        DeviceApi.getScheduleList(DeviceManager.getInstance().getDevice("cam1"), null, 8, (code, timers, limits) -> kept[0] = timers);
        await(() -> kept[0] != null);
        assertEquals(1, kept[0].size());
        assertEquals(1 << ScheduleData.INDEX_WED, ((ScheduleData) kept[0].get(0)).day);
    }

    /** The camera timers' camera switch, turned off, turns the camera off on the cloud and stops loading. */
    @Test
    public void cameraTimersSwitchTurnsTheCameraOff() throws Exception {
        ScheduleSetFragment timers = openTimers(2);
        LoadingSwitch camera = ((TextTextItemView) timers.getView().findViewById(R.id.item_camera)).getLoadingSwitchView();
        assertEquals(LoadingSwitch.STATE_ON, camera.getState());

        camera.toggle();

        await(() -> row.optInt("device_on") == 0);
        await(() -> camera.getState() == LoadingSwitch.STATE_OFF);
    }

    /** The camera timers' schedule switch, turned on, turns the camera schedule on on the cloud. */
    @Test
    public void cameraTimersScheduleSwitchTurnsTheScheduleOn() throws Exception {
        ScheduleSetFragment timers = openTimers(2);
        LoadingSwitch onOff = ((TextTextItemView) timers.getView().findViewById(R.id.item_notification)).getLoadingSwitchView();
        assertEquals(LoadingSwitch.STATE_OFF, onOff.getState());

        onOff.toggle();

        await(() -> row.optInt("device_schedule") == 2);
    }

    /** The live video timers' switch, which writes no setting, goes back on instead of loading on. */
    @Test
    public void liveVideoTimersSwitchDoesNotSpin() throws Exception {
        ScheduleSetFragment timers = openTimers(4);
        LoadingSwitch onOff = ((TextTextItemView) timers.getView().findViewById(R.id.item_notification)).getLoadingSwitchView();

        onOff.toggle();

        assertEquals(LoadingSwitch.STATE_ON, onOff.getState());
    }

    /** Opens the timers page of the given schedule type for cam1. */
    private ScheduleSetFragment openTimers(int type) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)
                .putExtra("extra_device_id", "cam1").putExtra("schedule_type", type);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, open).setup().get();
        return Screens.await(() -> (ScheduleSetFragment) Screens.page(schedule));
    }

    /** A person's cell opens their page; a Wednesday timer set on their live video comes back as
     * theirs (not a limit) on reopening, and a Friday one is added beside it. */
    @Test
    public void timersSetOnAPersonsPageStayThatPersonsOwn() throws Exception {
        String bob = cloud.registerAccount("bob@example.com", "secret");
        final Integer[] added = {null};
        DeviceApi.shareDevices(new JSONArray().put(new JSONObject().put("physical_id", "cam1")
                .put("share_to", "bob@example.com").put("type", 0)).toString(), code -> added[0] = code);
        await(() -> added[0] != null);
        Intent manage = new Intent(RuntimeEnvironment.getApplication(), ShareMgrActivity.class).putExtra("extra_device_id", "cam1");
        ShareMgrActivity sharing = Robolectric.buildActivity(ShareMgrActivity.class, manage).setup().get();
        GridView cells = Screens.await(() -> sharing.findViewById(R.id.item_conatiner));
        await(() -> cells.getAdapter().getCount() == 2);
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);
        com.cydedex.ui.devset.shared.AuthorMgrActivity person = Robolectric.buildActivity(
                com.cydedex.ui.devset.shared.AuthorMgrActivity.class, shadowOf(sharing).getNextStartedActivity()).setup().get();
        assertEquals("bob@example.com", ((TextView) person.findViewById(R.id.tv_user_name)).getText().toString());

        ScheduleSetFragment timers = personsTimers(person);
        addTimer(timers, R.id.tv_date_wed);
        timers = personsTimers(person);
        ScheduleSetFragment reopened = timers;
        await(() -> reopened.getSlices(false) != null || reopened.getSlices(true) != null);
        assertNull(reopened.getSlices(true));
        addTimer(timers, R.id.tv_date_fri);
        final List[] kept = {null, null};
        DeviceApi.getScheduleList(DeviceManager.getInstance().getDevice("cam1"), bob, 4, (code, own, limits) -> {
            kept[0] = own;
            kept[1] = limits;
        });
        await(() -> kept[0] != null);
        assertNull(kept[1]);
        assertEquals(1 << ScheduleData.INDEX_WED | 1 << ScheduleData.INDEX_FRI,
                ((ScheduleData) kept[0].get(0)).day | ((ScheduleData) kept[0].get(1)).day);
    }

    /** The person page's live video cell: the timers page it opens. */
    private static ScheduleSetFragment personsTimers(android.app.Activity person) throws Exception {
        GridView items = person.findViewById(R.id.items_conatiner);
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        Intent open = shadowOf(person).getNextStartedActivity();
        assertEquals(4, open.getIntExtra("schedule_type", -1));
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, open).setup().get();
        return Screens.await(() -> (ScheduleSetFragment) Screens.page(schedule));
    }

    private static void addTimer(ScheduleSetFragment timers, int day) throws Exception {
        timers.getView().findViewById(R.id.btn_add_schedule).performClick();
        ScheduleEditActivity editor = Robolectric.buildActivity(ScheduleEditActivity.class,
                shadowOf(timers.getActivity()).getNextStartedActivity()).setup().get();
        await(() -> editor.findViewById(day) != null);
        editor.findViewById(day).performClick();
        visibleSave(editor).performClick();
        await(editor::isFinishing);
    }

    /** The Save of a Cancel/Save page (CustomToolbarActivity), as shown on the screen. */
    static View visibleSave(android.app.Activity page) {
        TextView save = page.findViewById(R.id.text_right);
        assertTrue(save.isShown());
        assertEquals(page.getString(R.string.save), save.getText().toString());
        return save;
    }

    /** Clicks a page's menu item as a user does: its button on the bar that shows. */
    public static void clickMenuItem(android.app.Activity screen, int id) throws Exception {
        com.cydedex.Screens.await(() -> menuButton(screen.getWindow().getDecorView(), id)).performClick();
    }

    private static View menuButton(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuButton(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** From the device's sharing management a camera is shared by e-mail with another account. */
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
        await(() -> (shares[0] = sharesOf("cam1")) != null && shares[0].size() == 1);
        assertEquals("bob@example.com", ((SharingInfo) shares[0].get(0)).to_email);
    }

    /** The repeater's reboot goes to the device over the server connection the app keeps. */
    @Test
    public void repeaterRebootReachesTheDeviceAndIsConfirmed() throws Exception {
        com.cydedex.Screens.main(); // the device SDK connected, as the main screen leaves it
        StandardActivity2 activity = openHub("cam1");

        DeviceActionDispatcher.dispatchAction(page(activity), activity, 8, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof RepeaterSettingFragment);
        activity.findViewById(R.id.btn_reboot_repeater).performClick();

        await(() -> activity.getString(R.string.tip_operation_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The night-light colour chosen in its settings page is kept in the device's cloud row; the page shows one bar
     * with its title, and Back closes it with its mode panel. */
    @Test
    public void nightLightColourReachesTheCloud() throws Exception {
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 5, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof NightLightSettingsFragment);

        activity.findViewById(R.id.ll_light_color_green).performClick();

        await(() -> row.optInt("light_color") == 1);
        await(() -> activity.findViewById(R.id.ll_light_color_green).isSelected());
        Screens.bar(activity, "<-", "Night Light Settings"); // the mode panel adds no bar of its own

        activity.onBackPressed(); // the page closes with its mode panel
        await(() -> page(activity) instanceof DeviceSettingFragment);
        Screens.idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f.getClass().getPackage().getName().equals("app.light.fragment")));
    }

    /** The presets the camera reports are listed; one switched off stays off when listed again. */
    @Test
    public void presetSwitchedOffIsListedAgainAsOff() throws Exception {
        hardware.put("presets", new JSONArray().put(new JSONObject().put("preset_name", "Gate").put("trigger_id", "acc1")));
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 2, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof PresetFragment);
        ListView presets = activity.findViewById(R.id.preset_list);
        await(() -> presets.getAdapter().getCount() == 1);
        View gate = presets.getAdapter().getView(0, null, presets);
        assertEquals("Gate", ((TextView) gate.findViewById(R.id.tv_item_title)).getText().toString());

        ((LoadingSwitch) gate.findViewById(R.id.ls_preset_switch)).toggle();

        await(() -> {
            final List[] listed = {null};
            DeviceApi.getPresetList(DeviceManager.getInstance().getDevice("cam1"), (code, list) -> listed[0] = list);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            return listed[0] != null && !((PresetItem) listed[0].get(0)).isPreseton();
        });
    }

    /** On a preset's edit page the up arrow tilts the camera up, its pan unchanged. */
    @Test
    public void presetEditUpArrowTiltsTheCamera() throws Exception {
        hardware.put("presets", new JSONArray().put(new JSONObject().put("preset_name", "Gate").put("trigger_id", "acc1")));
        row.put("device_capacities", "5f:2a"); // the new platform; extend bit 9: pan and tilt
        AddDeviceTestSupport.loadDevices();
        com.cydedex.Screens.main(); // the device SDK connected, as the main screen leaves it
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 2, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof PresetFragment);
        ListView presets = activity.findViewById(R.id.preset_list);
        await(() -> presets.getAdapter().getCount() == 1);
        presets.getAdapter().getView(0, null, presets).findViewById(R.id.item_container).performClick();
        await(() -> page(activity) instanceof PresetEditFragment && ((PresetEditFragment) page(activity)).isPlaying());
        // one bar: the page's own Cancel / Edit Preset / Save row, the host's bar hidden
        assertEquals(0, Screens.bars(activity).size());
        TextView title = page(activity).getView().findViewById(R.id.text_title);
        assertTrue(title.isShown() && title.getWidth() > 0 && title.getText().toString().equals(activity.getString(R.string.title_devset_pivot_preset_edit)));

        activity.findViewById(R.id.iv_direction_top).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        await(() -> ptzPosition("cam1").getInt("tilt") > 0);
        assertEquals(0, ptzPosition("cam1").getInt("pan"));
    }

    /** A preset named on the add page and bound to the camera's one free accessory is saved on the camera
     * and listed. */
    @Test
    public void presetSavedOnTheEditPageIsListed() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "door1").put("dev_type", 9).put("dev_name", "Door"));
        cloud.bindDevice("ann@example.com", "door1", "Back door").put("hub_id", "cam1");
        row.put("device_capacities", "5f:2a");
        AddDeviceTestSupport.loadDevices();
        com.cydedex.Screens.main();
        StandardActivity2 activity = openHub("cam1");
        DeviceActionDispatcher.dispatchAction(page(activity), activity, 2, DeviceManager.getInstance().getDevice("cam1"));
        await(() -> page(activity) instanceof PresetFragment);
        activity.findViewById(R.id.iv_footer_add).performClick();
        await(() -> page(activity) instanceof PresetEditFragment && ((PresetEditFragment) page(activity)).isPlaying());
        View edit = page(activity).getView();
        ((EditText) edit.findViewById(R.id.et_preset_name)).setText("Garden");
        await(() -> edit.findViewById(R.id.text_right).isEnabled());    // the one free accessory is chosen

        edit.findViewById(R.id.text_right).performClick();

        await(() -> page(activity) instanceof PresetFragment);
        ListView presets = activity.findViewById(R.id.preset_list);
        await(() -> presets.getAdapter().getCount() == 1 && "Garden".equals(((TextView) presets.getAdapter()
                .getView(0, null, presets).findViewById(R.id.tv_item_title)).getText().toString()));
        // back on the list, its own bar shows again (the edit page hid the action bar, which was the list's bar)
        assertTrue(page(activity).getView().findViewById(R.id.common_toolbar).isShown());
    }

    /** The cruise point add page, as the cruise settings open it, asks for a name and refuses one over 20 bytes. */
    @Test
    public void cruisePointNeedsAShortName() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CruiseAddActivity.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice("cam1"));
        CruiseAddActivity add = Robolectric.buildActivity(CruiseAddActivity.class, intent).setup().get();
        View page = add.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
        assertEquals(add.getString(R.string.txt_activity_cruise_add), Screens.title(Screens.bar(add)));
        page.findViewById(R.id.text_right).performClick();
        assertEquals("Enter a name for the cruise point.", ShadowToast.getTextOfLatestToast());
        ((InputEditTextView) page.findViewById(R.id.mEditName)).setText("Front garden gate left");
        page.findViewById(R.id.text_right).performClick();
        assertEquals("The cruise point name is too long.", ShadowToast.getTextOfLatestToast());
    }

    /** Where the camera points now, read through its own handle on the device SDK stand-in (0 moves nothing). */
    public static JSONObject ptzPosition(String id) throws Exception {
        return com.cydedex.Screens.askDevice(id, handle -> ClientCore.PtzConfig(handle, 0, 0, 0));
    }

    /** The group settings page lists light control for an owned garden lamp (type 14), whose items carry it. */
    @Test
    public void groupSettingsOfAGardenLampListLightControl() {
        GroupDeviceSettingFragment settings = new GroupDeviceSettingFragment();
        settings.mDeviceItem = new com.cydedex.data.GardenLampItem("lamp1");
        boolean light = false;
        for (GroupDeviceSettingFragment.ItemInfo item : settings.createSetItemsList()) {
            light |= item.Id == GroupDeviceSettingFragment.ID_DLAMP_LIGHT;
        }
        assertTrue(light);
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
