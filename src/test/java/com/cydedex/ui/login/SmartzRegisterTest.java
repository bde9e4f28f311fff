package com.cydedex.ui.login;

import static com.cydedex.Screens.await;
import static com.cydedex.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.UserInfo;
import com.cydedex.ui.smartz.RegisterActivity;
import com.cydedex.ui.smartz.ResidenceTypeActivity;
import com.cydedex.ui.smartz.TwoFactorTipActivity;
import com.cydedex.ui.smartz.VerifyCodeActivity;
import com.cydedex.ui.smartz.vertify.CodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import account.LoginManager;
import app.http.ErrorCodes;
import register.AccountHolder;

/**
 * The simple-layout sign-up, as far as it goes on the stand-in: the form has the cloud hold
 * the account and send its activation code, and the code typed into the four boxes activates it.
 * The sign-in that follows reloads the bundled default hosts, which a run does not reach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class SmartzRegisterTest {
    @Test
    public void formThenTheCodeBoxesActivateTheAccount() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        // StartActivity's Register opens this form for the simple-layout brands (not this build's)
        EmailRegisterActivitySmartz form = Robolectric.buildActivity(EmailRegisterActivitySmartz.class).setup().get();
        ((EditText) form.findViewById(R.id.register_edit_email)).setText("kim@example.com");
        ((EditText) form.findViewById(R.id.register_edit_password)).setText("secret123");
        ((EditText) form.findViewById(R.id.register_edit_repassword)).setText("secret123");
        ((CheckBox) form.findViewById(R.id.mCheckBox)).setChecked(true);
        assertTrue(form.findViewById(R.id.register_submit).isEnabled());
        click(form, R.id.register_submit);

        Intent next = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(VerifyCodeActivity.class.getName(), next.getComponent().getClassName());
        String code = cloud.lastCode("kim@example.com");
        assertFalse(cloud.hasAccount("kim@example.com"));
        // created, not started: once started, the screen polls sign-in on the default hosts every second
        VerifyCodeActivity verify = Robolectric.buildActivity(VerifyCodeActivity.class, next).create().get();
        CodeView boxes = verify.findViewById(R.id.mCodeView);
        for (char digit : code.toCharArray()) {
            int key = KeyEvent.KEYCODE_0 + digit - '0';
            boxes.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        await(() -> cloud.hasAccount("kim@example.com"));
        cloud.stop();
    }

    @Test
    public void boxTickedBeforeTheFieldsStillEnablesSubmit() {
        EmailRegisterActivitySmartz form = Robolectric.buildActivity(EmailRegisterActivitySmartz.class).setup().get();
        ((CheckBox) form.findViewById(R.id.mCheckBox)).setChecked(true);
        ((EditText) form.findViewById(R.id.register_edit_email)).setText("kim@example.com");
        ((EditText) form.findViewById(R.id.register_edit_password)).setText("secret123");
        ((EditText) form.findViewById(R.id.register_edit_repassword)).setText("secret123");
        assertTrue(form.findViewById(R.id.register_submit).isEnabled());
    }

    @Test
    public void aProfileTheCloudDoesNotAnswerShowsTheFailureAndStays() throws Exception {
        CloudServer cloud = signedInKim();
        AccountHolder.account.firstname = "Kim";
        // the connection drops before the profile goes out
        cloud.stop();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.next).performClick();

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ErrorCodes.getErrorMessage(-3), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void twoFactorTheCloudDoesNotSaveStaysOffHere() throws Exception {
        CloudServer cloud = signedInKim();
        LoginManager.getLoggedInfo().user.enable_2fa = "0";
        // the connection drops before the two-factor switch goes out
        cloud.stop();
        TwoFactorTipActivity tip = Robolectric.buildActivity(TwoFactorTipActivity.class).setup().get();
        tip.findViewById(R.id.next).performClick();

        // an update sent after it has its failure back, and so has the switch
        int[] after = {Integer.MIN_VALUE};
        LoginManager.updateUserInfo(new UserInfo(), r -> after[0] = r);
        await(() -> after[0] != Integer.MIN_VALUE);
        Thread.sleep(100);
        Screens.idle();
        assertEquals("0", LoginManager.getLoggedInfo().user.enable_2fa);
    }

    /** Kim registered and signed in on a cloud stand-in; returns the stand-in. */
    private static CloudServer signedInKim() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("kim@example.com", "secret123");
        int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("kim@example.com", "secret123", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        AccountHolder.ensureAccount();
        AccountHolder.account.email = "kim@example.com";
        return cloud;
    }

    @Test
    public void backOnTheResidenceScreenReturnsToTheRoleScreenBelow() {
        ResidenceTypeActivity residence = Robolectric.buildActivity(ResidenceTypeActivity.class).setup().get();
        residence.findViewById(R.id.mIv_back).performClick();
        assertTrue(residence.isFinishing());
        assertNull(shadowOf(residence).getNextStartedActivity());
    }
}
