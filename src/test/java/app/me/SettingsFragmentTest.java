package app.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 54: Me > Settings lists the app settings, and a row opens its page in the fragment host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class SettingsFragmentTest {
    @Test
    public void aboutRowOpensAboutPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", SettingsFragment.class);
        ActivityController<StandardActivity> controller = Robolectric.buildActivity(StandardActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        StandardActivity activity = controller.setup().get();

        activity.findViewById(R.id.item_about).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StandardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AboutFragment.class, next.getSerializableExtra("extra_fragment"));
    }
}
