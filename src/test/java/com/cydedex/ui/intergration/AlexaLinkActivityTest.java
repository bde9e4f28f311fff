package com.cydedex.ui.intergration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import alexa.AlexaApp;
import app.http.LocalCloud;

/**
 * Linking the account with Alexa. The Alexa page shows the link state the cloud reports,
 * unlinks, or opens the linking page (in the Alexa app when it is installed, else the web
 * fallback); the page Amazon sends back to hands its code and state to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class AlexaLinkActivityTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();
        cloud.reply("/alexa/alexa_app_url", "{\"result\":\"ok\",\"data\":{\"url\":\"https://alexa.amazon.com/spa/skill-account-linking-consent?x=1\"}}");
        cloud.reply("/alexa/fallback_url", "{\"result\":\"ok\",\"data\":{\"url\":\"https://www.amazon.com/ap/oa?x=1\"}}");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private AlexaLinkActivity open(String status) throws Exception {
        cloud.reply("/alexa/status", "{\"result\":\"ok\",\"data\":{\"accountLink\":{\"status\":\"" + status + "\"}}}");
        AlexaLinkActivity activity = Robolectric.buildActivity(AlexaLinkActivity.class).setup().get();
        LocalCloud.await(() -> cloud.received.containsKey("/alexa/status"));
        LocalCloud.await(() -> activity.findViewById(R.id.mView_unlink).getVisibility() != activity.findViewById(R.id.mView_linked).getVisibility());
        return activity;
    }

    /** Taps the link button (LoadingBtn takes taps on its inner text). */
    private static void tapLinkButton(AlexaLinkActivity activity) {
        tap(activity.findViewById(R.id.btn_link));
    }

    private static boolean tap(View view) {
        if (!(view instanceof ViewGroup) && view.hasOnClickListeners()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Uri linkPageOpened(AlexaLinkActivity activity) throws Exception {
        tapLinkButton(activity);
        final Intent[] started = {null};
        LocalCloud.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0].getData();
    }

    @Test
    public void aLinkedAccountIsShownLinkedAndCanBeUnlinked() throws Exception {
        cloud.reply("/alexa/unlink_account", "{\"result\":\"ok\"}");
        AlexaLinkActivity activity = open("LINKED");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mView_linked).getVisibility());
        assertEquals("tok-1", cloud.received.get("/alexa/status").get("token"));

        tapLinkButton(activity);
        LocalCloud.await(() -> activity.findViewById(R.id.mView_unlink).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.mView_linked).getVisibility());
        assertEquals("tok-1", cloud.received.get("/alexa/unlink_account").get("token"));
    }

    @Test
    public void withoutTheAlexaAppLinkingOpensTheWebFallback() throws Exception {
        AlexaLinkActivity activity = open("NOT_LINKED");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mView_unlink).getVisibility());

        assertEquals("www.amazon.com", linkPageOpened(activity).getHost());
    }

    @Test
    public void withTheAlexaAppLinkingOpensTheAppLink() throws Exception {
        PackageInfo alexa = new PackageInfo();
        alexa.packageName = AlexaApp.PACKAGE_NAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alexa);
        AlexaLinkActivity activity = open("NOT_LINKED");

        assertEquals("alexa.amazon.com", linkPageOpened(activity).getHost());
    }

    @Test
    public void theReturnPageHandsCodeAndStateToTheCloud() throws Exception {
        cloud.reply("/alexa/link_account", "{\"result\":\"ok\"}");
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("com.cydedex://alexa/auth?code=ANcode42&state=st7"));
        AuthCydedexActivity activity = Robolectric.buildActivity(AuthCydedexActivity.class, back).setup().get();

        LocalCloud.await(() -> cloud.received.containsKey("/alexa/link_account"));
        assertEquals("ANcode42", cloud.received.get("/alexa/link_account").get("code"));
        assertEquals("st7", cloud.received.get("/alexa/link_account").get("state"));
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void aReturnPageWithoutACodeLinksNothingAndCanBeClosed() throws Exception {
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("com.cydedex://alexa/auth?error=access_denied&state=st7"));
        AuthCydedexActivity activity = Robolectric.buildActivity(AuthCydedexActivity.class, back).setup().get();

        assertEquals(false, cloud.received.containsKey("/alexa/link_account"));
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(true, activity.isFinishing());
    }
}
