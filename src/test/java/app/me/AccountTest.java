package app.me;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cloudstub.CloudServer;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import account.LoginManager;
import app.database.DatabaseHelper;
import app.playback2.CameraPlayLauncher;
import app.prefs.DecodePrefs;

/** A signed-in user: log out from the Me tab and forced offline, edit the nickname, change the
 * password, on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class AccountTest {
    private CloudServer cloud;
    private String token;

    @Before
    public void signIn() throws Exception {
        DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret12");
        int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret12", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        token = LoginManager.getToken();
    }

    @After
    public void stop() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private static Intent nextStarted(Activity from) throws Exception {
        Intent[] next = {null};
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private MainActivity meTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.riv_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen opened on its own
        }
        return main;
    }

    /** The stand-in's answer to a signed-in request with the given token. */
    private JSONObject ask(String path) throws Exception {
        try (InputStream in = new URL(cloud.url() + path + "?token=" + token).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToTheStartScreen() throws Exception {
        MainActivity main = meTab();
        main.findViewById(R.id.item_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = nextStarted(main);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("1002", ask("/user/startup_info").getString("result"));
        assertNull(LoginManager.getToken());

        // a request still under way meets the ended token: on the start screen, its broadcast opens nothing more
        Robolectric.buildActivity(StartActivity.class, next).create();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the last sign-in page, which the start screen reopens once the logout has kept the e-mail
        }
        main.sendBroadcast(new Intent(BrandConfig.tokenInvalidAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void newNicknameReachesTheCloudAndTheAccountPage() throws Exception {
        MainActivity main = meTab();
        main.findViewById(R.id.item_user).performClick();
        StandardActivity host = Robolectric.buildActivity(StandardActivity.class, nextStarted(main)).setup().get();
        assertEquals("My Account", Screens.title(Screens.bar(host)));
        host.findViewById(R.id.item_nickname).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the page's own title bar stands alone: the host's is not shown over it
        assertEquals("Nickname", Screens.title(Screens.bar(host)));

        ((InputEditTextView) host.findViewById(R.id.nicename_username)).setText("Annie");
        View save = host.findViewById(R.id.fragment_content).findViewById(R.id.text_right);
        assertTrue(save.isEnabled());
        save.performClick();

        await(() -> "Annie".equals(ask("/user/startup_info").getJSONObject("data").optString("nick_name")));
        await(() -> host.findViewById(R.id.nicename_username) == null);
        TextTextItemView item = host.findViewById(R.id.item_nickname);
        assertEquals("Annie", item.getValueView().getText().toString());
        assertFalse(host.isFinishing());
        assertNotNull(LoginManager.getUserInfo());
    }

    /** Me > Settings > change password: the page closes once the cloud takes it, the session goes on
     * with the new token (the old one ended) and the new password signs in. */
    @Test
    public void changedPasswordClosesThePageAndSignsIn() throws Exception {
        MainActivity main = meTab();
        main.findViewById(R.id.item_settings).performClick();
        StandardActivity settings = Robolectric.buildActivity(StandardActivity.class, nextStarted(main)).setup().get();
        // the title set on the host's bar is drawn beside its back arrow
        assertEquals("Settings", Screens.title(Screens.bar(settings)));
        assertNotNull(Screens.bar(settings).getNavigationIcon());
        settings.findViewById(R.id.item_change_password).performClick();
        StandardActivity page = Robolectric.buildActivity(StandardActivity.class, nextStarted(settings)).setup().get();
        ((InputEditTextView) page.findViewById(R.id.edit_current_pwd)).setText("secret12");
        ((InputEditTextView) page.findViewById(R.id.edit_new_pwd)).setText("newpass12");
        ((InputEditTextView) page.findViewById(R.id.edit_confirm_pwd)).setText("newpass12");
        page.findViewById(R.id.fragment_content).findViewById(R.id.text_right).performClick();

        await(page::isFinishing);
        assertEquals("1002", ask("/user/startup_info").getString("result"));
        token = LoginManager.getToken();
        assertEquals("ok", ask("/user/startup_info").getString("result"));
        int[] again = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "newpass12", "", "", (r, json) -> again[0] = r);
        await(() -> again[0] != Integer.MIN_VALUE);
        assertEquals(0, again[0]);
    }

    @Test
    public void forcedOfflineOnTheLiveScreenAsksAndSignsInAgain() throws Exception {
        cloud.addHardware(new JSONObject().put("device_id", "cam1").put("dev_type", 0).put("dev_name", "IPC"));
        cloud.bindDevice("ann@example.com", "cam1", "Porch");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceItem camera = new DeviceItem("cam1", 0);
        camera.physical_id = "cam1";
        camera.device_online = 1;
        camera.device_on = 1;
        camera.device_capacities = "5f";
        CameraPlayLauncher.launchCameraPlay(main, camera, 0, 0, 0L, 0, false);
        Intent play;
        do {
            play = nextStarted(main);
        } while (!play.getComponent().getClassName().equals(CameraPlayActivity.class.getName()));
        // created only: its live page (started with the screen) is the video part's
        CameraPlayActivity live = Robolectric.buildActivity(CameraPlayActivity.class, play).create().get();

        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the screens opened on their own
        }
        main.sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(live.getString(R.string.title_dlg_force_offline), message.getText().toString());
        assertFalse(LoginManager.hasValidToken());
        // "log in again" (the positive button) signs in anew and stays on the screen
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(LoginManager::hasValidToken);
        assertFalse(live.isFinishing());
    }
}
