package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloudstub.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Sign-up with the e-mailed code and e-mail sign-in, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        LoginManager.logout(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signInWithTheRightPasswordKeepsTheToken() throws Exception {
        String id = cloud.registerAccount("ann@example.com", "secret");
        // the stand-in keeps the MD5 hex of the password: a plain or empty one is refused
        assertEquals(0, signIn("ann@example.com", "secret"));

        assertTrue(LoginManager.hasValidToken());
        assertEquals(id, LoginManager.getUserId());
    }

    @Test
    public void refusedSignInReportsTheCodeAndKeepsNoToken() throws Exception {
        cloud.registerAccount("bob@example.com", "right");

        assertEquals(100000003, signIn("bob@example.com", "wrong"));
        assertFalse(LoginManager.hasValidToken());
        assertNull(LoginManager.getToken());
    }

    @Test
    public void passwordSignInWithNoStoredCertificateSignsIn() throws Exception {
        String id = cloud.registerAccount("dan@example.com", "secret");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByPhone("dan@example.com", "secret", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);

        assertEquals(0, result[0]);
        assertEquals(id, LoginManager.getUserId());
    }

    @Test
    public void registerNeedsTheCodeThatWasSentThenSignsIn() throws Exception {
        final String[] verifyId = {null};
        LoginManager.requestEmailVerify("cy@example.com", (result, id) -> verifyId[0] = id);
        await(() -> verifyId[0] != null);
        String code = cloud.lastCode("cy@example.com");

        assertEquals(100000005, register(verifyId[0], code.equals("000000") ? "111111" : "000000"));
        assertFalse(LoginManager.hasValidToken());
        // a right code registers and, with isLogin, signs the new account in
        assertEquals(0, register(verifyId[0], code));
        assertTrue(LoginManager.hasValidToken());
        assertEquals("cy@example.com", LoginManager.getEmail());
    }

    private int register(String verifyId, String code) throws Exception {
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.registerByEmail("cy@example.com", "pw", verifyId, code, "", "", "", 0, "", "", "", "", "",
                true, 0, (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        return result[0];
    }

    static int signIn(String email, String password) throws Exception {
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail(email, password, "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        return result[0];
    }

    /** Runs the main looper until done returns true (at most 30 s). */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
