package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import account.LoginManager;
import cloudstub.CloudServer;
import softapstub.CameraHotspot;

import org.json.JSONObject;

/**
 * For the start command: starts the cloud stand-in and a camera's hotspot server (soft-AP add, seeing
 * the network "Home") on 127.0.0.1 and, for a signed-in start, signs
 * in an account that owns one camera, and has seen the first-run guides, so that the stored login
 * (with its hosts) points the program at the stand-in when Splash starts.
 */
final class StartSupport {
    static CloudServer cloud;

    static void prepare(boolean signedIn) throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        System.out.println("Cloud stand-in: " + cloud.url());
        CameraHotspot.start("Home");
        System.out.println("Camera hotspot stand-in: " + System.getProperty("softap.host"));
        if (!signedIn) {
            return;
        }
        String email = "demo@example.com";
        cloud.registerAccount(email, "demo1234");
        cloud.addHardware(new JSONObject().put("device_id", "CAM0000001").put("dev_type", 0)
                .put("dev_name", "Front door").put("channel_count", 1));
        cloud.bindDevice(email, "CAM0000001", "Front door");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail(email, "demo1234", "", "", (r, json) -> result[0] = r);
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == Integer.MIN_VALUE && System.currentTimeMillis() < end) {
            settle();
        }
        System.out.println("Signed in as " + email + ": result " + result[0]);
        // a returning user has seen the first-run guide of this version, and Home's tap-through guide overlay
        app.prefs.DecodePrefs.putDecodeInt("key_show_app_guide_by_version_code", CydedexApp.getVersionCode());
        app.prefs.DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        app.prefs.DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
    }

    /** Lets the main looper run what the background threads posted. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
