package com.cydedex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.prefs.DecodePrefs;

import com.cydedex.ui.settings.test.TestModeActivity;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The sign-in chooser opens the login panel, then the e-mail login screen. */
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

    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Ten taps on the logo ask for the test password, which opens the test-mode switch. */
    @Test
    public void logoTapsAndThePasswordOpenTestModeWhichSwitchesToTestHosts() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).create().get();
        View logo = activity.findViewById(R.id.iv_smart_home_life);
        for (String typed : new String[]{"guess", "YOUR_TEST_MODE_PASSWORD"}) {
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            for (int i = 0; i < 9; i++) {
                logo.performClick();
            }
            assertEquals(before, ShadowDialog.getLatestDialog());
            logo.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            field(dialog.getWindow().getDecorView()).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestModeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestModeActivity testMode = Robolectric.buildActivity(TestModeActivity.class, next).setup().get();
        View toggle = testMode.findViewById(R.id.toggle_btn);
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(DecodePrefs.getDecodeBoolean("key_is_mode_debug", false));
        assertTrue(DecodePrefs.getDecodeBoolean("key_is_mode_vertify", false));
    }
}
