package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.engine.ServerEngine;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Following the screens the program opens, for the tests that start from the launcher. */
public final class Screens {
    private Screens() {
    }

    /** The page shown in a host's fragment container. */
    public static Fragment page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Clicks a LoadingBtn, whose text view carries the click. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).findViewById(R.id.loading_btn_txt).performClick();
    }

    /** A finger put down or lifted (the MotionEvent action) at (x, y) of the view, dispatched as the screen takes it. */
    public static void touch(Activity activity, android.view.View view, float x, float y, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A tap at the middle of the view, dispatched as the screen takes it. */
    public static void tap(Activity activity, android.view.View view) {
        touch(activity, view, view.getWidth() / 2f, view.getHeight() / 2f, android.view.MotionEvent.ACTION_DOWN);
        touch(activity, view, view.getWidth() / 2f, view.getHeight() / 2f, android.view.MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a list's row takes its tap once shown pressed
    }

    /** The screen the program started last, built from its intent; null when none is waiting. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // StartActivity is created only: its resumed welcome animation runs without end
            return cls == StartActivity.class ? Robolectric.buildActivity(cls, intent).create().get()
                    : Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen that a signed-in user reaches first: its CydedexReceiver gets the connectivity broadcast
     * that the host holds (ConnectedHost) and connects the device SDK, which this waits for. */
    public static MainActivity main() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        main.get().setTheme(R.style.AppTheme);
        main.setup();
        await(ServerEngine.getInstance()::isConnected);
        return main.get();
    }

    /** Waits for the program to open the next screen, which must be of the expected class. */
    public static <T extends Activity> T open(Class<T> expected) throws Exception {
        Activity activity = await(Screens::next);
        assertEquals(expected, activity.getClass());
        return expected.cast(activity);
    }

    /**
     * Runs the main looper, moving its clock on, until done gives true or an object: at most 30 s of wall time
     * on a machine with a core for each thread that would run, longer on a busier one, where the stand-ins'
     * work (such as the cloud's JCodec videos) takes longer.
     */
    public static <T> T await(Callable<T> done) throws Exception {
        double left = 30000;
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            T value = done.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            long now = System.currentTimeMillis();
            left -= (now - last) / busy();
            last = now;
            if (left < 0) {
                throw new AssertionError("timed out after " + (now - start) / 1000 + " s; last toast: "
                        + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** How many times busier than its cores the machine is: the load average a core, from 1 to 10. */
    private static double busy() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        return Math.min(10, Math.max(1, os.getSystemLoadAverage() / os.getAvailableProcessors()));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 64 x 48 JPEG of one colour (written to files/picture.jpg), kept on the cloud stand-in as the signed-in app's
     * uploads are: its address. */
    public static String cloudPicture(int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, 64, 48);
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.jpg");
        javax.imageio.ImageIO.write(image, "jpg", file);
        String[] url = {null};
        app.api.FriendApi.uploadFile(file.getPath(), (result, address) -> url[0] = address);
        return await(() -> url[0]);
    }

    /** Whether the view, drawn as the screen draws it (native graphics), shows about that colour at its middle. */
    public static boolean draws(android.view.View view, int rgb) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        int pixel = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        int near = 0; // a JPEG's colour comes back within a few steps
        for (int shift = 0; shift < 24; shift += 8) {
            near += Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) <= 12 ? 1 : 0;
        }
        return pixel >>> 24 == 0xFF && near == 3;
    }

    /** The device's first answer to a request made through a handle of its own on the device SDK stand-in
     * (e.g. where the camera points, how the call stands), as JSON. */
    public static org.json.JSONObject askDevice(String id, java.util.function.IntConsumer request) throws Exception {
        java.util.List<String> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        int handle = com.libcore.ClientCore.CreateDeviceHandle(0, id, 0, new com.libcore.ChannelObserver() {
            public void OnChannelEvent(int code, String content, int h) {
                answers.add(content);
            }

            public void OnVideoData(byte[] y, byte[] u, byte[] v, int width, int height, int timestamp) {
            }

            public void OnAudioData(byte[] data, int length) {
            }

            public void OnRGBData(int[] data, int width, int height, int timestamp) {
            }
        }, 3, 0);
        request.accept(handle);
        await(() -> !answers.isEmpty());
        com.libcore.ClientCore.DestroyHandle(handle);
        return new org.json.JSONObject(answers.get(0));
    }

    /** The bars (Toolbars) the screen shows, laid out as drawn. */
    public static java.util.List<android.view.View> bars(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        java.util.List<android.view.View> bars = new java.util.ArrayList<>();
        shown(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class, bars);
        return bars;
    }

    /** The one bar the screen shows; fails when it shows none or more than one. */
    public static androidx.appcompat.widget.Toolbar bar(Activity activity) {
        java.util.List<android.view.View> bars = bars(activity);
        assertEquals("bars shown", 1, bars.size());
        return (androidx.appcompat.widget.Toolbar) bars.get(0);
    }

    /** The title the bar draws (its own, or its centred text views'; side texts and subtitles aside), "" for none;
     * fails when it draws two. */
    public static String title(androidx.appcompat.widget.Toolbar bar) {
        java.util.List<android.view.View> texts = new java.util.ArrayList<>();
        shown(bar, android.widget.TextView.class, texts);
        texts.removeIf(t -> ((android.widget.TextView) t).length() == 0 || t.getId() == R.id.text_left
                || ((android.widget.TextView) t).getText().toString().equals(String.valueOf(bar.getSubtitle()))
                || t.getId() == R.id.text_right || t.getId() == R.id.common_toolbar_sub_title || t.getParent() instanceof androidx.appcompat.widget.ActionMenuView);
        org.junit.Assert.assertTrue("titles drawn: " + texts, texts.size() <= 1);
        return texts.isEmpty() ? "" : ((android.widget.TextView) texts.get(0)).getText().toString();
    }

    /** The one bar the screen shows draws just these (texts: title, menu items; "<-" for its back arrow), waiting for it. */
    public static void bar(Activity activity, String... drawn) throws Exception {
        java.util.List<String> expected = new java.util.ArrayList<>(java.util.Arrays.asList(drawn));
        java.util.Collections.sort(expected);
        java.util.List<java.util.List<String>> seen = new java.util.ArrayList<>();
        try {
            await(() -> {
                seen.clear();
                for (android.view.View bar : bars(activity)) {
                    java.util.List<android.view.View> views = new java.util.ArrayList<>();
                    shown(bar, android.view.View.class, views);
                    java.util.List<String> texts = new java.util.ArrayList<>();
                    for (android.view.View view : views) {
                        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0) {
                            texts.add(((android.widget.TextView) view).getText().toString());
                        } else if (view instanceof android.widget.ImageButton && ((android.widget.ImageButton) view).getDrawable() != null) {
                            texts.add("<-");
                        }
                    }
                    java.util.Collections.sort(texts);
                    seen.add(texts);
                }
                return seen.size() == 1 && seen.get(0).equals(expected);
            });
        } catch (AssertionError e) {
            assertEquals(java.util.Collections.singletonList(expected), seen);
        }
    }

    /** The views of that class shown with a width under view. */
    private static void shown(android.view.View view, Class<?> cls, java.util.List<android.view.View> out) {
        if (!view.isShown() || view.getWidth() == 0) {
            return;
        }
        if (cls.isInstance(view)) {
            out.add(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            shown(((android.view.ViewGroup) view).getChildAt(i), cls, out);
        }
    }
}
