package alert.home;

import static com.cydedex.Screens.await;
import devadd.AddDeviceTestSupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.cydedex.AppResources;
import com.cydedex.cruise.SnapshotTipDialog2;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.EmergencyFragment;
import com.cydedex.ui.event.AlarmEditActivity;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.event.detail.image.AlarmDetailImageActivity;

import alarm.AlarmDetailPlayFragment;
import com.cydedex.ui.event.adapter.AlarmAdapter;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import java.io.File;

import account.LoginManager;
import app.database.DatabaseHelper;
import app.util2.StorageUtils;

import cloudstub.CloudServer;

/** The Events list, opened the way MainActivity.openEventList opens it, and its edit screen, from the Events tab. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmListFragmentTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        String user = cloud.registerAccount("ann@example.com", "secret");
        final int[] signedIn = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> signedIn[0] = r);
        await(() -> signedIn[0] != Integer.MIN_VALUE);
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), user);
        cloud.addHardware(new JSONObject().put("device_id", "cam1").put("dev_type", 0).put("dev_name", "IPC")
                .put("device_version", "V5.1.0"));
        cloud.bindDevice("ann@example.com", "cam1", "Porch");
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private ActivityController<StandardActivity> events;

    private ListAdapter openEvents() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", AlarmListFragment.class);
        ActivityController<StandardActivity> controller = events = Robolectric.buildActivity(StandardActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        PullToRefreshListView list = (PullToRefreshListView) controller.get().findViewById(AppResources.id.list_fragment);
        await(() -> adapterOf(list) != null && adapterOf(list).getCount() > 0);
        return adapterOf(list);
    }

    private static ListAdapter adapterOf(PullToRefreshListView list) {
        ListAdapter adapter = list.getRefreshableView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void listsTheAccountsAlarmsNewestFirst() throws Exception {
        cloud.addAlarm("cam1", new JSONObject().put("id", "a1").put("type", 0).put("create_time", 100));
        cloud.addAlarm("cam1", new JSONObject().put("id", "a2").put("type", 17).put("create_time", 200));

        ListAdapter adapter = openEvents();

        assertEquals(2, adapter.getCount());
        assertEquals("a2", ((AlarmAdapter) adapter).getAlarmItem(0).id);
    }

    @Test
    public void doorbellRingsAndBuzzerSwitchesAreNotListed() throws Exception {
        cloud.addAlarm("cam1", new JSONObject().put("id", "a1").put("type", 0).put("create_time", 300));
        cloud.addAlarm("cam1", new JSONObject().put("id", "a2").put("type", 11).put("create_time", 200));
        cloud.addAlarm("cam1", new JSONObject().put("id", "a3").put("type", 24).put("create_time", 100));

        assertEquals(1, openEvents().getCount());
    }

    /** Two cameras chosen in the device filter offer their alert kinds in the kind filter. */
    @Test
    public void kindFilterOffersTheKindsOfTwoChosenCameras() throws Exception {
        for (String camera : new String[] {"cam2", "cam3"}) {   // cameras of the current platform (capability 5f)
            cloud.addHardware(new JSONObject().put("device_id", camera).put("dev_type", 0).put("dev_name", "IPC"));
            cloud.bindDevice("ann@example.com", camera, camera).put("device_capacities", "5f");
        }
        cloud.addAlarm("cam1", new JSONObject().put("id", "a1").put("type", 0).put("create_time", 100));
        AddDeviceTestSupport.loadDevices();
        openEvents();
        events.get().findViewById(AppResources.id.rl_filter_device).performClick();
        View devicePopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView devices = devicePopup.findViewById(R.id.gv_event_filter_devices);
        await(() -> devices.getAdapter().getCount() == 3);   // all, cam2, cam3
        for (int row = 1; row <= 2; row++) {
            devices.getAdapter().getView(row, null, devices).findViewById(R.id.tv_filter_name).performClick();
        }
        devicePopup.findViewById(R.id.tv_done).performClick();

        events.get().findViewById(AppResources.id.rl_filter_category).performClick();

        GridView kinds = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gv_event_filter_category);
        await(() -> kinds.getAdapter().getCount() == 2);   // all, motion
    }

    @Test
    public void editDeletesTheSelectedAlarmsFromTheCloud() throws Exception {
        for (int i = 1; i <= 3; i++) {
            cloud.addAlarm("cam1", new JSONObject().put("id", "a" + i).put("type", 0).put("create_time", 100 * i));
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        main.get().setTheme(R.style.AppTheme);
        main.setup();
        main.get().findViewById(AppResources.id.riv_event).performClick();
        // the Events tab's toolbar shows its Edit item once the list has alarms
        String editTitle = main.get().getString(AppResources.string.alarm_edit);
        ArrayList<View> items = new ArrayList<>();
        await(() -> {
            items.clear();
            main.get().getWindow().getDecorView().findViewsWithText(items, editTitle, View.FIND_VIEWS_WITH_TEXT);
            return items.size() == 1;
        });
        items.get(0).performClick();
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AlarmEditActivity.class.getName(), edit.getComponent().getClassName());
        ActivityController<AlarmEditActivity> controller = Robolectric.buildActivity(AlarmEditActivity.class, edit);
        controller.get().setTheme(R.style.AppTheme);
        AlarmEditActivity screen = controller.setup().get();
        // its bar: Cancel, and the page's own Select (all)
        assertEquals("Cancel", ((android.widget.TextView) screen.findViewById(R.id.text_left)).getText().toString());
        assertEquals("Select", ((android.widget.TextView) screen.findViewById(R.id.text_right)).getText().toString());

        ListView list = ((PullToRefreshListView) screen.findViewById(AppResources.id.list_fragment)).getRefreshableView();
        for (int row = 1; row <= 2; row++) { // rows follow the pull-to-refresh header: a3, a2
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        }
        screen.findViewById(AppResources.id.events_del_viewgroup).performClick();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> cloud.alarmIds("cam1").size() == 1);
        assertEquals("a1", cloud.alarmIds("cam1").get(0));
        await(() -> ((AlarmAdapter) adapterOf((PullToRefreshListView) screen.findViewById(AppResources.id.list_fragment))).getCount() == 1);
    }

    /** A tapped video alarm opens its player screen for the alarm's camera, which downloads the alarm's video and plays it. */
    @Test
    public void aTappedVideoAlarmOpensItsPlayer() throws Exception {
        cloud.addAlarm("cam1", new JSONObject().put("id", "v1").put("type", 0).put("create_time", 100).put("from_id", "cam1")
                .put("video_last", 10));
        AlarmDetailPlayActivity screen = openFirstAlarmsPlayer();
        assertEquals("Porch", screen.getTitle().toString());

        AlarmDetailPlayFragment player = (AlarmDetailPlayFragment) screen.getSupportFragmentManager().findFragmentById(AppResources.id.fragment_content);
        await(player::isPlaying);
        // the cloud status reaches the time bar's prompt
        TextView lead = screen.findViewById(R.id.camera_playback_time_view_port_alert).findViewById(R.id.tv_lead);
        await(() -> lead.getText().toString().startsWith("Limited time storage"));
        File video = new File(StorageUtils.getDirPath("/examplecam/video/"), "v1");
        assertEquals(10.0, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta().getTotalDuration(), 0.01);
    }

    /** Snapshot tapped while the alarm's video shows no picture yet saves nothing and shows no "saved" tip. */
    @Test
    public void aSnapshotBeforeThePictureShowsNoSavedTip() throws Exception {
        cloud.addAlarm("cam1", new JSONObject().put("id", "v1").put("type", 0).put("create_time", 100).put("from_id", "cam1")
                .put("video_last", 10).put("video_url", cloud.url() + "/alarms/none"));
        AlarmDetailPlayActivity screen = openFirstAlarmsPlayer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        screen.findViewById(AppResources.id.item_snapshot).performClick();
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SnapshotTipDialog2).count());
    }

    /** A video alarm of a camera that has reported no version yet opens its player as well. */
    @Test
    public void aVideoAlarmOfACameraWithoutVersionOpensItsPlayer() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "cam2").put("dev_type", 0).put("dev_name", "IPC"));
        cloud.bindDevice("ann@example.com", "cam2", "Yard");
        cloud.addAlarm("cam2", new JSONObject().put("id", "v2").put("type", 0).put("create_time", 100).put("from_id", "cam2")
                .put("video_last", 10));
        openFirstAlarmsPlayer();
    }

    /** A player screen left while its camera is still being looked up still gets its player. */
    @Test
    public void aPlayerScreenLeftDuringTheCameraLookupGetsItsPlayer() throws Exception {
        com.cydedex.data.device.DeviceItem camera = com.cydedex.data.device.DeviceItem.newInstance("cam1", 0);
        account.DeviceManager.getInstance().getDao().insertItem(camera); // stored, not loaded: looked up in the background
        com.cydedex.data.AlarmItem alarm = new com.cydedex.data.AlarmItem();
        alarm.from_id = "cam1";
        alarm.video_url = "http://127.0.0.1/v1";
        ActivityController<AlarmDetailPlayActivity> controller = Robolectric.buildActivity(AlarmDetailPlayActivity.class,
                new Intent().putExtra("extra_alarm_item", alarm).putExtra("device_item", camera));
        controller.get().setTheme(R.style.AppTheme);
        controller.create().start().resume().pause().saveInstanceState(new android.os.Bundle()).stop();
        await(() -> controller.get().getSupportFragmentManager().findFragmentById(AppResources.id.fragment_content)
                instanceof AlarmDetailPlayFragment);
    }

    /** Opens the events tab, taps the first alarm and shows the player screen that it starts. */
    private AlarmDetailPlayActivity openFirstAlarmsPlayer() throws Exception {
        AddDeviceTestSupport.loadDevices();
        openEvents();
        ListView list = ((PullToRefreshListView) events.get().findViewById(AppResources.id.list_fragment)).getRefreshableView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        await(() -> shadowOf(events.get()).peekNextStartedActivity() != null);
        ActivityController<AlarmDetailPlayActivity> controller = Robolectric.buildActivity(AlarmDetailPlayActivity.class,
                shadowOf(events.get()).getNextStartedActivity());
        controller.get().setTheme(R.style.AppTheme);
        AlarmDetailPlayActivity screen = controller.setup().get();
        await(() -> screen.getSupportFragmentManager().findFragmentById(AppResources.id.fragment_content)
                instanceof AlarmDetailPlayFragment);
        return screen;
    }

    /** Emergency: an urgent alarm handed to the main screen opens the emergency page for its camera. */
    @Test
    public void anUrgentAlarmOpensTheEmergencyPage() throws Exception {
        PushAlarmInfo urgent = new PushAlarmInfo();
        urgent.alarm_type = 24;
        urgent.dev_id = "cam1";
        urgent.create_time = 1700000000;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("alarm_info", urgent));
        main.get().setTheme(R.style.AppTheme);
        main.setup();

        Intent page = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EmergencyFragment.class, page.getSerializableExtra("extra_fragment"));
        devadd.AddDeviceTestSupport.loadDevices(); // the account's devices, as the home list stores them
        ActivityController<StandardActivity> controller = Robolectric.buildActivity(StandardActivity.class, page);
        controller.get().setTheme(R.style.AppTheme);
        StandardActivity screen = controller.setup().get();
        // bound once the account's devices are loaded: the push's time (seconds: 2023-11-14 22:13:20 GMT), on
        // the page's GMT clock, and the account's camera can be watched from the page
        android.widget.TextView time = screen.findViewById(R.id.emergency_time_and_home);
        await(() -> time.length() > 0);
        assertEquals("10:13:20 PM", time.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(AppResources.id.emergency_view_video).getVisibility());
    }

    /** Pictures: from the Events tab, a picture alarm's row and its page show the picture that the cloud
     * serves for it (drawn pixels), and its Download saves the picture as served. */
    @Test
    public void aPictureAlarmShowsAndDownloadsItsPicture() throws Exception {
        String picture = Screens.cloudPicture(0xD02020);
        // a camera whose pictures may be downloaded (function bit 0)
        cloud.addHardware(new JSONObject().put("device_id", "cam2").put("dev_type", 0).put("dev_name", "IPC")
                .put("device_capacity_func", 1));
        cloud.bindDevice("ann@example.com", "cam2", "Yard");
        cloud.addAlarm("cam2", new JSONObject().put("id", "p1").put("type", 0).put("create_time", 100).put("from_id", "cam2")
                .put("image_url", picture));
        AddDeviceTestSupport.loadDevices();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        main.get().setTheme(R.style.AppTheme);
        main.setup();
        main.get().findViewById(AppResources.id.riv_event).performClick();
        ListView list = await(() -> (PullToRefreshListView) main.get().findViewById(AppResources.id.list_fragment)).getRefreshableView();
        View row = await(() -> list.getChildAt(list.getHeaderViewsCount()));
        await(() -> Screens.draws(row.findViewById(AppResources.id.iv_alarm_image), 0xD02020));

        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        ActivityController<AlarmDetailImageActivity> controller = Robolectric.buildActivity(AlarmDetailImageActivity.class,
                shadowOf(main.get()).getNextStartedActivity());
        controller.get().setTheme(R.style.AppTheme);
        AlarmDetailImageActivity screen = controller.setup().get();
        await(() -> screen.findViewById(AppResources.id.gesture_image_veiw) != null
                && Screens.draws(screen.findViewById(AppResources.id.gesture_image_veiw), 0xD02020));
        Screens.bar(screen, "<-", "Alert Details");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrayList<View> download = new ArrayList<>();
        await(() -> {
            download.clear();
            screen.getWindow().getDecorView().findViewsWithText(download, screen.getString(R.string.download),
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !download.isEmpty() && download.get(0).isShown();
        });
        download.get(0).performClick();
        // the photo folder (on this SDK the app's cache folder) gets the picture as served
        byte[] served = java.nio.file.Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.jpg").toPath());
        await(() -> {
            for (File file : new File(StorageUtils.getDirPath("/examplecam/photo/")).listFiles()) {
                if (file.isFile() && java.util.Arrays.equals(served, java.nio.file.Files.readAllBytes(file.toPath()))) {
                    return true;
                }
            }
            return false;
        });
    }
}
