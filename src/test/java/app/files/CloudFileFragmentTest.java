package app.files;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import org.json.JSONArray;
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

import account.LoginManager;
import app.database.DatabaseHelper;
import app.prefs.DecodePrefs;
import app.util2.StorageUtils;
import cloudstub.CloudServer;

/**
 * Me -> Cloud memory opens the cloud-disk page; its "download" call on the MVAPI bridge
 * (the file's JSON, then its id) fetches the file from the cloud disk into the cloud-memory folder,
 * and the page's transfer list then shows it done; "cancel" drops a download still waiting its turn.
 * Files picked for upload (its "selectFile" call, then the file picker) go up to the cloud disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class CloudFileFragmentTest {
    private CloudServer cloud;
    private StandardActivity page;
    private final byte[] body = new byte[9001];

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    /** Signs Ann in with the given cloud-disk files and opens Me -> Cloud memory; returns the page's bridge. */
    private CloudFileFragment.JsBridge openCloudMemory(String... ids) throws Exception {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
        new Random(3).nextBytes(body);
        cloud = CloudServer.start().pointUrlConfig();
        String ann = cloud.registerAccount("ann@example.com", "secret");
        for (String id : ids) {
            cloud.putDiskFile("ann@example.com", id, body);
        }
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
        page = open(StandardActivity.class, shadowOf(main).getNextStartedActivity()).get();
        WebView web = page.findViewById(R.id.web_client);
        return (CloudFileFragment.JsBridge) shadowOf(web).getJavascriptInterface("MVAPI");
    }

    private static String file(String name) throws Exception {
        return new JSONObject().put("name", name).put("size", "9001").put("hash", "X").toString();
    }

    /** A download's state as the page's transfer list gives it, or -1 when it is not listed. */
    private static int stateOf(CloudFileFragment.JsBridge bridge, String id) throws Exception {
        JSONArray list = new JSONObject(bridge.getList()).getJSONArray("download");
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.getJSONObject(i).getString("id"))) {
                return list.getJSONObject(i).getInt("state");
            }
        }
        return -1;
    }

    @Test
    public void pageDownloadFetchesTheFileFromTheCloudDisk() throws Exception {
        CloudFileFragment.JsBridge bridge = openCloudMemory("f1");
        assertTrue(bridge.download(file("clip.mp4"), "f1"));
        File saved = new File(StorageUtils.getDirPath("/evdavel/cloudMemory/"), "clip.mp4");
        await(() -> stateOf(bridge, "f1") == 3);
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aFileOver2GbWhoseNameIsTakenDownloadsUnderANewName() throws Exception {
        CloudFileFragment.JsBridge bridge = openCloudMemory("f4");
        File dir = new File(StorageUtils.getDirPath("/evdavel/cloudMemory/"));
        Files.write(new File(dir, "big.mp4").toPath(), "an older file".getBytes());
        String big = new JSONObject().put("name", "big.mp4").put("size", "3000000000").put("hash", "X").toString();
        assertTrue(bridge.download(big, "f4"));
        await(() -> stateOf(bridge, "f4") == 3);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "big(1).mp4").toPath()));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        CloudFileFragment.JsBridge bridge = openCloudMemory("f2", "f3");
        bridge.download(file("first.mp4"), "f2");
        bridge.download(file("second.mp4"), "f3");
        assertEquals("200", bridge.cancel("f3"));
        await(() -> stateOf(bridge, "f2") == 3);
        assertEquals(9, stateOf(bridge, "f3"));
        assertFalse(new File(StorageUtils.getDirPath("/evdavel/cloudMemory/"), "second.mp4").exists());
    }

    @Test
    public void pickedFilesUploadToTheCloudDiskAndComeBackWhole() throws Exception {
        CloudFileFragment.JsBridge bridge = openCloudMemory();
        File phone = Environment.getExternalStorageDirectory();
        byte[] note = "shopping list".getBytes();
        Files.write(new File(phone, "note.txt").toPath(), note);
        Files.write(new File(phone, "photo.jpg").toPath(), body);
        bridge.selectFile("explorer", 2, "*.txt,*.jpg", 0, true, "", "picked");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        LFilePickerActivity picker = Robolectric.buildActivity(LFilePickerActivity.class, pick).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals("note.txt") || list.getItemAtPosition(i).equals("photo.jpg")) {
                shadowOf(list).performItemClick(i);
            }
        }
        root.getChildAt(1).performClick();
        shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // the page's upload list shows both done; each comes back from the cloud disk as it was
        JSONArray uploads = await(() -> {
            JSONArray u = new JSONObject(bridge.getList()).getJSONArray("upload");
            boolean done = u.length() == 2 && u.getJSONObject(0).getInt("state") == 3;
            return done && u.getJSONObject(1).getInt("state") == 3 ? u : null;
        });
        for (int i = 0; i < 2; i++) {
            JSONObject up = uploads.getJSONObject(i);
            String name = up.getString("name");
            bridge.download(up.toString(), up.getString("id"));
            await(() -> stateOf(bridge, up.getString("id")) == 3);
            File saved = new File(StorageUtils.getDirPath("/evdavel/cloudMemory/"), name);
            assertArrayEquals(name, name.equals("note.txt") ? note : body, Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void filesPickedWithoutUploadAreHandedToThePage() throws Exception {
        CloudFileFragment.JsBridge bridge = openCloudMemory();
        Files.write(new File(Environment.getExternalStorageDirectory(), "note.txt").toPath(), "shopping list".getBytes());
        bridge.selectFile("explorer", 1, "*.txt", 0, false, "", "picked");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        LFilePickerActivity picker = Robolectric.buildActivity(LFilePickerActivity.class, pick).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals("note.txt")) {
                shadowOf(list).performItemClick(i);
            }
        }
        root.getChildAt(1).performClick();
        shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        String call = shadowOf((WebView) page.findViewById(R.id.web_client)).getLastEvaluatedJavascript();
        assertTrue(call, call != null && call.startsWith("picked(") && call.contains("note.txt"));
    }

    private static <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        return controller;
    }

}
