package com.cydedex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.UserInfo;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.PhoneNumEditText;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.CountryCodeActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterCodeActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;
import com.cydedex.ui.settings.AuthLoginActivity;
import com.cydedex.ui.settings.AuthPhoneLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import account.LoginManager;
import app.http.ErrorCodes;
import app.prefs.DecodePrefs;

/** Signing in and resetting the password from the start screen, on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class, shadows = LocalHosts.class)
public class SignInTest {
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        signedOut();
        cloud = CloudServer.start().pointUrlConfig();
        LocalHosts.table = cloud.hostsTable().toString();
        cloud.registerAccount("ann@example.com", "secret12");
        // a returning user: the first-run guide of this version is seen
        DecodePrefs.putDecodeInt("key_show_app_guide_by_version_code", CydedexApp.getVersionCode());
    }

    /** No stored sign-in (an earlier test's would point the hosts at its own, stopped stand-in). */
    static void signedOut() throws Exception {
        LoginManager.clearLoginState();
        java.lang.reflect.Field cached = LoginManager.class.getDeclaredField("loginInfo");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @After
    public void stopCloud() {
        cloud.stop();
        DecodePrefs.removeDecodeValue("key_country_id"); // a region picked stays for the next sign-in, not the next test
    }

    /** Runs the main looper until done (at most 30 s). */
    static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The screen that {@code from} starts next (waiting for it), shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] next = {null};
        runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        ((InputEditTextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    static void press(Activity screen, int loadingBtn) {
        View button = screen.findViewById(loadingBtn).findViewById(R.id.loading_btn_txt);
        assertTrue(button.isEnabled());
        button.performClick();
    }

    private StartActivity start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        start.findViewById(R.id.btn_login).findViewById(R.id.loading_btn_txt).performClick();
        return start;
    }

    private EmailLoginActivity emailLogin(String password) throws Exception {
        StartActivity start = start();
        start.findViewById(R.id.login_tv_email).performClick();
        EmailLoginActivity login = next(start, EmailLoginActivity.class);
        Screens.bar(login, "<-", "Sign In");
        type(login, R.id.login_edit_email, "ann@example.com");
        type(login, R.id.login_edit_password, password);
        press(login, R.id.login_btn_submit);
        return login;
    }

    @Test
    public void emailLoginOpensTheMainScreen() throws Exception {
        EmailLoginActivity login = emailLogin("secret12");
        assertTrue("password masked", ((InputEditTextView) login.findViewById(R.id.login_edit_password))
                .getEditText().getTransformationMethod() instanceof PasswordTransformationMethod);
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("ann@example.com", LoginManager.getLoginEmail());
        assertTrue(LoginManager.hasValidToken());
    }

    @Test
    public void wrongPasswordShowsTheCloudsMessageAndStays() throws Exception {
        EmailLoginActivity login = emailLogin("wrong123");
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ErrorCodes.getErrorMessage(100000003), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void securityCodeStepSignsInWithTheMailedCode() throws Exception {
        signIn("ann@example.com", "secret12");
        turnOnTwoFactor("safe@example.com");

        EmailLoginActivity login = emailLogin("secret12");
        AuthLoginActivity auth = next(login, AuthLoginActivity.class);
        Screens.bar(auth, "<-", "Two-Factor Authentication");
        backToSignIn(auth, login, R.id.login_btn_submit);
        press(login, R.id.login_btn_submit);
        auth = next(login, AuthLoginActivity.class);
        assertTrue(((TextView) auth.findViewById(R.id.mTvEmail)).getText().toString().endsWith(".com to finish signing in."));
        String code = cloud.lastCode("safe@example.com");
        enterCode(auth, wrong(code));   // a wrong code: the screen says so and stays
        runUntil(() -> WRONG_CODE.equals(ShadowToast.getTextOfLatestToast()));
        enterCode(auth, code);
        next(auth, MainActivity.class);
        assertTrue(LoginManager.hasValidToken());
    }

    /** The code screen asks for a new code with "Resend"; its Back leaves it for the sign-in screen, ready again. */
    private static void backToSignIn(Activity auth, Activity login, int submit) {
        assertEquals("Resend", ((TextView) auth.findViewById(R.id.verify_submit).findViewById(R.id.loading_btn_txt)).getText().toString());
        auth.findViewById(R.id.mIv_back).performClick();
        assertTrue(auth.isFinishing());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(submit).findViewById(R.id.loading_btn_txt).isShown());
    }

    /** The signed-in account turns on two-factor sign-in with a security address, then signs out. */
    private static void turnOnTwoFactor(String mail) throws Exception {
        int[] done = {0};
        LoginManager.requestSecurityEmailVerify(mail, (r, id) -> done[0]++);
        UserInfo twoFactor = new UserInfo();
        twoFactor.enable_2fa = "1";
        LoginManager.updateUserInfo(twoFactor, r -> done[0]++);
        runUntil(() -> done[0] == 2);
        LoginManager.clearLoginState();
    }

    static final String WRONG_CODE = "The verification code is wrong.";

    /** Another six-digit code than the one sent. */
    static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    /** Types a code into the two-step screen's boxes, after clearing them. */
    private static void enterCode(AuthLoginActivity auth, String code) {
        View boxes = auth.findViewById(R.id.mCodeView);
        for (int i = 0; i < code.length(); i++) {
            boxes.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
        for (char digit : code.toCharArray()) {
            boxes.onKeyDown(KeyEvent.KEYCODE_0 + digit - '0', new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        }
    }

    /** Signs in through LoginManager as a screen does; the result code. */
    private static int signIn(String email, String password) throws Exception {
        int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail(email, password, "", "", (r, json) -> result[0] = r);
        runUntil(() -> result[0] != Integer.MIN_VALUE);
        return result[0];
    }

    private PhoneLoginActivity phoneLogin() throws Exception {
        cloud.registerPhoneAccount("1", "5551234567", "secret12");
        StartActivity start = start();
        start.findViewById(R.id.login_tv_phone).performClick();
        PhoneLoginActivity login = next(start, PhoneLoginActivity.class);
        Screens.bar(login, "<-", "Sign In");
        assertEquals("Phone number", String.valueOf(((PhoneNumEditText) login.findViewById(R.id.ce_phone_num)).getTextInputLayout().getHint()));
        ((PhoneNumEditText) login.findViewById(R.id.ce_phone_num)).getEditText().append("5551234567");
        return login;
    }

    @Test
    public void phoneLoginOpensTheMainScreen() throws Exception {
        PhoneLoginActivity login = phoneLogin();
        type(login, R.id.ce_pwd, "secret12");
        press(login, R.id.btn_submit);
        next(login, MainActivity.class);
        assertEquals("5551234567", LoginManager.getPhoneNumber());
        assertTrue(LoginManager.hasValidToken());
    }

    /** The region list's letter index, down its side, scrolls it to a touched letter (shown while touched), and a
     * region's row tapped fills the sign-in's region. */
    @Test
    public void regionIsPickedByTouchFromItsLetter() throws Exception {
        PhoneLoginActivity login = phoneLogin();
        login.findViewById(R.id.iet_country).performClick();
        CountryCodeActivity regions = next(login, CountryCodeActivity.class);
        View index = regions.findViewById(R.id.contact_list_sidebar);
        View bubble = regions.findViewById(R.id.contact_list_dialog);
        float letterS = index.getHeight() * 18.5f / 27; // "S" of A-Z and "#"
        Screens.touch(regions, index, index.getWidth() / 2f, letterS, MotionEvent.ACTION_DOWN);
        assertTrue(bubble.isShown());
        assertEquals("S", ((TextView) bubble).getText().toString());
        Screens.touch(regions, index, index.getWidth() / 2f, letterS, MotionEvent.ACTION_UP);
        assertFalse(bubble.isShown());
        View row = ((ListView) regions.findViewById(R.id.list_view)).getChildAt(0);
        assertEquals("Samoa", ((TextView) row.findViewById(R.id.item_country_name)).getText().toString());
        Screens.tap(regions, row);
        assertTrue(regions.isFinishing());
        shadowOf(login).receiveResult(regions.getIntent(), shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        assertEquals("Samoa", ((InputEditTextView) login.findViewById(R.id.iet_country)).getText().toString());
    }

    @Test
    public void regionFieldTakesATap() throws Exception {
        PhoneLoginActivity login = phoneLogin();
        Screens.tap(login, ((InputEditTextView) login.findViewById(R.id.iet_country)).getEditText());
        Intent picker = shadowOf(login).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals(CountryCodeActivity.class.getName(), picker.getComponent().getClassName());
    }

    @Test
    public void phoneSecurityCodeStepNamesTheAddressAndGoesBack() throws Exception {
        PhoneLoginActivity login = phoneLogin();
        AuthPhoneLoginActivity auth = phoneCodeStep(login);
        Screens.bar(auth, "<-", "Two-Factor Authentication");
        assertEquals("Enter the code sent to s***@example.com to finish signing in.", text(auth, R.id.mTvEmail));
        backToSignIn(auth, login, R.id.btn_submit);
    }

    /** Resend on the phone's code step says the code went out only when the cloud sent one, else what went wrong. */
    @Test
    public void phoneSecurityCodeResendSaysWhetherACodeWentOut() throws Exception {
        AuthPhoneLoginActivity auth = phoneCodeStep(phoneLogin());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));   // Resend waits a minute
        ShadowToast.reset();
        press(auth, R.id.verify_submit);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(auth.getString(R.string.tip_people_add_friend_has_post), ShadowToast.getTextOfLatestToast());

        cloud.stop();   // no answer this time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ShadowToast.reset();
        press(auth, R.id.verify_submit);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ErrorCodes.getErrorMessage(-3), ShadowToast.getTextOfLatestToast());
    }

    /** Signs the phone account in with two-step security on, up to its code step. */
    private AuthPhoneLoginActivity phoneCodeStep(PhoneLoginActivity login) throws Exception {
        int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByPhoneVerify("1", "5551234567", "secret12", "", "", (r, json) -> result[0] = r);
        runUntil(() -> result[0] != Integer.MIN_VALUE);
        turnOnTwoFactor("safe@example.com");
        type(login, R.id.ce_pwd, "secret12");
        press(login, R.id.btn_submit);
        return next(login, AuthPhoneLoginActivity.class);
    }

    @Test
    public void forgottenEmailPasswordIsResetWithTheMailedCode() throws Exception {
        StartActivity start = start();
        start.findViewById(R.id.login_tv_email).performClick();
        EmailLoginActivity login = next(start, EmailLoginActivity.class);
        type(login, R.id.login_edit_email, "ann@example.com");
        login.findViewById(R.id.login_text_forgetpwd).performClick();
        ForgotPwdEnterEmailActivity enterEmail = next(login, ForgotPwdEnterEmailActivity.class);
        Screens.bar(enterEmail, "<-", "Forgot Password");
        assertEquals("Enter your email and we will send you a verification code to reset your password.", text(enterEmail, R.id.tv_forget_tips));
        press(enterEmail, R.id.forget_next);
        ForgotPwdEnterCodeActivity enterCode = next(enterEmail, ForgotPwdEnterCodeActivity.class);
        Screens.bar(enterCode, "<-", "Forgot Password");
        assertEquals("We sent a verification code to ann@example.com.", text(enterCode, R.id.tv_forget_tips));
        assertEquals(View.GONE, enterCode.findViewById(R.id.tv_msg).getVisibility());   // nothing typed yet
        type(enterCode, R.id.iet_forget_code, wrong(cloud.lastCode("ann@example.com")));
        type(enterCode, R.id.iet_forget_new_pwd, "newpass12");
        press(enterCode, R.id.forget_sumbit);
        runUntil(() -> WRONG_CODE.equals(ShadowToast.getTextOfLatestToast()));
        type(enterCode, R.id.iet_forget_code, cloud.lastCode("ann@example.com"));
        press(enterCode, R.id.forget_sumbit);

        next(enterCode, EmailLoginActivity.class);
        assertEquals(0, signIn("ann@example.com", "newpass12"));
        assertEquals(100000003, signIn("ann@example.com", "secret12"));
    }

    @Test
    public void forgottenPhonePasswordIsResetWithTheTextedCode() throws Exception {
        PhoneLoginActivity login = phoneLogin();
        login.findViewById(R.id.tv_forgetpwd).performClick();
        PhoneResetPwdActivity reset = next(login, PhoneResetPwdActivity.class);
        Screens.bar(reset, "<-", "Forgot Password");
        reset.findViewById(R.id.iet_country).performClick();
        Screens.bar(next(reset, CountryCodeActivity.class), "<-", "Region");
        ((PhoneNumEditText) reset.findViewById(R.id.ce_phone_num)).getEditText().append("5551234567");
        type(reset, R.id.pe_pwd, "newpass12");
        reset.findViewById(R.id.btn_verify_code).performClick();
        // the answer reached the screen: its countdown runs
        runUntil(() -> !reset.findViewById(R.id.btn_verify_code).isEnabled());
        type(reset, R.id.ce_verify_code, cloud.lastCode("1-5551234567"));
        press(reset, R.id.btn_submit);

        runUntil(reset::isFinishing);
        int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByPhoneVerify("1", "5551234567", "newpass12", "", "", (r, json) -> result[0] = r);
        runUntil(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(0, result[0]);
    }

    /** The business screen offers the signed-in e-mail; a sign-in the portal doesn't take stays here. */
    @Test
    public void businessLoginThatFailsStaysWithItsMessage() throws Exception {
        signIn("ann@example.com", "secret12");
        // no portal answers here (its host is not this machine's): the request fails
        EmailBusinessLoginActivity login = Robolectric.buildActivity(EmailBusinessLoginActivity.class).setup().get();
        assertEquals("ann@example.com", ((InputEditTextView) login.findViewById(R.id.login_edit_email)).getText().toString());
        type(login, R.id.login_edit_password, "secret12");
        press(login, R.id.login_btn_submit);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong Email or Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetRefusesAMalformedAddressAndAWeakPassword() throws Exception {
        ForgotPwdEnterEmailActivity enterEmail = Robolectric.buildActivity(ForgotPwdEnterEmailActivity.class).setup().get();
        type(enterEmail, R.id.itv_forget_username, "ann@example");
        press(enterEmail, R.id.forget_next);
        assertEquals(enterEmail.getString(R.string.txt_start_account_error_email_addr), ShadowToast.getTextOfLatestToast());
        assertNull(cloud.lastCode("ann@example"));

        Intent codeStep = new Intent().putExtra("extra_email", "ann@example.com").putExtra("extra_token", "v1");
        ForgotPwdEnterCodeActivity enterCode = Robolectric.buildActivity(ForgotPwdEnterCodeActivity.class, codeStep).setup().get();
        type(enterCode, R.id.iet_forget_code, "123456");
        type(enterCode, R.id.iet_forget_new_pwd, "lettersonly");
        assertEquals(View.VISIBLE, enterCode.findViewById(R.id.tv_msg).getVisibility());
        assertFalse(enterCode.findViewById(R.id.forget_sumbit).findViewById(R.id.loading_btn_txt).isEnabled());
    }
}
