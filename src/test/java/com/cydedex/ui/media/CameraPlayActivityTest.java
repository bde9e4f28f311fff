package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import account.DeviceManager;
import app.database.DatabaseHelper;
import app.playback.LiveCruiseFragment;
import cloudstub.CloudServer;
import com.cydedex.cruise.CruiseAddActivity;
import com.cydedex.cruise.CruiseFavouriteActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.cruise.CruiseSettingActivity;
import com.cydedex.ui.devset.DeviceActionDispatcher;
import devadd.AddDeviceTestSupport;

import com.cydedex.R;


import com.cydedex.CydedexApp;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.devset.DeviceSettingFragmentTest;
import com.cydedex.ui.doorbell.CallingController;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.libcore.ZEventCode;
import com.libcore.ClientCore;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.http.LocalCloud;
import app.playback.LivePlayFragment;
import app.playback.LocalPlaybackFragment;
import app.playback2.PlayerFragment;
import app.playback2.CameraPlayLauncher;
import app.util2.CountdownTimer;
import app.player.PlayStatusCodes.PlayStatus;

/** Live view: a device row opens CameraPlayActivity, whose live page plays the camera's stream; cruise points. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class CameraPlayActivityTest {
    private LocalCloud cloud;
    private ActivityController<CameraPlayActivity> controller;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();
        ClientCore.registerDevice("{\"device_id\":\"cam-1\",\"dev_type\":0,\"dev_name\":\"Porch\"}");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        cloud.stop();
    }

    private static DeviceItem camera(boolean owned) {
        DeviceItem item = new DeviceItem("cam-1", 0);
        item.physical_id = "cam-1";
        item.device_name = "Porch";
        item.is_owner = owned ? 1 : 0;
        item.device_online = 1;
        item.device_on = 1;
        item.device_capacities = "5f";
        item.upnp_ip = "127.0.0.1";
        item.upnp_port = 6000;
        return item;
    }

    /** Starts the screen the way CameraPlayLauncher asks for it and returns its live page. */
    private LivePlayFragment open(DeviceItem item) throws Exception {
        return (LivePlayFragment) open(item, 0, LivePlayFragment.class);
    }

    private PlayerFragment open(DeviceItem item, int playType, Class<? extends PlayerFragment> page) throws Exception {
        cloud.reply(app.http.UrlConfig.deviceListPath, "{\"result\":\"ok\",\"data\":[{\"physical_id\":\"cam-1\","
                + "\"device_type\":0,\"device_online\":1,\"device_on\":1,\"is_owner\":" + item.is_owner + "}]}");
        CameraPlayLauncher.launchCameraPlay(RuntimeEnvironment.getApplication(), item, 0, playType, 0L, 0, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraPlayActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CameraPlayActivity.class, intent).setup();
        LocalCloud.await(() -> page.isInstance(controller.get().getFragment()));
        return (PlayerFragment) controller.get().getFragment();
    }

    @Test
    public void ownedCameraPlaysLive() throws Exception {
        LivePlayFragment live = open(camera(true));
        LocalCloud.await(live::isPlaying);
        assertTrue(live.canPlay());
        assertEquals("Porch", com.cydedex.Screens.title(com.cydedex.Screens.bar(controller.get())));
        // a one-shot timer cancelled and posted again still fires
        final int[] fired = {0};
        CountdownTimer.TimerCallback hide = tick -> fired[0]++;
        live.addOneShotListener(hide, 100);
        live.removeListener(hide);
        live.addOneShotListener(hide, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, fired[0]);
    }

    /** The call's state as the doorbell reports it, read through a handle of its own on the device stand-in. */
    private static String callOnTheDevice(String id) throws Exception {
        return com.cydedex.Screens.askDevice(id, handle -> ClientCore.CommonGetDevice(handle, "{\"get_type\":\"call\"}")).optString("call");
    }

    /** PTZ: the live page's right arrow pans the camera right, its tilt unchanged. */
    @Test
    public void rightArrowPansTheCameraRight() throws Exception {
        com.cydedex.Screens.main(); // the device SDK connected, as the main screen leaves it
        DeviceItem camera = camera(true);
        camera.device_extend_capacity = 1L << 9; // pan and tilt
        open(camera);
        View right = controller.get().findViewById(R.id.iv_direction_right);
        LocalCloud.await(right::isEnabled); // once the stream plays

        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        LocalCloud.await(() -> DeviceSettingFragmentTest.ptzPosition("cam-1").getInt("pan") > 0);
        assertEquals(0, DeviceSettingFragmentTest.ptzPosition("cam-1").getInt("tilt"));
    }

    /** Cruise: the live page of a cruise camera saves two favourite points where it points, its
     * favourites page lists both, and the cruise settings then start a favourites cruise. */
    @Test
    public void twoSavedCruisePointsAreListedAndAFavouritesCruiseStarts() throws Exception {
        CloudServer cruiseCloud = AddDeviceTestSupport.signedInCloud();
        try {
            JSONObject row = openCruiseCamera(cruiseCloud, "5f", 1);   // cruising in mode 1 (panorama)
            DeviceItem camera = DeviceManager.getInstance().getDevice("ptz1");

            for (int point = 0; point < 2; point++) {
                long at = System.currentTimeMillis();
                LocalCloud.await(() -> System.currentTimeMillis() - at > 1600); // the page takes one save in 1.5 s
                com.cydedex.Screens.await(() -> button(controller.get().getWindow().getDecorView(), R.drawable.icon_liveview_favourite)).performClick();
            }
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // what the screens opened on their own
            }
            button(controller.get().getWindow().getDecorView(), R.drawable.icon_liveview_manage).performClick();
            CruiseFavouriteActivity favourites = com.cydedex.Screens.open(CruiseFavouriteActivity.class);
            RecyclerView points = favourites.findViewById(R.id.rv_cruise_points);
            LocalCloud.await(() -> points.getAdapter().getItemCount() == 2);
            assertEquals("Favorite Positions", com.cydedex.Screens.title(com.cydedex.Screens.bar(favourites)));

            DeviceActionDispatcher.dispatchAction(null, controller.get(), 37, camera);
            CruiseSettingActivity cruise = com.cydedex.Screens.open(CruiseSettingActivity.class);
            cruise.findViewById(R.id.mItemB).performClick();
            LocalCloud.await(() -> row.optInt("cruise_mode") == 2);
            LocalCloud.await(() -> cruise.findViewById(R.id.mItemFavorite).getVisibility() == View.VISIBLE);
        } finally {
            cruiseCloud.stop();
            DatabaseHelper.closeIfUnused();
        }
    }

    /** The live page of cruise camera "Yard" (ptz1) with these capacities, cruising in this mode, playing: its cloud row. */
    private JSONObject openCruiseCamera(CloudServer cruiseCloud, String capacities, int mode) throws Exception {
        cruiseCloud.addHardware(new JSONObject().put("device_id", "ptz1").put("dev_type", 37).put("dev_name", "PTZ"));
        JSONObject row = cruiseCloud.bindDevice("ann@example.com", "ptz1", "Yard").put("device_capacities", capacities)
                .put("auto_cruise", 1).put("cruise_mode", mode).put("cruise_plan", 1);
        AddDeviceTestSupport.loadDevices();
        com.cydedex.Screens.main();
        CameraPlayLauncher.launchCameraPlay(RuntimeEnvironment.getApplication(), DeviceManager.getInstance().getDevice("ptz1"), 0, 0, 0L, 0, false);
        controller = Robolectric.buildActivity(CameraPlayActivity.class, com.cydedex.Screens.await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(CameraPlayActivity.class.getName()) ? next : null;
        })).setup();
        LocalCloud.await(() -> controller.get().getFragment() instanceof LiveCruiseFragment
                && ((LiveCruiseFragment) controller.get().getFragment()).isPlaying());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the screens opened on their own
        }
        return row;
    }

    /** On a camera with direction controls (extend bit 9), two cruise points named on the add page that
     * the cruise settings offer are saved and listed on the favourites page. */
    @Test
    public void twoCruisePointsAddedOnAPtzCameraAreListed() throws Exception {
        CloudServer cruiseCloud = AddDeviceTestSupport.signedInCloud();
        try {
            openCruiseCamera(cruiseCloud, "5f:2a", 1);
            DeviceActionDispatcher.dispatchAction(null, controller.get(), 37, DeviceManager.getInstance().getDevice("ptz1"));
            CruiseSettingActivity cruise = com.cydedex.Screens.open(CruiseSettingActivity.class);
            for (String name : new String[] {"Gate", "Shed"}) {
                cruise.findViewById(R.id.mItemB).performClick();   // favourites need two points: it offers to add one
                String ask = cruise.getString(R.string.txt_tip_cruise_position_less_than2);
                AlertDialog offer = com.cydedex.Screens.await(() -> (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                        && ask.equals(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()))).findFirst().orElse(null));
                offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                CruiseAddActivity add = com.cydedex.Screens.open(CruiseAddActivity.class);
                View page = add.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
                ((InputEditTextView) page.findViewById(R.id.mEditName)).setText(name);
                page.findViewById(R.id.text_right).performClick();
                LocalCloud.await(add::isFinishing);
            }
            cruise.findViewById(R.id.mItemB).performClick();
            LocalCloud.await(() -> cruise.findViewById(R.id.mItemFavorite).getVisibility() == View.VISIBLE);
            cruise.findViewById(R.id.mItemFavorite).performClick();
            RecyclerView points = com.cydedex.Screens.open(CruiseFavouriteActivity.class).findViewById(R.id.rv_cruise_points);
            LocalCloud.await(() -> points.getAdapter().getItemCount() == 2);
        } finally {
            cruiseCloud.stop();
            DatabaseHelper.closeIfUnused();
        }
    }

    /** A cruise mode changed in the cruise settings leaves the live page with its camera's name. */
    @Test
    public void liveTitleKeepsTheCameraNameAfterACruiseModeChange() throws Exception {
        CloudServer cruiseCloud = AddDeviceTestSupport.signedInCloud();
        try {
            openCruiseCamera(cruiseCloud, "5f", 2);
            assertEquals("Yard", controller.get().getTitle().toString());
            DeviceActionDispatcher.dispatchAction(null, controller.get(), 37, DeviceManager.getInstance().getDevice("ptz1"));
            CruiseSettingActivity cruise = com.cydedex.Screens.open(CruiseSettingActivity.class);
            LocalCloud.await(() -> cruise.findViewById(R.id.mIvSelect1).getVisibility() == View.VISIBLE);   // mode 2 loaded

            cruise.findViewById(R.id.mItemA).performClick();

            LocalCloud.await(() -> cruise.findViewById(R.id.mIvSelect0).getVisibility() == View.VISIBLE);
            assertEquals("Yard", String.valueOf(controller.get().getTitle()));
        } finally {
            cruiseCloud.stop();
            DatabaseHelper.closeIfUnused();
        }
    }

    /** The live page's round button that shows the icon, or null. */
    private static View button(View root, int icon) {
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == icon) {
            return (View) root.getParent();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = button(((ViewGroup) root).getChildAt(i), icon);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A doorbell call (started as MainActivity starts it for a call push) rings on the live page; Accept answers it on the device. */
    @Test
    public void doorbellCallRingsAndIsAnswered() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorbellCameraPlayActivity.class);
        intent.putExtra("device_item", camera(true));
        intent.putExtra("call_state", 1);
        ActivityController<DoorbellCameraPlayActivity> call = Robolectric.buildActivity(DoorbellCameraPlayActivity.class, intent).setup();
        try {
            LocalCloud.await(() -> call.get().getFragment() instanceof LivePlayFragment);
            View panel = call.get().findViewById(R.id.camera_calling_view);
            assertEquals(View.VISIBLE, panel.getVisibility());
            panel.findViewById(R.id.calling_tv_accept).performClick();
            assertEquals(CallingController.CALL_STATE_OFFHOOK, CallingController.getInstance().getCallState());
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals("answered", callOnTheDevice("cam-1"));
        } finally {
            call.pause().stop().destroy();
        }
    }

    /** The playback button's page plays the SD card's recording of today; its menu offers the cloud the camera has. */
    @Test
    public void sdCardRecordingPlaysBack() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        java.util.Calendar day = java.util.Calendar.getInstance();
        String date = day.get(java.util.Calendar.YEAR) + "-" + (day.get(java.util.Calendar.MONTH) + 1) + "-" + day.get(java.util.Calendar.DAY_OF_MONTH);
        ClientCore.registerDevice("{\"device_id\":\"cam-1\",\"dev_type\":0,\"dev_name\":\"Porch\",\"records\":[{\"date\":\"" + date
                + "\",\"play_list\":[{\"start_time\":" + (now - 600) + ",\"end_time\":" + (now - 60) + "}]}]}");
        DeviceItem camera = camera(true);
        camera.device_extend_capacity = 1L << 17; // cloud recording
        PlayerFragment playback = open(camera, 1, LocalPlaybackFragment.class);
        LocalCloud.await(playback::isPlaying);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) controller.get().findViewById(R.id.common_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_item_play_cloud).isVisible());
    }

    /** Back on the live page in landscape (full screen) turns the screen, it does not close it. */
    @Test
    public void backInLandscapeKeepsTheLiveScreen() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        // the screen's orientation is read through CydedexApp.getAppContext, which an earlier test's app may hold
        java.lang.reflect.Field appContext = CydedexApp.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
        LivePlayFragment live = open(camera(true));
        LocalCloud.await(live::isPlaying);
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
    }

    /** The playback calendar: a tap right of the week's seventh day, on a calendar wider than seven cells, picks no day. */
    @Test
    public void tapRightOfTheWeekOnAWideCalendarPicksNoDay() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.cydedex.ui.media.calendar.PlayBackDateSelectActivity.class);
        intent.putExtra("extra_date_list", new java.util.ArrayList<com.cydedex.common.CalendarDate>());
        ActivityController<com.cydedex.ui.media.calendar.PlayBackDateSelectActivity> dates =
                Robolectric.buildActivity(com.cydedex.ui.media.calendar.PlayBackDateSelectActivity.class, intent).setup();
        try {
            View card = ((ViewGroup) dates.get().findViewById(R.id.fl_calendar)).getChildAt(0);
            card.layout(0, 0, 700, 300); // 50 px cells, 14 columns of room
            long now = android.os.SystemClock.uptimeMillis();
            card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 690, 160, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 690, 160, 0));
            assertFalse(dates.get().isFinishing());
        } finally {
            dates.pause().stop().destroy();
        }
    }

    /** The live screen of an old-platform camera, closed before the old platform connects, reports no later connection failure. */
    @Test
    public void closedScreenReportsNoLaterConnectFailure() throws Exception {
        DeviceItem old = camera(true);
        old.device_capacities = "";   // an old-platform camera
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPlayActivity.class);
        intent.putExtra("device_item", old);
        controller = Robolectric.buildActivity(CameraPlayActivity.class, intent).setup();
        controller.pause().stop().destroy();
        controller = null;
        OldPlatformServerEngine.getInstance().OnGlobalEvent(ZEventCode.Z_CONN_ACC_SRV_FAILED.ordinal(), "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.txt_connect_failed)));
    }

    @Test
    public void sharedCameraWithoutLiveRightIsNotPlayed() throws Exception {
        LivePlayFragment live = open(camera(false));
        live.updateStatus(PlayStatus.STATUS_START_PLAY);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(live.isPlaying());
        assertFalse(live.canPlay());
    }
}
