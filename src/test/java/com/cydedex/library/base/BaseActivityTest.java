package com.cydedex.library.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cydedex.R;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

/** The base activity's life cycle: extras first, then the page, then bus events until it is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

    public static class Screen extends BaseActivity {
        final List<String> calls = new ArrayList<>();
        final List<EventMessage> events = new ArrayList<>();

        @Override
        protected void getBundleExtras(Bundle extras) {
            calls.add("extras:" + extras.getString("device_id"));
        }

        @Override
        protected void initViewsAndEvents(Bundle savedInstanceState) {
            calls.add("views");
            setContentView(R.layout.activity_standard);
        }

        @Override
        protected boolean isBindEventBusHere() {
            return true;
        }

        @Override
        protected void onEventComming(EventMessage event) {
            events.add(event);
        }
    }

    private ActivityController<Screen> start(Intent intent) {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup();
    }

    @Test
    public void startsWithExtrasThenLayoutAndReceivesEventsUntilDestroyed() {
        Intent intent = new Intent().putExtra("device_id", "dev-1");
        ActivityController<Screen> controller = start(intent);
        Screen screen = controller.get();

        assertEquals("[extras:dev-1, views]", screen.calls.toString());
        assertNotNull(screen.findViewById(R.id.fragment_content));
        assertSame(screen.mToolbar, screen.findViewById(R.id.common_toolbar));
        assertNotNull(screen.getSupportActionBar());
        // The id falls back to "device_id" when "extra_device_id" is absent.
        assertEquals("dev-1", screen.getIntentExtraId());

        EventMessage message = new EventMessage(308, "payload");
        NavigationHelper.openPlayer(message);
        EventMsgUtils.postEventMsg(new EventMsg(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.events.size());
        assertSame(message, screen.events.get(0));
        assertEquals(5, screen.events.get(1).what);

        controller.pause().stop().destroy();
        NavigationHelper.openPlayer(new EventMessage(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.events.size());
    }

    @Test
    public void extrasReadersPreferTheirKeysAndDefaults() {
        Intent intent = new Intent().putExtra("extra_device_id", "a").putExtra("device_id", "b")
                .putExtra("n", 3);
        Screen screen = start(intent).get();
        assertEquals("a", screen.getIntentExtraId());
        assertEquals(3, screen.getIntFromExtra("n", 9));
        assertEquals(9, screen.getIntFromExtra("missing", 9));
        assertNull(screen.getSerializeFromExtra("missing"));
    }

    @Test
    public void readyGoThenKillStartsTheNextScreenAndFinishes() {
        Screen screen = start(new Intent()).get();
        screen.readyGoThenKill(Screen.class);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen.class.getName(), next.getComponent().getClassName());
        assertEquals(true, screen.isFinishing());
    }
}
