package com.cydedex.ui.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cydedex.AppResources;
import com.cydedex.AppVersionInfo;
import com.cydedex.CydedexApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.http.LocalCloud;
import app.http.UrlConfig;

/** Job 55: the upgrade download, and the check that offers only this app's own signed package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class UpgradeServiceTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aDownloadThatIsNotThisAppsPackageIsNotOfferedForInstall() throws Exception {
        cloud.reply("/app/latest.apk", "{\"not\":\"an apk\"}");
        // what the app-version check leaves for the service
        AppVersionInfo.mOnlineVersionName = "9.9";
        AppVersionInfo.mOnlineDownloadUrl = UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_ACCESS) + "/app/latest.apk";

        Robolectric.buildService(UpgradeService.class,
                new Intent().putExtra("is_force_upgrade_app", true)).create().startCommand(0, 1);

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String failed = app.getString(AppResources.string.txt_download_failed);
        LocalCloud.await(() -> failed.equals(text(shadowOf(manager).getNotification(16))));

        File saved = new File(AppVersionInfo.mLocalSavePath);
        assertTrue(saved.getName().endsWith("_9.9.apk"));
        assertTrue(saved.exists());
    }

    private static String text(Notification n) {
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
