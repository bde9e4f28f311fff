package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.http.LocalCloud;
import app.http.UrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

/** E-mail sign-in against a local cloud: the request sent, and the token kept or refused. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void signInKeepsTheTokenAndSendsTheHashedPassword() throws Exception {
        cloud.signIn();

        assertTrue(LoginManager.hasValidToken());
        assertEquals("tok-1", LoginManager.getToken());
        assertEquals("u1", LoginManager.getUserId());
        String sent = cloud.received.get(UrlConfig.userLoginPath).get("password");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("secret".getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sent);
        assertEquals("ann@example.com", cloud.received.get(UrlConfig.userLoginPath).get("email"));
    }

    @Test
    public void refusedSignInReportsTheCodeAndKeepsNoToken() throws Exception {
        LoginManager.logout(RuntimeEnvironment.getApplication());
        cloud.reply(UrlConfig.userLoginPath, "{\"result\":\"100000003\"}");
        final int[] code = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("bob@example.com", "wrong", "", "", (result, json) -> code[0] = result);
        LocalCloud.await(() -> code[0] != Integer.MIN_VALUE);

        assertEquals(100000003, code[0]);
        assertFalse(LoginManager.hasValidToken());
        assertNull(LoginManager.getToken());
    }
}
