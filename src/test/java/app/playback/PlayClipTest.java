package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.cruise.AlertClipTipDialog;
import com.cydedex.engine.ServerEngine;
import com.cydedex.ui.activity.StandardActivity;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import account.LoginManager;
import app.http.LocalCloud;
import app.push.CydedexReceiver;
import app.util2.FileNameUtil;
import app.util2.StorageUtils;

/** A clip of a cloud recording is asked of the cloud, and once the cloud has made it and the access server has announced it, downloaded for saving;
 * saving it shows the alert's cover. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class PlayClipTest {
    private CloudServer cloud;
    private ActivityController<StandardActivity> screen;

    @Before
    public void signIn() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret");
        cloud.addHardware(new JSONObject().put("device_id", "CAM1").put("dev_type", 0).put("dev_name", "Porch"));
        cloud.bindDevice("ann@example.com", "CAM1", "Porch");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        LocalCloud.await(() -> result[0] != Integer.MIN_VALUE);
    }

    @After
    public void stop() {
        if (screen != null) screen.pause().stop().destroy();
        cloud.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clipIsRequestedThenDownloaded() throws Exception {
        // the server connection MainActivity's receiver makes once the network is there
        new CydedexReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalCloud.await(ServerEngine.getInstance()::isConnected);
        long start = 1_700_000_000_000L;
        // as the playback bar's clip dialog starts it, 30 s with the time stamp and the alert's cover
        String cover = app.util2.UrlUtils.buildUrlWithToken(com.cydedex.Screens.cloudPicture(0x2060D0));
        android.app.Activity playback = Robolectric.setupActivity(android.app.Activity.class);
        PlayClipFragment.startWithAlertCover(playback, "CAM1", "Porch", start, 0, 30, true, cover);
        Intent intent = shadowOf(playback).getNextStartedActivity();
        screen = Robolectric.buildActivity(StandardActivity.class, intent).setup();
        assertEquals(screen.get().getString(R.string.view_video), com.cydedex.Screens.title(com.cydedex.Screens.bar(screen.get())));
        LocalCloud.await(() -> cloud.clips().size() == 1);
        JSONObject clip = cloud.clips().get(0);
        assertEquals("CAM1", clip.getString("physical_id"));
        assertEquals(String.valueOf(start / 1000), clip.getString("start_time"));
        assertEquals("30", clip.getString("time_length"));

        // the cloud makes the clip, the access server announces it, and the page downloads it
        LocalCloud.await(() -> screen.get().findViewById(R.id.mBtnSavePhone).isEnabled());
        assertTrue(screen.get().findViewById(R.id.mBtnSaveValut).isEnabled());
        File saved = new File(StorageUtils.getDirPath("/examplecam/video/"), FileNameUtil.getFileNameFromUrl(clip.getString("video_url")) + ".mp4");
        assertEquals(30.0, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(saved)).getVideoTrack().getMeta().getTotalDuration(), 0.01);

        // saved to the phone (the page's camera known to the device list): the tip, shown at once,
        // takes the cover when it has loaded
        devadd.AddDeviceTestSupport.loadDevices();
        com.cydedex.Screens.click(screen.get(), R.id.mBtnSavePhone);
        AlertClipTipDialog tip = (AlertClipTipDialog) ShadowDialog.getLatestDialog();
        LocalCloud.await(() -> ((android.widget.ImageView) tip.findViewById(R.id.mIv)).getDrawable() != null);
    }
}
