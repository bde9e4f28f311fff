package com.cydedex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cydedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.prefs.DecodePrefs;

/**
 * The launch screen sends a user with no stored sign-in to the sign-in chooser, and a signed-in
 * user to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashTest {
    @Test
    public void newUserIsSentToStartScreen() throws Exception {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        // sign-ins of earlier tests in this JVM stay in the prefs store and LoginManager's cache
        DecodePrefs.getStore().commitString("mLoginInfo", "");
        java.lang.reflect.Field cached = account.LoginManager.class.getDeclaredField("loginInfo");
        cached.setAccessible(true);
        cached.set(null, null);
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    @Config(application = com.cydedex.CydedexApp.class)
    public void signedInUserGoesToTheMainScreen() throws Exception {
        cloudstub.CloudServer cloud = cloudstub.CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret");
        final int[] result = {Integer.MIN_VALUE};
        account.LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        for (int i = 0; i < 500 && result[0] == Integer.MIN_VALUE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, result[0]);
        DecodePrefs.putDecodeInt("key_show_app_guide_by_version_code", com.cydedex.CydedexApp.getVersionCode());

        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(com.cydedex.ui.MainActivity.class.getName(), next.getComponent().getClassName());
        cloud.stop();
    }

    @Test
    public void loginResultAfterLeavingIsIgnored() {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        controller.pause().stop().destroy();
        // the auto-login answer comes back after the user has left the screen
        controller.get().onLoginResult(0, null);
    }
}
