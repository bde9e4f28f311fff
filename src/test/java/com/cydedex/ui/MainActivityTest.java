package com.cydedex.ui;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.ui.activity.WebActivity;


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

import account.LoginManager;
import app.database.DatabaseHelper;
import app.home.HomeFragment;
import app.http.LocalCloud;
import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import app.push.CydedexReceiver;
import discovery.play.DiscoveryFragment;

/**
 * The main screen (signed in on the cloud stand-in, primary brand): it opens on the Home tab with
 * the user's devices, its tab buttons swap the pages, and a tapped app notification is
 * routed to the page its redirect names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.cydedex.CydedexApp.class)
public class MainActivityTest {
    private CloudServer cloud;

    @Before
    public void signIn() throws Exception {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        // the first-run guide overlay is not what these tests look at
        DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        LocalCloud.await(() -> result[0] != Integer.MIN_VALUE);
    }

    @After
    public void stop() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Fragment shownTab(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.main_activity_content && f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private static PushAlarmInfo appNotification(int redirect, String url) {
        PushAlarmInfo alarm = new PushAlarmInfo();
        alarm.alarm_type = 37;
        alarm.redirect = redirect;
        alarm.redirect_url = url;
        alarm.title = "spring";
        return alarm;
    }

    @Test
    public void opensOnHomeAndTheTabButtonsSwapThePages() {
        MainActivity activity = start(new Intent());
        assertTrue(shownTab(activity) instanceof HomeFragment);
        assertTrue(activity.findViewById(R.id.riv_home).findViewById(R.id.tv).isSelected());

        activity.findViewById(R.id.riv_discovery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTab(activity) instanceof DiscoveryFragment);

        activity.findViewById(R.id.riv_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTab(activity) instanceof HomeFragment);
    }

    @Test
    public void discoveryTabShowsOnePageAfterTheScreenIsRebuilt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent());
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        controller.get().findViewById(R.id.riv_discovery).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        int tabs = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscoveryFragment && f.getView() != null) {
                tabs++;
                assertEquals(1, f.getChildFragmentManager().getFragments().size());
            }
        }
        assertTrue(tabs > 0);
    }

    @Test
    public void meTabDrawsItsBarAndNoRowThatDoesNothing() throws Exception {
        MainActivity activity = start(new Intent());
        activity.findViewById(R.id.riv_me).performClick();
        com.cydedex.Screens.bar(activity, "Me");
        assertFalse(activity.findViewById(R.id.item_tutorial).isShown());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void meTabsRowsScrollUnderItsBarToLogOutOnASmallScreen() throws Exception {
        MainActivity activity = start(new Intent());
        activity.findViewById(R.id.riv_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View logout = activity.findViewById(R.id.item_logout);
        View rows = (View) logout.getParent().getParent();
        // a finger drags the rows up, from near the bottom to the top, till they end
        for (int i = 0; i < 5 && rows.canScrollVertically(1); i++) {
            Screens.touch(activity, rows, 20, rows.getHeight() - 5, MotionEvent.ACTION_DOWN);
            for (int y = rows.getHeight() - 25; y > 0; y -= 20) {
                Screens.touch(activity, rows, 20, y, MotionEvent.ACTION_MOVE);
            }
            Screens.touch(activity, rows, 20, 0, MotionEvent.ACTION_UP);
        }
        Screens.tap(activity, logout);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dlg_more_logoutmessage), message.getText().toString());
    }

    @Test
    public void homeListsTheUsersDevices() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "cam1").put("dev_type", 0).put("dev_name", "IPC"));
        cloud.bindDevice("ann@example.com", "cam1", "Porch");
        MainActivity activity = start(new Intent());

        ListView list = activity.findViewById(R.id.dev_list);
        await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
        // the adapter's getItem gives nothing: the row shows the device's name
        View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
        assertEquals("Porch", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void notificationWithAPageRedirectOpensThatPageWithItsCampaign() {
        Intent tap = new Intent().putExtra("alarm_info", appNotification(15, "https://example.com/offer"));
        MainActivity activity = start(tap);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("load_url").startsWith("https://example.com/offer?utm_campaign=spring&"));
    }

    @Test
    public void notificationTitleWithASpaceIsOneEncodedCampaign() {
        PushAlarmInfo alarm = appNotification(15, "https://example.com/offer");
        alarm.title = "spring sale";
        MainActivity activity = start(new Intent().putExtra("alarm_info", alarm));

        String url = shadowOf(activity).getNextStartedActivity().getStringExtra("load_url");
        assertTrue(url, url.startsWith("https://example.com/offer?utm_campaign=spring+sale&"));
    }

    @Test
    public void notificationToTheDiscoveryTabLoadsItsPageWithTheCampaign() {
        MainActivity activity = start(new Intent().putExtra("alarm_info", appNotification(3, "")));

        Fragment tab = shownTab(activity);
        assertTrue(tab instanceof DiscoveryFragment);
        Fragment page = tab.getChildFragmentManager().getFragments().get(0);
        String url = page.getArguments().getString("load_url");
        assertTrue(url, url.startsWith(UrlConfig.discoveryUrl() + "&utm_campaign=spring&"));
    }

    /** With the token no longer valid, a connectivity change has the main screen's receiver sign in
     * again once its 200 ms delay has passed, not at once. */
    @Test
    public void aConnectivityChangeSignsInAgainAfterItsDelay() throws Exception {
        LoginManager.logout(RuntimeEnvironment.getApplication());
        new CydedexReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // time enough for a sign-in sent at once to be answered
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(LoginManager.hasValidToken());

        await(LoginManager::hasValidToken);
    }
}
