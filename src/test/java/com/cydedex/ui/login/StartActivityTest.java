package com.cydedex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 3: the sign-in chooser opens the login panel, then the e-mail login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class StartActivityTest {
    @Test
    public void loginThenEmailOpensEmailLogin() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        // Created only: onResume starts the endless welcome-picture cycle, which a paused looper
        // would run forever.
        StartActivity activity = controller.create().get();

        // the login button's own text view carries its click
        activity.findViewById(R.id.btn_login).findViewById(R.id.loading_btn_txt).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container_login_or_register).getVisibility());

        activity.findViewById(R.id.login_tv_email).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(EmailLoginActivity.class.getName(), next.getComponent().getClassName());
        // the panel goes back to the choice behind the opened screen
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_login_or_register).getVisibility());
    }
}
