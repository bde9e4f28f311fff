package com.cydedex.ui.smartz.subscribe;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.hybrid.WebViewBridge;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import account.LoginManager;
import app.http.UrlConfig;
import cloudstub.CloudServer;
import milevex.MileVexOpenFragment;

/**
 * A user without cloud service gets the subscription page, from the add-device flow or
 * from the player's cloud tab; the page's payment call finds no Play store here, so the app's own
 * unpaid path answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class SubscribeLeadActivityNewTest {
    private CloudServer cloud;

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void paymentWithoutAStoreStaysUnpaid() throws Exception {
        signIn();
        final int[] status = {Integer.MIN_VALUE};
        LoginManager.requestCloudStatus(s -> status[0] = s);
        await(() -> status[0] != Integer.MIN_VALUE);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscribeLeadActivityNew.class)
                .putExtra("trialurl", UrlConfig.subscribeUrl(status[0] == 0 ? 1 : 0, 1));
        WebView web = open(SubscribeLeadActivityNew.class, intent).findViewById(R.id.web_client);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("clips-service-androidsubscribe"));
        WebViewBridge bridge = (WebViewBridge) shadowOf(web).getJavascriptInterface("NativeAPI");

        bridge.payment(new JSONObject().put("order_id", "o1").put("prd_id", "cloud_month").put("sku_id", "cloud_month")
                .put("callback", "paid").toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bBillingClient not Ready", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerCloudTabLeadsToTheStorePageWhosePaymentStaysUnpaid() throws Exception {
        signIn();
        DeviceItem camera = new DeviceItem("cam1", 0);
        StandardActivity tab = open(StandardActivity.class, new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", MileVexOpenFragment.class).putExtra("device_item", camera));
        TextView submit = tab.findViewById(R.id.mBt_submit).findViewById(R.id.loading_btn_txt);
        await(() -> "Start My Free Trial Today".equals(submit.getText().toString()));
        submit.performClick();
        await(() -> shadowOf(tab).peekNextStartedActivity() != null);

        WebActivity page = open(WebActivity.class, shadowOf(tab).getNextStartedActivity());
        WebView web = page.findViewById(R.id.web_client);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/cloud/trial.html"));
        // the trial page moves on to the Play subscription page
        shadowOf(web).getWebViewClient().onPageStarted(web, UrlConfig.subscribeUrl(1, 1), null);
        ((WebViewBridge) shadowOf(web).getJavascriptInterface("NativeAPI")).payment(
                new JSONObject().put("order_id", "o2").put("prd_id", "cloud_year").toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bBillingClient not Ready", ShadowToast.getTextOfLatestToast());
    }

    private void signIn() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

}
