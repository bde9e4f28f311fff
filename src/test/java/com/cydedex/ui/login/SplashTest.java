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

/** Job 2: the launch screen sends a user with no stored sign-in to the sign-in chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashTest {
    @Test
    public void newUserIsSentToStartScreen() throws Exception {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        // sign-ins of earlier tests in this JVM stay in the prefs store and LoginManager's cache
        DecodePrefs.getStore().putString2("mLoginInfo", "");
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
}
