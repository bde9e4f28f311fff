package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import account.LoginManager;
import app.database.DatabaseHelper;
import app.prefs.DecodePrefs;
import app.util2.StorageUtils;
import cloudstub.CloudServer;

/**
 * Job 49: Me -> Cloud memory opens the cloud-disk page; its "download" call on the MVAPI bridge
 * (the file's JSON, then its id) fetches the file from the cloud disk into the cloud-memory folder,
 * and the page's transfer list then shows it done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class CloudFileFragmentTest {
    private CloudServer cloud;

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    @Test
    public void pageDownloadFetchesTheFileFromTheCloudDisk() throws Exception {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
        cloud = CloudServer.start().pointUrlConfig();
        String ann = cloud.registerAccount("ann@example.com", "secret");
        byte[] body = new byte[9001];
        new Random(3).nextBytes(body);
        cloud.putDiskFile("ann@example.com", "f1", body);
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), ann);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = open(MainActivity.class, new Intent()).get();
        main.findViewById(R.id.riv_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.item_cloud_memory).performClick();
        StandardActivity page = open(StandardActivity.class, shadowOf(main).getNextStartedActivity()).get();
        WebView web = page.findViewById(R.id.web_client);
        CloudFileFragment.JsBridge bridge = (CloudFileFragment.JsBridge) shadowOf(web).getJavascriptInterface("MVAPI");

        String file = new JSONObject().put("name", "clip.mp4").put("size", "9001").put("hash", "X").toString();
        assertTrue(bridge.download(file, "f1"));
        File saved = new File(StorageUtils.getDirPath("/evdavel/cloudMemory/"), "clip.mp4");
        await(() -> bridge.getList().contains("\"state\":3"));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
    }

    private static <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        return controller;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
