package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.R;
import com.cydedex.common.CalendarDate;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.indicator_seekbar.IndicatorSeekBar;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFlashActivity;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.ui.media.view.CameraPlaybackAlertView;
import com.cydedex.ui.media.view.ClipViewFragment;
import com.libcore.ZEventCode;

import java.lang.reflect.Field;
import java.util.SimpleTimeZone;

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
import org.robolectric.shadows.ShadowToast;

import account.LoginManager;
import app.http.LocalCloud;
import app.playback2.BasePlayFragment;
import app.playback2.CameraPlayLauncher;

/** Cloud and flashback: the cloud playback page of a camera with cloud storage plays its cloud
 * recording of today, and its flashback button replays that recording on the flashback screen, whose play
 * button pauses and resumes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class CloudPlaybackTest {
    private CloudServer cloud;
    private ActivityController<CameraPlayActivity> screen;
    private ActivityController<CameraPlayCloudFlashActivity> flashScreen;

    @Before
    public void signIn() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret");
        cloud.addHardware(new JSONObject().put("device_id", "CAM1").put("dev_type", 0).put("dev_name", "Porch").put("support_cvr", 1));
        cloud.bindDevice("ann@example.com", "CAM1", "Porch");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        LocalCloud.await(() -> result[0] != Integer.MIN_VALUE);
    }

    @After
    public void stop() {
        if (flashScreen != null) flashScreen.pause().stop().destroy();
        if (screen != null) screen.pause().stop().destroy();
        cloud.stop();
    }

    /** The cloud playback page of the camera, playing its recording of today. */
    private CloudPlaybackFragment2 playToday() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        cloud.addCloudRecording("CAM1", now - 600, now - 60);
        DeviceItem item = new DeviceItem("CAM1", 0);
        item.physical_id = "CAM1";
        item.device_name = "Porch";
        item.is_owner = 1;
        item.device_online = 1;
        item.device_on = 1;
        item.support_cvr = 1;
        item.device_capacities = "5f";
        CameraPlayLauncher.launchCameraPlay(RuntimeEnvironment.getApplication(), item, 0, 2, 0L, 0, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(CameraPlayActivity.class, intent).setup();
        LocalCloud.await(() -> screen.get().getFragment() instanceof CloudPlaybackFragment2);
        CloudPlaybackFragment2 page = (CloudPlaybackFragment2) screen.get().getFragment();
        LocalCloud.await(page::isPlaying);
        return page;
    }

    @Test
    public void cloudRecordingPlaysBack() throws Exception {
        CloudPlaybackFragment2 page = playToday();
        // flashback of the day shown on the timeline: its own screen replays the recording
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        page.portMediaView.findViewById(R.id.item_flash_back).performClick();
        Intent flash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraPlayCloudFlashActivity.class.getName(), flash.getComponent().getClassName());
        flashScreen = Robolectric.buildActivity(CameraPlayCloudFlashActivity.class, flash).setup();
        LocalCloud.await(() -> flashScreen.get().getFragment() instanceof FlashbackPlayFragment
                && ((FlashbackPlayFragment) flashScreen.get().getFragment()).isPlaying());
        // its play button pauses the replay, and a second tap resumes it
        FlashbackPlayFragment flashPage = (FlashbackPlayFragment) flashScreen.get().getFragment();
        Field player = BasePlayFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        VideoPlayer replay = (VideoPlayer) player.get(flashPage);
        View play = flashPage.getView().findViewById(R.id.iv_video_play);
        play.performClick();
        LocalCloud.await(() -> replay.getPlayState() == 4);
        play.performClick();
        LocalCloud.await(flashPage::isPlaying);
    }

    /** Flashback on a camera with if_cvr 2, tapped before any alarm was picked, opens the flashback screen. */
    @Test
    public void flashbackWithNoAlarmPickedOpensOnIfCvr2() throws Exception {
        CloudPlaybackFragment2 page = playToday();
        page.deviceItem.if_cvr = 2;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        page.portMediaView.findViewById(R.id.item_flash_back).performClick();
        Intent flash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraPlayCloudFlashActivity.class.getName(), flash.getComponent().getClassName());
    }

    /** More alarms pulled up under the alarm list leave the page's current alarm as it was. */
    @Test
    public void moreAlarmsLoadedKeepTheCurrentAlarm() throws Exception {
        long day = System.currentTimeMillis() / 1000 / 86400 * 86400;
        for (int i = 1; i <= 101; i++) {   // one more than the list's first page
            cloud.addAlarm("CAM1", new JSONObject().put("create_time", day + i * 60).put("cloud_playback", 1));
        }
        CloudPlaybackFragment2 page = playToday();   // its alarm list shows
        LocalCloud.await(() -> page.alarmItem != null);
        long current = page.alarmItem.create_time;
        CameraPlaybackAlertView alerts = page.portTimeView.getmAlertView();
        Field pull = CameraPlaybackAlertView.class.getDeclaredField("refreshListener");
        pull.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2) pull.get(alerts)).onPullUpToRefresh(null);
        LocalCloud.await(() -> alerts.getList().size() == 101);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(current, page.alarmItem.create_time);
    }

    /** The flashback screen of an old-platform camera, closed before the old platform connects,
     * reports no later connection failure. */
    @Test
    public void closedFlashbackScreenReportsNoLaterConnectFailure() throws Exception {
        DeviceItem item = new DeviceItem("OLD1", 0);   // no capacities: an old-platform camera
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPlayCloudFlashActivity.class);
        intent.putExtra("device_item", item);
        flashScreen = Robolectric.buildActivity(CameraPlayCloudFlashActivity.class, intent).setup();
        flashScreen.pause().stop().destroy();
        flashScreen = null;
        OldPlatformServerEngine.getInstance().OnGlobalEvent(ZEventCode.Z_CONN_ACC_SRV_FAILED.ordinal(), "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.txt_connect_failed)));
    }

    /** A range set again without a scroll time keeps the time the axis shows. */
    @Test
    public void rangeSetAgainKeepsTheShownTime() throws Exception {
        TimeAxisView axis = playToday().portTimeView.getTimeAxisView();
        CalendarDate day = new CalendarDate(System.currentTimeMillis(), new SimpleTimeZone(0, "GMT"));
        long shown = day.getBeginMillis() + 3600000;
        axis.setTimeRange(day, day.getEndMillis(), shown);
        axis.setTimeRange(day, day.getEndMillis());
        assertEquals(shown, axis.getCurrTime());
    }

    /** The playback bar's clip dialog starts at its shortest clip, 1 minute; its bar spans the dialog
     * from the 1-minute label at its left end to the 5-minute one at its right, and a drag to 2 or 4 minutes
     * there picks that length, which the clip page is asked for. */
    @Test
    public void clipDialogStartsAtOneMinuteAndTakesADrag() throws Exception {
        CloudPlaybackFragment2 page = playToday();
        page.portMediaView.findViewById(R.id.item_clip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipViewFragment dialog = (ClipViewFragment) page.getChildFragmentManager().findFragmentByTag(ClipViewFragment.class.getName());
        View view = dialog.getView();
        IndicatorSeekBar bar = view.findViewById(R.id.seek_bar);
        assertEquals(1, bar.getProgress());
        drag(view, bar, 1, 2);
        assertEquals(2, bar.getProgress());
        drag(view, bar, 2, 4);
        view.findViewById(R.id.tv_start_clipping).performClick();
        assertEquals(240, shadowOf(screen.get()).getNextStartedActivity().getIntExtra("extra_length", -1));
    }

    /** A finger on the dialog's bar row moved from one length to another, as the end labels place them. */
    private static void drag(View dialog, View bar, int fromMinutes, int toMinutes) {
        float y = bar.getTop() + bar.getHeight() / 2f;
        float from = dialog.getWidth() * (fromMinutes - 1) / 4f, to = dialog.getWidth() * (toMinutes - 1) / 4f;
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
    }
}
