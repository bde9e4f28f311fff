package ai.syvefen.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.evdavel.JsSide.Answer;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** "SyvefenStore" and "SyvefenAppUpdate": order checks, and answers with no Google Play here (unpaid, no update). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyvefenStoreModuleTest {
  private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  private final SyvefenStoreModule store = new SyvefenStoreModule(context);
  private final String pkg = context.getPackageName();

  @Test
  public void purchaseRefusesAnOrderThatIsNotExact() {
    Answer longToken = new Answer();
    store.purchase(JavaOnlyMap.of("productId", "plus", "accountToken", "a".repeat(65), "offerToken", "o", "applicationId", pkg), longToken);
    assertEquals("invalid_order", longToken.await().code);
    Answer otherApp = new Answer();
    store.purchase(JavaOnlyMap.of("productId", "plus", "accountToken", "a", "offerToken", "o", "applicationId", "other.app"), otherApp);
    assertEquals("invalid_order", otherApp.await().code);
  }

  @Test
  public void withoutGooglePlayNothingIsBought() {
    Answer none = new Answer();
    store.products(JavaOnlyArray.of(), none);
    assertEquals("[]", none.await().value.toString());
    Answer transactions = new Answer();
    store.transactions(false, transactions);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    assertNotNull(transactions.await().code);
    store.invalidate();
  }

  @Test
  public void updateCheckWithoutGooglePlayIsUnavailable() {
    SyvefenAppUpdateModule update = new SyvefenAppUpdateModule(context);
    Answer check = new Answer();
    update.check(check);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    assertEquals("unavailable", ((JavaOnlyMap) check.await().value).getString("status"));
  }
}
