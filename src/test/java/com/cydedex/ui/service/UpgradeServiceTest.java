package com.cydedex.ui.service;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppResources;
import com.cydedex.AppVersionInfo;
import com.cydedex.CydedexApp;
import com.cydedex.net.LoadRequest;
import com.cydedex.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import account.LoginManager;
import app.database.DatabaseHelper;
import app.prefs.DecodePrefs;
import cloudstub.CloudServer;

/**
 * A forced app upgrade. The sign-in asks for it; MainActivity's dialog has the app's version
 * check find the release and starts UpgradeService, which downloads the package and offers only this
 * app's own signed package for install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class UpgradeServiceTest {
    private static final Signature OURS = new Signature("3082aa01");
    private CloudServer cloud;
    private Application app;

    @Before
    public void signInWithAForcedUpgrade() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
        cloud = CloudServer.start().pointUrlConfig();
        cloud.publishApp(CydedexApp.getVersionCode() + 1, "9.9", "PK-release".getBytes(), true);
        cloud.registerAccount("ann@example.com", "secret");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{OURS};
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    /** Taps the dialog's download button and runs the service it starts; the package parses as archivePackage. */
    private UpgradeService download(Button button, String archivePackage) throws Exception {
        button.performClick();
        Intent started = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(UpgradeService.class.getName(), started.getComponent().getClassName());
        UpgradeService service = Robolectric.buildService(UpgradeService.class, started).create().startCommand(0, 1).get();
        PackageInfo archive = new PackageInfo();
        archive.packageName = archivePackage;
        archive.signatures = new Signature[]{OURS};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(AppVersionInfo.mLocalSavePath, archive);
        return service;
    }

    private static void startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        main.get().setTheme(AppResources.style.AppTheme);
        main.setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyThisAppsOwnPackageIsOfferedForInstall() throws Exception {
        startMain();
        Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

        UpgradeService failed = download(button, "com.example.other");
        String retry = app.getString(AppResources.string.force_upgrade_try_again);
        await(() -> retry.equals(button.getText().toString()));
        assertTrue(shadowOf(failed).isStoppedBySelf()); // the download has ended: the service too

        UpgradeService done = download(button, app.getPackageName());
        String install = app.getString(AppResources.string.force_upgrade_start_install);
        await(() -> install.equals(button.getText().toString()));
        assertTrue(shadowOf(done).isStoppedBySelf());
        assertEquals("PK-release", new String(Files.readAllBytes(new File(AppVersionInfo.mLocalSavePath).toPath())));

        button.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("application/vnd.android.package-archive", next.getType());
    }

    /** A download given no place to save it still lands in a file, which the listener gets. */
    @Test
    public void aDownloadWithoutASavePathGivesAFile() throws Exception {
        Object[] got = {null, null};
        LoadRequest.AddDownloadTask(cloud.url() + "/app/download/9.9.apk", (r, file) -> {
            got[1] = file;
            got[0] = r;
        });
        await(() -> got[0]);
        assertEquals(0, got[0]);
        assertEquals("PK-release", new String(Files.readAllBytes(((File) got[1]).toPath())));
    }

    /** An app of the forced release's own version, signing in again, is asked for no upgrade: no dialog. */
    @Test
    public void anUpToDateAppGetsNoUpgradeDialog() throws Exception {
        cloud.publishApp(CydedexApp.getVersionCode(), CydedexApp.getVersionName(), "PK-same".getBytes(), true);
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
