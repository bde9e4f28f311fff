package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import app.prefs.DecodePrefs;

/** Job 56: the receiver CydedexApp registers at start, fed the broadcasts it listens for. */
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

    @Test
    public void invalidTokenSendsTheUserBackToSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        // the system starts the manifest's providers (Firebase's among them) with the process; Robolectric at first lookup
        app.getContentResolver().acquireContentProviderClient("com.cydedex.firebaseinitprovider").close();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));

        send(BrandConfig.tokenInvalidAction);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(DecodePrefs.getDecodeBoolean("run_after_exit", true));
    }

    @Test
    public void invalidTokenOnTheSignInScreenOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, StartActivity.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));

        send(BrandConfig.tokenInvalidAction);

        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
