package app.home;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.support.hybrid.WebViewBridge;
import com.cydedex.support.refresh.PullToRefreshLayout;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.discovery.DiscoveryPlayActivity;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.homedevice.DeviceOrderEditActivity;
import com.cydedex.ui.scene.CreateNewModeActivity;
import com.cydedex.ui.scene.SceneModeActivity;
import com.cydedex.ui.settings.HomeSettingActivity;
import com.cydedex.ui.smartz.HomeActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

import account.LoginManager;
import app.database.DatabaseHelper;
import app.group.GroupAddFragment;
import app.group.GroupNameFragment;
import app.http.LocalCloud;
import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import com.cydedex.data.ModeInfo;
import app.api.DeviceApi;
import app.scenemode.ModeDeviceListFragment;
import app.scenemode.ModeDeviceSwitchFragment;
import com.cydedex.data.PushAlarmItem;
import android.app.Dialog;
import org.robolectric.shadows.ShadowDialog;
import app.scenemode.SceneModeInfosFragment;
import app.scenemode.SceneModeFragment;
import app.devicesettings.DeviceModeSettingsFragment;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.devset.modesetting.DeviceModeSettingActivity;
import app.scenemode.ScheduleAddFragment;

/**
 * The pages the Home tab opens, signed in on the cloud stand-in: device management (sort, groups),
 * home settings, scene modes with their schedules and a public camera
 * opened from the discovery page, and a help web page with its native bridge; Home's
 * mode bar switches the scene mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.cydedex.CydedexApp.class)
public class HomeJobsTest {
    private static final String USER = "ann@example.com";
    private CloudServer cloud;

    @Before
    public void signIn() throws Exception {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount(USER, "secret");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail(USER, "secret", "", "", (r, json) -> result[0] = r);
        LocalCloud.await(() -> result[0] != Integer.MIN_VALUE);
    }

    @After
    public void stop() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertNotNull(intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The page on top: the last shown fragment of the host. */
    private static Fragment top(FragmentActivity host) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> all = host.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isAdded() && !all.get(i).isHidden() && all.get(i).getView() != null) {
                return all.get(i);
            }
        }
        return null;
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private JSONObject bindCamera(String id, String name) throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", id).put("dev_type", 0).put("dev_name", id));
        return cloud.bindDevice(USER, id, name).put("device_capacities", "5f");
    }

    @Test
    public void deviceManagementSortsTheDevicesAndMakesAGroup() throws Exception {
        bindCamera("cam1", "Porch");
        bindCamera("cam2", "Garden");
        MainActivity main = start(MainActivity.class, new Intent());
        ListView home = main.findViewById(R.id.dev_list);
        await(() -> ((HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter().getCount() == 2);
        main.findViewById(R.id.container_dev_mgr).performClick();
        StandardActivity host = start(StandardActivity.class, shadowOf(main).getNextStartedActivity());
        Fragment sort = top(host);
        assertTrue(sort instanceof DeviceSortFragment);
        Screens.bar(host, "<-", "Device Manager", "Order");
        ListView devices = host.findViewById(R.id.lv_sort_device_list);
        await(() -> devices.getAdapter().getCount() == 2);
        String first = rowText(devices, 0, R.id.tv_device_name), last = rowText(devices, 1, R.id.tv_device_name);

        // the order page: drag the last device up to the top and save
        DeviceOrderEditActivity order = openOrder(host);
        drag(order, 1, 0);
        assertEquals("Cancel", ((TextView) order.findViewById(R.id.text_left)).getText().toString());
        assertEquals("Save", ((TextView) order.findViewById(R.id.text_right)).getText().toString());
        order.findViewById(R.id.text_right).performClick();
        // the Home list reloads in the saved order
        ListView homeRows = new ListView(main);
        homeRows.setAdapter(((HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter());
        await(() -> last.equals(rowText(homeRows, 0, R.id.tv_device_name)));
        // reopened, the page shows that order; dragging the top device down puts it back
        order = openOrder(host);
        assertEquals(last, rowText(order.findViewById(R.id.lv_sort_device_list), 0, R.id.tv_device_name));
        drag(order, 0, 1);
        order.findViewById(R.id.text_right).performClick();
        await(() -> first.equals(rowText(homeRows, 0, R.id.tv_device_name)));

        // a new group of both cameras
        host.findViewById(R.id.item_add_cluster).performClick();
        Fragment add = top(host);
        assertTrue(add instanceof GroupAddFragment);
        ListView choices = add.getView().findViewById(R.id.list_view);
        await(() -> choices.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            choices.getAdapter().getView(i, null, choices).findViewById(R.id.item_rll).performClick();
        }
        add.getView().findViewById(R.id.item_group_name).performClick();
        Fragment name = top(host);
        assertTrue(name instanceof GroupNameFragment);
        ((EditText) name.getView().findViewById(R.id.et_group_name)).setText("Yard");
        assertEquals("Cancel", ((TextView) name.getView().findViewById(R.id.text_left)).getText().toString());
        assertEquals("Save", ((TextView) name.getView().findViewById(R.id.text_right)).getText().toString());
        name.getView().findViewById(R.id.text_right).performClick();
        top(host).getView().findViewById(R.id.text_right).performClick();
        await(() -> cloud.group(USER, "Yard") != null);
        assertEquals(new HashSet<>(Arrays.asList("cam1", "cam2")),
                new HashSet<>(Arrays.asList(cloud.group(USER, "Yard").getString("physical_ids").split("-"))));
    }

    @Test
    public void aGroupsLiveViewDrawsTheGroupsName() throws Exception {
        bindCamera("cam1", "Porch");
        bindCamera("cam2", "Garden");
        int[] made = {Integer.MIN_VALUE};
        DeviceApi.createGroup(true, "Yard", "cam1-cam2", (r, json) -> made[0] = r);
        await(() -> made[0] != Integer.MIN_VALUE);
        MainActivity main = start(MainActivity.class, new Intent());
        ListView home = main.findViewById(R.id.dev_list);
        ListView rows = new ListView(main);
        rows.setAdapter(await(() -> ((HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter()));
        int group = await(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                if ("Yard".equals(rowText(rows, i, R.id.tv_device_name))) return i;
            }
            return null;
        });
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen opened on its own
        }
        rows.getAdapter().getView(group, null, rows).findViewById(R.id.ll_play_live).performClick();
        MultiCameraPlayActivity live = Screens.open(MultiCameraPlayActivity.class);
        assertEquals("Yard", Screens.title(Screens.bar(live)));
    }

    private static DeviceOrderEditActivity openOrder(StandardActivity host) throws Exception {
        com.cydedex.ui.devset.DeviceSettingFragmentTest.clickMenuItem(host, 0x0C);
        return start(DeviceOrderEditActivity.class, shadowOf(host).getNextStartedActivity());
    }

    /** Drags a row of the order page by touch: press it long, move, lift over another row. */
    private static void drag(DeviceOrderEditActivity order, int from, int to) {
        ListView rows = order.findViewById(R.id.lv_sort_device_list);
        float x = rows.getWidth() / 2f, fromY = middle(rows, from), toY = middle(rows, to);
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x, toY, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    private static float middle(ListView rows, int position) {
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        return (row.getTop() + row.getBottom()) / 2f;
    }

    @Test
    public void homeSettingsKeepTheChosenPicture() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.ll_weather).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        HomeSettingActivity settings = start(HomeSettingActivity.class, open);
        Screens.bar(settings, "<-", "Home Settings");
        RecyclerView pictures = settings.findViewById(R.id.mRc_pic);
        pictures.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.mPic_scence).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the choice is the signed-in user's: a new visit shows it marked
        RecyclerView again = start(HomeSettingActivity.class, open).findViewById(R.id.mRc_pic);
        for (int i = 0; i < 4; i++) {
            View mark = again.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.mIv_select);
            assertEquals(i == 2, mark.getVisibility() == View.VISIBLE);
        }
    }

    /** The row's last tile offers a picture of one's own; a gallery that hands back no picture is told. */
    @Test
    public void homeSettingsOfferAPictureFromTheGallery() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.ll_weather).performClick();
        HomeSettingActivity settings = start(HomeSettingActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView pictures = settings.findViewById(R.id.mRc_pic);
        pictures.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        pictures.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.mPic_scence).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        TextView choose = (TextView) ((ViewGroup) sheet.getChildAt(0)).getChildAt(0);
        assertEquals("Choose a Photo", choose.getText().toString());
        choose.performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("Failed to save the home settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sceneModesMakeAModeAndItsSchedule() throws Exception {
        bindCamera("cam1", "Porch");
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.container_scene_mode).performClick();
        SceneModeActivity modes = start(SceneModeActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = modes.findViewById(R.id.lv_mode);
        int before = list.getAdapter().getCount();

        modes.findViewById(R.id.item_add_mode).performClick();
        CreateNewModeActivity create = start(CreateNewModeActivity.class, shadowOf(modes).getNextStartedActivity());
        ((InputEditTextView) create.findViewById(R.id.edit_new_name)).getEditText().setText("Party");
        create.findViewById(R.id.button_next).findViewById(R.id.loading_btn_txt).performClick();
        await(() -> top(create) instanceof ModeDeviceListFragment);
        // the list of modes reloads with the new one (event 27)
        await(() -> list.getAdapter().getCount() == before + 1);
        int party = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            party = "Party".equals(((ModeInfo) list.getAdapter().getItem(i)).mode_name) ? i : party;
        }
        // a custom mode (not built-in 0 or 1) lists the account's camera; its notifications go off in the mode
        int modeType = ((ModeInfo) list.getAdapter().getItem(party)).mode_type;
        assertTrue(modeType > 1);
        ListView devices = top(create).getView().findViewById(R.id.lv_device);
        await(() -> devices.getAdapter().getCount() == 1);
        devices.performItemClick(null, 0, 0);
        await(() -> top(create) instanceof ModeDeviceSwitchFragment);
        top(create).getView().findViewById(R.id.item_notification_turn_off).performClick();
        create.onBackPressed();
        await(() -> top(create) instanceof ModeDeviceListFragment);
        top(create).getView().findViewById(R.id.button_save).findViewById(R.id.loading_btn_txt).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        await(() -> ShadowDialog.getLatestDialog() != saving);     // saved: the schedule question
        final List[] inMode = {null};
        DeviceApi.getDeviceModeList(null, modeType, (code, data) -> inMode[0] = data);
        await(() -> inMode[0] != null);
        assertEquals(0, ((PushAlarmItem) inMode[0].get(0)).alarm_push);

        list.performItemClick(null, party, party);
        Fragment infos = top(modes);
        assertTrue(infos instanceof SceneModeInfosFragment);
        ListView schedules = infos.getView().findViewById(R.id.lv_schedule);
        await(() -> schedules.getAdapter() != null && schedules.getAdapter().getCount() > 0);
        schedules.performItemClick(null, schedules.getAdapter().getCount() - 1, 0);
        Fragment add = top(modes);
        assertTrue(add instanceof ScheduleAddFragment);
        add.getView().findViewById(R.id.tv_date_mon).performClick();
        add.getView().findViewById(R.id.text_right).performClick();
        await(() -> cloud.schedules(USER).size() == 1);
        assertEquals(modeType, cloud.schedules(USER).get(0).getInt("mode"));
    }

    /** A camera's mode settings page turns its notifications off in the built-in Away mode; that mode's
     * page lists the camera so, and its restore button gives the camera back the switches of a device left as it is. */
    @Test
    public void modeSettingsSwitchShowsInTheModeAndRestoreUndoesIt() throws Exception {
        JSONObject row = bindCamera("cam1", "Porch");
        DeviceModeSettingActivity settings = start(DeviceModeSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceModeSettingActivity.class)
                        .putExtra("extra_device_item", DeviceItem.createFromJson(row)));
        Fragment away = await(() -> {
            for (Fragment page : settings.getSupportFragmentManager().getFragments()) {
                if (page instanceof DeviceModeSettingsFragment && page.getArguments().getInt("extra_mode_type") == 0) {
                    return page;
                }
            }
            return null;
        });
        Screens.bar(settings, "<-", "Mode Settings"); // the host's bar alone: the mode pages in its pager add none
        ((TextTextItemView) away.getView().findViewById(R.id.item_alert)).getLoadingSwitchView().toggle();

        SceneModeActivity modes = start(SceneModeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SceneModeActivity.class).putExtra("extra_fragment", SceneModeFragment.class));
        ListView list = modes.findViewById(R.id.lv_mode);
        await(() -> list.getAdapter().getCount() == 2);     // a new account's built-in Away and Home
        int at = ((ModeInfo) list.getAdapter().getItem(0)).mode_type == 0 ? 0 : 1;
        list.performItemClick(null, at, at);
        ListView devices = top(modes).getView().findViewById(R.id.lv_device);
        await(() -> devices.getAdapter().getCount() == 1
                && "Notifications Turn Off".equals(rowText(devices, 0, R.id.tv_notification_status)));
        com.cydedex.Screens.click(modes, R.id.button_delete_or_restore);
        await(() -> "Notifications Turn On".equals(rowText(devices, 0, R.id.tv_notification_status)));
        assertEquals("Restored.", ShadowToast.getTextOfLatestToast());
    }

    /** Home's mode bar switches to a mode made on the cloud, and the camera takes that mode's switches:
     * off in its row in that mode, on again back in the built-in Home, whose page was never saved. */
    @Test
    public void homeModeBarSwitchesToAModeMadeOnTheCloud() throws Exception {
        bindCamera("cam1", "Porch").put("device_capacities", "5f:22"); // extend bit 1: it turns on and off
        JSONObject[] made = {null};
        LoginManager.createSceneMode("Party", (code, json) -> made[0] = json);
        LocalCloud.await(() -> made[0] != null);
        int party = made[0].getJSONObject("data").getInt("mode_type");
        int[] kept = {0};
        DeviceApi.setDeviceMode("cam1", 0, party, "device_on", 0, code -> kept[0]++);
        LocalCloud.await(() -> kept[0] == 1);
        MainActivity main = com.cydedex.Screens.main();
        ListView rows = new ListView(main);
        rows.setAdapter(((HeaderViewListAdapter) ((ListView) main.findViewById(R.id.dev_list)).getAdapter()).getWrappedAdapter());
        String off = main.getString(R.string.device_is_turnoff);
        await(() -> rows.getAdapter().getCount() == 1 && !off.equals(rowText(rows, 0, R.id.tv_status)));

        switchMode(main, "Party");
        assertEquals(party, cloudMode());
        await(() -> off.equals(rowText(rows, 0, R.id.tv_status)));
        switchMode(main, "Home");
        await(() -> !off.equals(rowText(rows, 0, R.id.tv_status)));
    }

    /** The mode the cloud holds as the account's current one. */
    private static int cloudMode() throws Exception {
        JSONObject[] config = {null};
        LoginManager.requestUserConfig((code, json) -> config[0] = json);
        LocalCloud.await(() -> config[0] != null);
        return config[0].getJSONObject("data").getInt("mode");
    }

    /** A new account's mode bar names the mode the cloud holds for it, and a tap on each other mode switches. */
    @Test
    public void aNewAccountsModeBarShowsTheCloudsModeAndSwitches() throws Exception {
        MainActivity main = com.cydedex.Screens.main();
        TextView current = main.findViewById(R.id.tv_mode);
        int held = cloudMode();
        await(() -> (held == 0 ? "Away" : "Home").equals(current.getText().toString()));
        switchMode(main, held == 0 ? "Home" : "Away");
        assertEquals(1 - held, cloudMode());
        switchMode(main, held == 0 ? "Away" : "Home");
        assertEquals(held, cloudMode());
    }

    /** The page of the mode in force (a new account's), saved with its camera off, turns the camera off at once. */
    @Test
    public void savingTheModeInForceSwitchesItsDevicesAtOnce() throws Exception {
        JSONObject row = bindCamera("cam1", "Porch").put("device_capacities", "5f:22");
        MainActivity main = com.cydedex.Screens.main();
        ListView rows = new ListView(main);
        rows.setAdapter(((HeaderViewListAdapter) ((ListView) main.findViewById(R.id.dev_list)).getAdapter()).getWrappedAdapter());
        String off = main.getString(R.string.device_is_turnoff);
        await(() -> rows.getAdapter().getCount() == 1 && !off.equals(rowText(rows, 0, R.id.tv_status)));
        main.findViewById(R.id.container_scene_mode).performClick();
        SceneModeActivity modes = start(SceneModeActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = modes.findViewById(R.id.lv_mode);
        await(() -> list.getAdapter().getCount() == 2);
        int current = ((ModeInfo) list.getAdapter().getItem(0)).isSelect ? 0 : 1;
        list.performItemClick(null, current, current);
        ListView devices = top(modes).getView().findViewById(R.id.lv_device);
        await(() -> devices.getAdapter().getCount() == 1);
        devices.performItemClick(null, 0, 0);
        await(() -> top(modes) instanceof ModeDeviceSwitchFragment);
        top(modes).getView().findViewById(R.id.item_camera_turn_off).performClick();
        modes.onBackPressed();
        await(() -> top(modes) instanceof SceneModeInfosFragment);
        top(modes).getView().findViewById(R.id.text_right).performClick();
        await(() -> row.getInt("device_on") == 0 && off.equals(rowText(rows, 0, R.id.tv_status)));
    }

    /** Taps a mode in Home's mode bar, which then names it as the current one. */
    private static void switchMode(MainActivity main, String name) throws Exception {
        RecyclerView bar = main.findViewById(R.id.scene_mode);
        View item = await(() -> {
            for (int i = 0; i < bar.getChildCount(); i++) {
                TextView each = bar.getChildAt(i).findViewById(R.id.tv_mode_name);
                if (name.equals(each.getText().toString())) {
                    return bar.getChildAt(i);
                }
            }
            return null;
        });
        item.findViewById(R.id.ll_mode).performClick();
        TextView current = main.findViewById(R.id.tv_mode);
        await(() -> name.equals(current.getText().toString()));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void discoveryPagePlaysAPublicCamera() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "pub1").put("dev_type", 0).put("dev_name", "Beach"));
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.riv_discovery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the discovery page calls NativeAPI.player("public", its camera)
        WebView page = find(main.findViewById(R.id.main_activity_content), WebView.class);
        WebViewBridge bridge = (WebViewBridge) shadowOf(page).getJavascriptInterface("NativeAPI");
        bridge.player("public", new JSONObject().put("physical_id", "pub1").put("device_type", 0)
                .put("device_name", "Beach").put("click", 7).toString());

        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscoveryPlayActivity.class.getName(), play.getComponent().getClassName());
        DiscoveryPlayActivity player = start(DiscoveryPlayActivity.class, play);
        assertEquals("Beach", ((TextView) player.findViewById(R.id.tv_public_device_location)).getText().toString());
        // the landscape player shows no bar: the activity hides the host's and the page has none
        assertEquals(0, Screens.bars(player).size());
        // the view is counted on the cloud, which answers the new total
        TextView views = player.findViewById(R.id.discovery_tv_click_count);
        await(() -> "1".equals(views.getText().toString()));
    }

    @Test
    public void helpOpensItsWebPageWithTheNativeBridge() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.riv_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.item_help).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserFragment.class, open.getSerializableExtra("extra_fragment"));
        StandardActivity host = start(StandardActivity.class, open);
        assertEquals(open.getStringExtra("load_title"), Screens.title(Screens.bar(host)));
        WebView page = find(host.findViewById(android.R.id.content), WebView.class);
        // the live-chat page of the signed-in session (no real host is called here)
        assertEquals(UrlConfig.liveChatUrl(), shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getUrl(), shadowOf(page).getLastLoadedUrl().contains("token=" + LoginManager.getToken()));
        WebViewBridge bridge = (WebViewBridge) shadowOf(page).getJavascriptInterface("NativeAPI");
        // the page asks for the session token, then closes itself
        assertEquals(LoginManager.getToken(), bridge.tokenid(false, ""));
        ((BrowserFragment.NativeApiBridge) bridge).close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    /** A pull of the Home list that a parent takes over (a cancel, not a release) springs back. */
    @Test
    public void aCancelledPullOfTheHomeListSpringsBack() throws Exception {
        bindCamera("cam1", "Porch");
        MainActivity main = start(MainActivity.class, new Intent());
        ListView home = main.findViewById(R.id.dev_list);
        await(() -> ((HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter().getCount() == 1);
        PullToRefreshLayout pull = main.findViewById(R.id.swipe_refresh_layout);
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        assertTrue(pull.pullDistance > 0);
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_CANCEL, 10, 400, 0));
        await(() -> pull.pullDistance == 0);
    }

    /** The Smartz home's red dot stays off for the newest alarm it has already shown. */
    @Test
    public void smartzHomeDotStaysOffForAnAlarmAlreadyShown() throws Exception {
        bindCamera("cam1", "Porch");
        cloud.addAlarm("cam1", new JSONObject().put("id", "a1"));
        UserPrefs.putUserString("key_alarm_id", "a1");
        HomeActivity home = start(HomeActivity.class, new Intent());
        TextView alert = home.findViewById(R.id.mTv_alert);
        String shown = home.getString(R.string.txt_fragmenta_alert);
        await(() -> shown.contentEquals(alert.getText()) && home.findViewById(R.id.mIvRed).getVisibility() == View.GONE);
    }

    /** The view of a page opened alone in the fragment host. */
    private static View page(Class<? extends Fragment> type) {
        return top(start(StandardActivity.class, new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", type))).getView();
    }

    @Test
    public void aGroupWithoutANameOrAScheduleWithoutADayIsRefusedBeforeTheCloud() throws Exception {
        page(GroupAddFragment.class).findViewById(R.id.text_right).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_group_name_cannot_be_null),
                ShadowToast.getTextOfLatestToast());

        View schedule = page(ScheduleAddFragment.class);
        schedule.findViewById(R.id.tv_date_mon).performClick();
        schedule.findViewById(R.id.tv_date_mon).performClick();
        schedule.findViewById(R.id.text_right).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_device_set_notify_schedule_seldate_tip),
                ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertTrue(cloud.schedules(USER).isEmpty());
    }

    /** A schedule saved at 9:00 in a zone with a half-hour offset (UTC+5:30) reaches the cloud as 3:30 UTC. */
    @Test
    public void aScheduleInAHalfHourZoneReachesTheCloudInUtc() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            View schedule = page(ScheduleAddFragment.class);
            android.widget.TimePicker picker = schedule.findViewById(R.id.time_picker);
            picker.setCurrentHour(9);
            picker.setCurrentMinute(0);
            schedule.findViewById(R.id.tv_date_mon).performClick();
            schedule.findViewById(R.id.text_right).performClick();
            await(() -> cloud.schedules(USER).size() == 1);
            assertEquals("3:30", cloud.schedules(USER).get(0).getString("start_time"));
            assertEquals(2, cloud.schedules(USER).get(0).getInt("repeat_day"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
