package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydedex.CydedexApp;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A recorder's (NVR's) live view opens the four-channel screen, its playback the single player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class CameraPlayLauncherTest {

    private static DeviceItem recorder() {
        DeviceItem item = new DeviceItem("nvr-1", 1);
        item.physical_id = "nvr-1";
        item.device_capacities = "5f";
        return item;
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void recorderLiveOpensMultiChannelAndPlaybackOpensPlayer() {
        CameraPlayLauncher.launchCameraPlay(RuntimeEnvironment.getApplication(), recorder(), 5, 0, 0L, 0, false);
        Intent live = started();
        assertEquals(MultiCameraPlayActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(5, live.getIntExtra("device_channel", -1));

        CameraPlayLauncher.launchCameraPlay(RuntimeEnvironment.getApplication(), recorder(), 5, 2, 0L, 0, false);
        Intent playback = started();
        assertEquals(CameraPlayActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(1, playback.getIntExtra("extra_jump_from_main", 0));
    }

    @Test
    public void noDeviceStartsNothing() {
        CameraPlayLauncher.launchCameraPlay(RuntimeEnvironment.getApplication(), null, 0, 0, 0L, 0, false);
        assertNull(started());
    }
}
