package com.cydedex.ui.login;

import static com.cydedex.Screens.await;
import static com.cydedex.Screens.click;
import static com.cydedex.Screens.open;
import static com.cydedex.Screens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.FragmentActivity;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.register.RegisterBaseInfoFragment;
import com.cydedex.ui.login.register.RegisterLocationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import account.LoginManager;

/**
 * A new user registers with a phone number and the code the cloud sent to it, skips the
 * personal details, gives the location and is signed in with the number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class PhoneRegisterTest {
    @Test
    public void newUserRegistersByPhoneWithTheSentCodeAndIsSignedIn() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        // the register panel's phone item (this brand's Register button opens the e-mail form itself)
        start.findViewById(R.id.register_tv_phone).performClick();

        PhoneRegisterActivity phone = open(PhoneRegisterActivity.class);
        // typed after the country prefix "+1 " (the default country, United States)
        ((InputEditTextView) phone.findViewById(R.id.ce_phone_num)).getEditText().append("5551234567");
        ((InputEditTextView) phone.findViewById(R.id.pe_pwd)).setText("secret123");
        assertTrue(phone.findViewById(R.id.btn_verify_code).isEnabled());
        phone.findViewById(R.id.btn_verify_code).performClick();
        await(() -> !phone.verifyId.isEmpty());
        ((InputEditTextView) phone.findViewById(R.id.ce_verify_code)).setText(cloud.lastCode("1-5551234567"));
        click(phone, R.id.btn_submit);

        FragmentActivity steps = (FragmentActivity) await(Screens::next);
        assertTrue(page(steps) instanceof RegisterBaseInfoFragment);
        shadowOf(steps).clickMenuItem(13); // Skip
        await(() -> page(steps) instanceof RegisterLocationFragment);
        click(steps, R.id.register_submit);

        assertEquals(IntroduceActivity.class, await(Screens::next).getClass());
        assertTrue(LoginManager.hasValidToken());
        assertEquals("5551234567", LoginManager.getPhoneNumber());
        cloud.stop();
    }
}
