package app.multicamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.media.multichannel.SingleCameraPlayActivity;
import com.libcore.ClientCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseHelper;
import app.http.LocalCloud;
import app.http.UrlConfig;
import app.playback2.CameraPlayLauncher;
import app.playback2.PlayerFragment;

/** A recorder's live view plays its channels four a page; a channel opens alone in the single player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class MultiChannelLiveTest {
    private LocalCloud cloud;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();
        // the main screen opens the user's database before any device row is shown
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), "u1");
        cloud.reply(UrlConfig.deviceListPath, "{\"result\":\"ok\",\"data\":[{\"physical_id\":\"nvr-1\","
                + "\"device_type\":1,\"device_online\":1,\"device_on\":1,\"is_owner\":1,\"device_channel\":4}]}");
        ClientCore.registerDevice("{\"device_id\":\"nvr-1\",\"dev_type\":1,\"dev_name\":\"Yard\",\"channel_count\":4}");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private <T extends FragmentActivity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static List<Fragment> all(List<Fragment> fragments, List<Fragment> into) {
        for (Fragment f : fragments) {
            into.add(f);
            if (f.isAdded()) all(f.getChildFragmentManager().getFragments(), into);
        }
        return into;
    }

    /** How many of the screen's players play, counting only the given channel when it is not -1. */
    private static int playing(FragmentActivity activity, int channel) {
        int n = 0;
        for (Fragment f : all(activity.getSupportFragmentManager().getFragments(), new ArrayList<>())) {
            if (f instanceof PlayerFragment && ((PlayerFragment) f).isPlaying()
                    && (channel < 0 || ((PlayerFragment) f).channelIndex == channel)) n++;
        }
        return n;
    }

    @Test
    public void recorderPlaysFourChannelsAndOneAlone() throws Exception {
        DeviceItem nvr = new DeviceItem("nvr-1", 1);
        nvr.physical_id = "nvr-1";
        nvr.device_name = "Yard";
        nvr.device_channel = 4;
        nvr.is_owner = 1;
        nvr.device_online = 1;
        nvr.device_on = 1;
        nvr.device_capacities = "5f";
        nvr.device_capacity_func = 1; // a recorder whose channels open alone
        nvr.passive_device = new ArrayList<>();
        CameraPlayLauncher.launchCameraPlay(RuntimeEnvironment.getApplication(), nvr, 1, 0, 0L, 0, false);
        MultiCameraPlayActivity multi = open(MultiCameraPlayActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        LocalCloud.await(() -> playing(multi, -1) == 4);
        assertEquals("Yard", com.cydedex.Screens.title(com.cydedex.Screens.bar(multi)));

        multi.findViewById(R.id.camera_media_view_land).findViewById(R.id.iv_multi_to_single).performClick();
        Intent alone = shadowOf(multi).getNextStartedActivity();
        assertEquals(1, alone.getIntExtra("device_channel", -1));
        opened.get(0).pause().stop();
        SingleCameraPlayActivity single = open(SingleCameraPlayActivity.class, alone);
        LocalCloud.await(() -> playing(single, 1) == 1);
    }
}
