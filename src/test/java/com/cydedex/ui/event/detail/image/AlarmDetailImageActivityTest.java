package com.cydedex.ui.event.detail.image;

import static com.cydedex.Screens.await;
import devadd.AddDeviceTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import account.AlarmRequestManager;
import account.LoginManager;
import app.database.DatabaseHelper;

import cloudstub.CloudServer;

/** The pictures of one alarm, opened from the Events list, and deleting them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class AlarmDetailImageActivityTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        String user = cloud.registerAccount("ann@example.com", "secret");
        final int[] signedIn = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> signedIn[0] = r);
        await(() -> signedIn[0] != Integer.MIN_VALUE);
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), user);
        cloud.addHardware(new JSONObject().put("device_id", "cam1").put("dev_type", 0).put("dev_name", "IPC"));
        cloud.bindDevice("ann@example.com", "cam1", "Porch");
        AddDeviceTestSupport.loadDevices();
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    /** The Events list's page holding the alarm, as the list hands it to the viewer. */
    private List<AlarmItem> loadAlarms() throws Exception {
        final Object[] page = {null};
        AlarmRequestManager.getInstance().queryAlarmsFirstPage("cam1", null, null, null, 0, (err, list, total) -> page[0] = list);
        await(() -> page[0] != null);
        return new ArrayList<>((List<AlarmItem>) page[0]);
    }

    @Test
    public void deletingTheLastPictureRemovesTheAlarmAndCloses() throws Exception {
        cloud.addAlarm("cam1", new JSONObject().put("id", "a1").put("type", 17).put("create_time", 100)
                .put("image_url", "http://127.0.0.1/a1.jpg"));
        List<AlarmItem> alarms = loadAlarms();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmDetailImageActivity.class)
                .putExtra("extra_alarm_list", new ArrayList<>(alarms))
                .putExtra("extra_select_index", 0);
        ActivityController<AlarmDetailImageActivity> controller = Robolectric.buildActivity(AlarmDetailImageActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        AlarmDetailImageActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onOptionsItemSelected(new RoboMenuItem(3));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);

        assertTrue(loadAlarms().isEmpty());
    }

    @Test
    public void thePictureShowsItsAlarmCaption() throws Exception {
        cloud.addAlarm("cam1", new JSONObject().put("id", "a1").put("type", 17).put("create_time", 100).put("from_id", "cam1")
                .put("image_url", "http://127.0.0.1/a1.jpg"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmDetailImageActivity.class)
                .putExtra("extra_alarm_list", new ArrayList<>(loadAlarms()))
                .putExtra("extra_select_index", 0);
        ActivityController<AlarmDetailImageActivity> controller = Robolectric.buildActivity(AlarmDetailImageActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        AlarmDetailImageActivity activity = controller.setup().get();

        // the caption under the picture names the alarm's camera
        ArrayList<View> caption = new ArrayList<>();
        await(() -> {
            caption.clear();
            activity.getWindow().getDecorView().findViewsWithText(caption, " - Porch", View.FIND_VIEWS_WITH_TEXT);
            return !caption.isEmpty() && caption.get(0).isShown();
        });
    }

    @Test
    public void aFailedDeleteKeepsThePicture() throws Exception {
        cloud.addAlarm("cam1", new JSONObject().put("id", "a1").put("type", 17).put("create_time", 100)
                .put("image_url", "http://127.0.0.1/a1.jpg"));
        List<AlarmItem> alarms = loadAlarms();
        alarms.get(0).id = "gone";

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmDetailImageActivity.class)
                .putExtra("extra_alarm_list", new ArrayList<>(alarms))
                .putExtra("extra_select_index", 0);
        ActivityController<AlarmDetailImageActivity> controller = Robolectric.buildActivity(AlarmDetailImageActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        AlarmDetailImageActivity activity = controller.get();

        activity.onOptionsItemSelected(new RoboMenuItem(3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse(activity.isFinishing());
        assertEquals(1, loadAlarms().size());
    }
}
