package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app-wide settings store that the boot writes its debug flags into. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecodePrefsTest {
    @Test
    public void valuesSurviveAndDefaultsApply() {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        DecodePrefs.putDecodeBoolean("key_is_mode_debug", true);
        DecodePrefs.putDecodeString("host", "127.0.0.1");
        assertTrue(DecodePrefs.getStore().getBoolean("key_is_mode_debug", false));
        assertEquals("127.0.0.1", DecodePrefs.getDecodeString("host", null));
        assertEquals(7, DecodePrefs.getDecodeInt("missing", 7));
    }
}
