package com.cydedex.ui.sensor.curtain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.libcore.ClientCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.home.DeviceListAdapter;
import app.http.LocalCloud;

/**
 * The curtain motor (type 28): its home row opens the curtain screen, whose buttons drive
 * the curtain and the sheer directly through the device SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class CurtainSettingActivityTest {

    private static CurtainSettingActivity openFromHome(String id) {
        DeviceItem curtain = new DeviceItem(id, 28);
        curtain.device_online = 1;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new DeviceListAdapter(host, Collections.singletonList(curtain)).getView(0, null, new FrameLayout(host))
                .findViewById(AppResources.id.ll).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CurtainSettingActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CurtainSettingActivity.class, started).setup().get();
    }

    /** What the motor reports now, read through its own handle on the device stand-in. */
    private static JSONObject motorStatus(String id) throws Exception {
        return com.cydedex.Screens.askDevice(id, handle -> ClientCore.RemoteOperation(10, handle, null));
    }

    @Test
    public void openingTheCurtainAndClosingTheSheerReachTheMotor() throws Exception {
        ClientCore.registerDevice("{\"device_id\":\"cur28\",\"dev_type\":28,\"dev_name\":\"Curtain\"}");
        CurtainSettingActivity activity = openFromHome("cur28");
        String done = RuntimeEnvironment.getApplication().getString(R.string.errcode_100100074);

        activity.findViewById(R.id.iv_curtain_open).performClick();
        LocalCloud.await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, motorStatus("cur28").getInt("curtain_status"));

        ShadowToast.reset();
        activity.findViewById(R.id.iv_sheer_close).performClick();
        LocalCloud.await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        JSONObject status = motorStatus("cur28");
        assertEquals(2, status.getInt("screen_status"));
        assertEquals(1, status.getInt("curtain_status"));
    }

    @Test
    public void aMotorThatDoesNotAnswerIsReportedAsFailed() throws Exception {
        CurtainSettingActivity activity = openFromHome("cur-unknown");
        activity.findViewById(R.id.iv_curtain_close).performClick();
        LocalCloud.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.errcode_100100107), ShadowToast.getTextOfLatestToast());
    }
}
