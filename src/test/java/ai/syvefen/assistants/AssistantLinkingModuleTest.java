package ai.syvefen.assistants;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import com.evdavel.JsSide.Answer;
import com.facebook.react.bridge.ReactApplicationContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** "AssistantLinking": only Amazon's https pages open, and only over an app window. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssistantLinkingModuleTest {
  private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  private final AssistantLinkingModule linking = new AssistantLinkingModule(context);

  @Test
  public void opensOnlyAmazonPagesOverTheApp() {
    assertEquals("browser_unavailable", open("https://alexa.amazon.com/spa/skill").code);
    Answer alexa = new Answer();
    linking.openAlexa(null, alexa);
    assertEquals(false, alexa.await().value);

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(activity);
    assertEquals(true, open("https://alexa.amazon.com/spa/skill").value);
    assertEquals("https://alexa.amazon.com/spa/skill", shadowOf(activity).getNextStartedActivity().getDataString());
    assertEquals("browser_unavailable", open("https://alexa.amazon.com.example/x").code);
    assertEquals("browser_unavailable", open("https://www.amazon.com:8443/x").code);
    assertEquals("browser_unavailable", open("http://www.amazon.com/x").code);
    Answer notInstalled = new Answer();
    linking.openAlexa(null, notInstalled);
    assertEquals(false, notInstalled.await().value);
  }

  private Answer open(String url) {
    Answer answer = new Answer();
    linking.openBrowser(url, answer);
    return answer.await();
  }
}
