package app.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import account.LoginManager;
import app.database.DatabaseHelper;
import cloudstub.CloudServer;
import devadd.AddDeviceTestSupport;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.settings.AuthSettingActivity;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Me > Settings lists the app settings, and a row opens its page in the fragment host; two-step security. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class SettingsFragmentTest {
    private static StandardActivity settings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", SettingsFragment.class);
        ActivityController<StandardActivity> controller = Robolectric.buildActivity(StandardActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    @Test
    public void aboutRowOpensAboutPage() {
        StandardActivity activity = settings();

        activity.findViewById(R.id.item_about).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StandardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AboutFragment.class, next.getSerializableExtra("extra_fragment"));
    }

    /** About > Rate on a phone without an app store: nothing opens, and the page stays. */
    @Test
    public void rateWithoutAnAppStoreKeepsTheAboutPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", AboutFragment.class);
        ActivityController<StandardActivity> controller = Robolectric.buildActivity(StandardActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        StandardActivity about = controller.setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // nothing answers market://

        about.findViewById(R.id.item_rate).performClick();

        assertFalse(about.isFinishing());
    }

    /** A new account's two-step page opens off; turned on, it verifies a security address with the
     * mailed code, and the cloud then asks a sign-in for the security step. */
    @Test
    public void twoStepSecurityIsTurnedOnWithAVerifiedAddress() throws Exception {
        CloudServer cloud = AddDeviceTestSupport.signedInCloud();
        try {
            StandardActivity settings = settings();
            settings.findViewById(R.id.item_two_factor_auth).performClick();
            ActivityController<StandardActivity> authPage = Robolectric.buildActivity(StandardActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup();
            StandardActivity auth = authPage.get();
            assertEquals(View.VISIBLE, auth.findViewById(R.id.mTv_tip).getVisibility());

            ((LoadingSwitch) auth.findViewById(R.id.mLoadingSwitch)).toggle();   // no address yet: its set-up opens
            AuthSettingActivity setup = Robolectric.buildActivity(AuthSettingActivity.class,
                    shadowOf(auth).getNextStartedActivity()).setup().get();
            assertEquals(View.GONE, setup.findViewById(R.id.mTvError).getVisibility());   // no code sent yet
            ((InputEditTextView) setup.findViewById(R.id.mEtEmail)).setText("safe@example.com");
            setup.findViewById(R.id.bt_resend).performClick();
            TextView tip = setup.findViewById(R.id.mTvTip);
            Screens.await(() -> tip.getText().toString().contains("safe@example.com"));
            assertEquals("Verification codes are sent to safe@example.com when you sign in on a new phone.", tip.getText().toString());
            ((InputEditTextView) setup.findViewById(R.id.mEtCode)).setText(cloud.lastCode("safe@example.com"));
            Screens.click(setup, R.id.verify_submit);
            Screens.await(setup::isFinishing);

            int[] again = {Integer.MIN_VALUE};
            Screens.await(() -> "1".equals(LoginManager.getLoggedInfo().user.enable_2fa));
            // back on the page, turning it off first asks, saying what that does
            authPage.pause().resume();
            ((LoadingSwitch) auth.findViewById(R.id.mLoadingSwitch)).toggle();
            TextView question = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("Turn off two-factor authentication? Signing in on a new phone will no longer ask for a code sent to "
                    + "your security email.", question.getText().toString());
            LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> again[0] = r);
            Screens.await(() -> again[0] != Integer.MIN_VALUE);
            assertEquals(401, again[0]);
        } finally {
            cloud.stop();
            DatabaseHelper.closeIfUnused();
        }
    }

    /** The address the code was mailed to is the one kept, though the field was edited before the code went in. */
    @Test
    public void twoStepSecurityKeepsTheAddressTheCodeWentTo() throws Exception {
        CloudServer cloud = AddDeviceTestSupport.signedInCloud();
        try {
            AuthSettingActivity setup = Robolectric.buildActivity(AuthSettingActivity.class).setup().get();
            InputEditTextView email = setup.findViewById(R.id.mEtEmail);
            email.setText("safe@example.com");
            setup.findViewById(R.id.bt_resend).performClick();
            TextView tip = setup.findViewById(R.id.mTvTip);
            Screens.await(() -> tip.getText().toString().contains("safe@example.com"));
            email.setText("other@example.com");
            ((InputEditTextView) setup.findViewById(R.id.mEtCode)).setText(cloud.lastCode("safe@example.com"));
            Screens.click(setup, R.id.verify_submit);
            Screens.await(setup::isFinishing);
            assertEquals("safe@example.com", LoginManager.getLoginInfo().user.security_email);
            assertEquals("safe@example.com", shadowOf(setup).getResultIntent().getStringExtra("data"));
        } finally {
            cloud.stop();
            DatabaseHelper.closeIfUnused();
        }
    }
}
