package com.cydedex.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.support.widget.SlidingLockView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.libcore.ClientCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cloudstub.CloudServer;
import devadd.AddDeviceTestSupport;

import app.database.DatabaseHelper;
import app.home.DeviceListAdapter;
import app.http.LocalCloud;
import app.http.UrlConfig;

/**
 * The smart lock: its home row opens the slide-to-unlock screen, which reads the lock's
 * state through its hub (device SDK stand-in) and sends the opposite state when the circle is slid
 * down; its settings save the auto-lock setting, and list the fingerprints that the cloud stand-in
 * keeps as the hub enrols and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class SmartLockEntryActivityTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        ClientCore.registerDevice("{\"device_id\":\"hub1\",\"dev_type\":31,\"dev_name\":\"Hub\"}");
        cloud = new LocalCloud();
        cloud.signIn();
        cloud.reply(UrlConfig.lockFingerListPath, "{\"result\":\"ok\",\"data\":[{\"finger_id\":\"f1\",\"finger_name\":\"Ann thumb\"}]}");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static DeviceItem lock(String hub) {
        DeviceItem lock = new DeviceItem("lock1", 29);
        lock.device_online = 1;
        lock.is_owner = 1;
        lock.hub_id = hub;
        lock.hub_type = 31;
        return lock;
    }

    /** Taps the lock's row in the home list and opens what it started. */
    private SmartLockEntryActivity openFromHome(DeviceItem lock) throws Exception {
        Activity host = Screens.main();
        new DeviceListAdapter(host, Collections.singletonList(lock)).getView(0, null, new FrameLayout(host))
                .findViewById(AppResources.id.ll).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(SmartLockEntryActivity.class, started).setup().get();
    }

    private static void slideDown(View circle) {
        long t = SystemClock.uptimeMillis();
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 50000, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 50000, 0));
    }

    /** The lock status the hub holds, read through the device SDK stand-in. */
    private static int hubLockStatus() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        DeviceAccSetEngine engine = new DeviceAccSetEngine("hub1");
        engine.setResultCallback((code, ok, msg) -> answers.add(msg));
        engine.getCommonConfig("{\"op_type\":2,\"request_data\":\"{\\\"passive_id\\\":\\\"lock1\\\"}\"}");
        LocalCloud.await(() -> !answers.isEmpty());
        engine.destroy();
        return new JSONObject(new JSONObject(answers.get(0)).getString("result_data")).getInt("current_lock_status");
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void slidingTheCircleDownUnlocksThroughTheHub() throws Exception {
        SmartLockEntryActivity activity = openFromHome(lock("hub1"));
        LocalCloud.await(() -> activity.lockState == 0);

        slideDown(activity.findViewById(R.id.mCricle_top));
        for (int i = 0; i < 20 && activity.lockState == 0; i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertEquals(1, activity.lockState);
        assertEquals(1, hubLockStatus());
    }

    @Test
    public void aLockWhoseHubDoesNotAnswerCannotBeSlid() throws Exception {
        SmartLockEntryActivity activity = openFromHome(lock("hub-gone"));
        idle(500);
        assertEquals(-1, activity.lockState);
        slideDown(activity.findViewById(R.id.mCricle_top));
        idle(1000);
        assertEquals(-1, activity.lockState);
        assertEquals(0, hubLockStatus());
    }

    @Test
    public void aTapAtTheFarEndOfTheSlidingTrackLeavesItLocked() throws Exception {
        SmartLockEntryActivity activity = openFromHome(lock("hub1"));
        SlidingLockView track = activity.findViewById(R.id.sliding_lock_view);
        List<Boolean> results = new CopyOnWriteArrayList<>();
        track.setOnLocklistener((v, unlocked) -> results.add(unlocked));
        long t = SystemClock.uptimeMillis();
        float x = track.getWidth() - 1, y = track.getHeight() / 2f;
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(Collections.singletonList(false), results);
    }

    /** The entry screen's settings menu, then the row with that id. */
    private Intent settingsRow(int rowId) throws Exception {
        SmartLockEntryActivity entry = openFromHome(lock("hub1"));
        entry.onOptionsItemSelected(new RoboMenuItem(5));
        Intent intent = shadowOf(entry).getNextStartedActivity();
        StandardActivity settings = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        assertEquals(settings.getString(R.string.txt_device_set), Screens.title(Screens.bar(settings)));
        settings.findViewById(rowId).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** The edit page's own save button (its title bar, not the host's). */
    private static View saveButton(StandardActivity edit) {
        return edit.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FingerPrintEditFragment)
                .findFirst().get().getView().findViewById(R.id.text_right);
    }

    @Test
    public void fingerprintsEnrolledAndDeletedOnTheHubAreListedByTheCloud() throws Exception {
        CloudServer stand = AddDeviceTestSupport.signedInCloud();
        try {
            stand.addHardware(new JSONObject().put("device_id", "hub1").put("dev_type", 31).put("dev_name", "Hub"));
            stand.addHardware(new JSONObject().put("device_id", "lock1").put("dev_type", 29).put("hub_id", "hub1")
                    .put("fingers", new JSONArray().put(new JSONObject().put("finger_id", "f1").put("finger_name", "Ann thumb"))));
            stand.bindDevice("ann@example.com", "hub1", "Hub");
            stand.bindDevice("ann@example.com", "lock1", "Front door");
            Intent intent = settingsRow(R.id.item_smartlock_fingerprintmana);
            FingerPrintMgrActivity mgr = Robolectric.buildActivity(FingerPrintMgrActivity.class, intent).setup().get();
            ListView list = mgr.findViewById(R.id.lv_fingerprints);
            Screens.await(() -> list.getAdapter().getCount() == 1);
            assertEquals("Ann thumb", name(list, 0));

            // the hub confirms, takes the finger while the page waits, and the new finger is named
            mgr.findViewById(R.id.btn_add_new_fingerprint).performClick();
            StandardActivity add = Robolectric.buildActivity(StandardActivity.class, shadowOf(mgr).getNextStartedActivity()).setup().get();
            assertEquals(add.getString(R.string.txt_smartlock_finger_print_add), Screens.title(Screens.bar(add)));
            add.findViewById(R.id.btn_add_new_fingerprint_start).performClick();
            Screens.await(() -> add.findViewById(R.id.btn_add_new_fingerprint_finish) != null);
            ((EditText) add.findViewById(R.id.et_fingerprint_name)).setText("Ann index");
            add.findViewById(R.id.btn_add_new_fingerprint_finish).performClick();
            Screens.await(() -> list.getAdapter().getCount() == 2 && "Ann index".equals(name(list, 1)));

            // an empty name is refused; a delete goes to the hub, and the list read again leaves the finger out
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            StandardActivity edit = Robolectric.buildActivity(StandardActivity.class, shadowOf(mgr).getNextStartedActivity()).setup().get();
            assertEquals(edit.getString(R.string.txt_smartlock_finger_prints), Screens.title(Screens.bar(edit)));
            ((EditText) edit.findViewById(R.id.et_fingerprint_name)).setText("");
            saveButton(edit).performClick();
            assertTrue(ShadowToast.showedToast("The finger name can not be null"));
            edit.findViewById(R.id.btn_delete_fingerprint).performClick();
            Screens.await(edit::isFinishing);
            Screens.await(() -> list.getAdapter().getCount() == 1);
            assertEquals("Ann index", name(list, 0));
        } finally {
            stand.stop();
            DatabaseHelper.closeIfUnused();
        }
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_finger_name)).getText().toString();
    }

    @Test
    public void autoLockAndItsDelayAreSavedThroughTheHub() throws Exception {
        Intent intent = settingsRow(R.id.item_smartlock_autolock);
        StandardActivity2 page = Robolectric.buildActivity(StandardActivity2.class, intent).setup().get();
        cloud.reply(UrlConfig.relationSetPath, "{\"result\":\"ok\"}");
        View lockAfter = page.findViewById(R.id.item_auto_lockafter);
        assertEquals(View.GONE, lockAfter.getVisibility());

        ((com.cydedex.support.widget.itemview.TextTextItemView) page.findViewById(R.id.item_auto_lock))
                .getLoadingSwitchView().toggle();
        LocalCloud.await(() -> lockAfter.getVisibility() == View.VISIBLE);
        JSONObject sent = new JSONArray(cloud.received.get(UrlConfig.relationSetPath).get("list")).getJSONObject(0);
        assertEquals("lock1", sent.getString("physical_id"));
        assertEquals(1, sent.getInt("auto_lock"));
        assertEquals("hub1", cloud.received.get(UrlConfig.relationSetPath).get("hub_id"));

        lockAfter.performClick();
        StandardActivity2 delay = Robolectric.buildActivity(StandardActivity2.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("Auto Locking", Screens.title(Screens.bar(page)));
        assertEquals("Auto Locking", Screens.title(Screens.bar(delay)));
        ListView durations = delay.findViewById(R.id.lv_lock);
        durations.performItemClick(durations.getAdapter().getView(3, null, durations), 3, 0);
        delay.findViewById(R.id.text_save).performClick();
        LocalCloud.await(delay::isFinishing);
        assertEquals(60, new JSONArray(cloud.received.get(UrlConfig.relationSetPath).get("list")).getJSONObject(0).getInt("lock_duration"));
        LocalCloud.await(() -> ((com.cydedex.support.widget.itemview.TextTextItemView) page.findViewById(R.id.item_auto_lockafter))
                .getValueView().getText().toString().equals("60 seconds"));
    }
}
