package com.cydedex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydedex.CydedexApp;
import com.cydedex.data.device.DeviceItem;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.video.VideoCallback;

/** Live view: a device's stream opened through DevicePlayer reaches the screen as frames and events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class DevicePlayerTest {

    static final class Screen implements VideoCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile int frames, width, lumaOfLastFrame;

        @Override public void onPlayEvent(int what, boolean success, String msg) { events.add("event " + what + " " + success); }
        @Override public void onPlayInfo(int what, int state) { events.add("state " + what + " " + state); }
        @Override public void onError(int what, String msg) { events.add("error " + what); }
        @Override public void onVideoSize(int w, int h) { width = w; }
        @Override public void onStreamData(byte[] data, int length) { }
        @Override public void onRgbFrame(int[] rgb, int timestamp) { frames++; }
        @Override public void onRawData(byte[] data, int length, int timestamp) { }
        @Override public void onVideoFrame(byte[] y, byte[] u, byte[] v, int timestamp) { lumaOfLastFrame = y[0] & 0xff; frames++; }
        @Override public void OnAbsoluteTime(int time) { }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void liveStreamDeliversFramesAndStatusEvents() throws Exception {
        DeviceItem item = registeredCamera("cam-live", "Porch");
        Screen screen = new Screen();
        DevicePlayer player = new DevicePlayer(item, 0);
        player.create(screen);

        player.startLive(0);
        await(() -> screen.events.contains("event 1 true") && screen.frames >= 3);
        assertEquals(3, player.getPlayState());
        assertTrue(screen.width > 0);
        assertTrue(screen.events.contains("state 1 1"));

        player.stopPlay();
        await(() -> screen.events.contains("event 2 true"));
        assertEquals(0, player.getPlayState());
        player.destroy();
    }

    @Test
    public void stoppingADoorbellWhileConnectingStopsItsStream() throws Exception {
        DeviceItem item = registeredCamera("bell-live", "Door");
        Screen screen = new Screen();
        SbellPlayer player = new SbellPlayer(item, null);
        player.create(screen);

        player.startLive(0);
        player.stopPlay(); // still connecting
        await(() -> screen.events.contains("event 34 true"));
        assertEquals(0, player.getPlayState());
        player.destroy();
    }

    /** A camera registered on the device SDK stand-in, reached on this machine. */
    private static DeviceItem registeredCamera(String id, String name) {
        ClientCore.registerDevice("{\"device_id\":\"" + id + "\",\"dev_type\":0,\"dev_name\":\"" + name + "\"}");
        DeviceItem item = new DeviceItem(id, 0);
        item.physical_id = id;
        item.upnp_ip = "127.0.0.1";
        item.upnp_port = 6000;
        return item;
    }
}
