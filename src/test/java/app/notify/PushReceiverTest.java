package app.notify;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cydedex.CydedexApp;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;

import account.LoginManager;
import app.database.DatabaseHelper;
import app.prefs.DecodePrefs;
import cloudstub.CloudServer;

/** The receiver CydedexApp registers at start, fed the broadcasts it listens for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class PushReceiverTest {

    private void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangeRecordsThatTheNetworkWentDown() {
        // recorded as up by CydedexApp at start
        assertTrue(DecodePrefs.getDecodeBoolean("key_network_available", false));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        send(ConnectivityManager.CONNECTIVITY_ACTION);

        assertFalse(DecodePrefs.getDecodeBoolean("key_network_available", true));
    }

    /** A token-invalid broadcast while no screen of the app is open (no running task) still sends the user to sign-in. */
    @Test
    public void tokenInvalidWithNoOpenScreenSendsTheUserToSignIn() {
        send(com.cydedex.BrandConfig.tokenInvalidAction);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next != null && StartActivity.class.getName().equals(next.getComponent().getClassName()));
        assertFalse(DecodePrefs.getDecodeBoolean("run_after_exit", true));
    }

    /** A request that meets a token the cloud has ended (the account signed out elsewhere) sends the user back to sign-in. */
    @Test
    public void aRequestWithAnEndedTokenSendsTheUserBackToSignIn() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        try {
            cloud.registerAccount("ann@example.com", "secret12");
            int[] result = {Integer.MIN_VALUE};
            LoginManager.loginByEmail("ann@example.com", "secret12", "", "", (r, json) -> result[0] = r);
            await(() -> result[0] != Integer.MIN_VALUE);
            new URL(cloud.url() + "/user/user_logout?token=" + LoginManager.getToken()).openStream().close();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            // the main screen's own requests meet the ended token
            await(() -> {
                Intent next = shadowOf(main).getNextStartedActivity();
                return next != null && StartActivity.class.getName().equals(next.getComponent().getClassName());
            });
            assertFalse(DecodePrefs.getDecodeBoolean("run_after_exit", true));
        } finally {
            DatabaseHelper.closeIfUnused();
            cloud.stop();
        }
    }
}
