package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewRootImpl;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.intent.IntentCallback;
import androidx.test.runner.intent.IntentMonitorRegistry;

import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.http.AsyncRequest;
import app.http.FileDownloader;
import app.http.HttpRequestManager;
import app.http.RequestManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * What a phone gives the program and Robolectric lacks, for every test and the start command
 * (robolectric.properties). Here the phone's connectivity: a phone
 * keeps the connectivity broadcast sticky and hands it to each receiver registered for it, on the
 * receiver's thread once registering has returned. The program counts on that: MainActivity's
 * CydedexReceiver connects the device SDK on it, and CydedexService and CydeDexJobService set their
 * listener after registering. Robolectric keeps no such broadcast, and hands its sticky broadcasts
 * over inside registerReceiver. The nested shadows give the process start (content providers,
 * sounds, visible windows, whose frames only native graphics draws) and end (the program's screens, requests
 * and engines stopped), the app's task, and Fresco without its native libraries.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ConnectedHost extends ShadowContextImpl {
    @RealObject
    private Context real;

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return connectivity(receiver, filter, null, super.registerReceiver(receiver, filter));
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return connectivity(receiver, filter, null, super.registerReceiver(receiver, filter, flags));
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        return connectivity(receiver, filter, handler, super.registerReceiver(receiver, filter, permission, handler));
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        return connectivity(receiver, filter, handler, super.registerReceiver(receiver, filter, permission, handler, flags));
    }

    private Intent connectivity(BroadcastReceiver receiver, IntentFilter filter, Handler handler, Intent sticky) {
        if (sticky != null || !filter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return sticky;
        }
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (receiver != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> {
                // not to a receiver unregistered in the meantime
                if (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                        .anyMatch(w -> w.broadcastReceiver == receiver)) {
                    receiver.onReceive(real, intent);
                }
            });
        }
        return intent;
    }

    /**
     * The process start: a phone creates the manifest's content providers (FirebaseInitProvider, which
     * sets Firebase up for FirebaseMessaging) before Application.onCreate, plays the sounds the app
     * bundles, keeps the app's task and shows a resumed activity's window as visible; Robolectric creates
     * a provider only when it is looked up, plays a sound only when told its media info, and under its
     * default graphics gives windows visibility GONE.
     */
    @Implements(Instrumentation.class)
    public static class ProcessStart extends ShadowInstrumentation {
        @Implementation
        protected void callApplicationOnCreate(Application app) throws Exception {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                // those of the main process, named after the package
                if (info.processName == null || info.processName.equals(app.getPackageName())) {
                    Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
                }
            }
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
            // a shown window is visible (Robolectric marks it so only under native graphics): Fresco's views attach
            System.setProperty("robolectric.areWindowsMarkedVisible", "true");
            Task.entries.clear();
            Task task = new Task(); // the application holds it: the intent monitor holds its callbacks weakly
            app.registerActivityLifecycleCallbacks(task);
            IntentMonitorRegistry.getInstance().addIntentCallback(task);
            app.onCreate();
        }
    }

    /**
     * The app's task as a phone keeps it: a screen the program starts is on top at once (a test may
     * build it later, or never), then the activity created or resumed last; a destroyed one is gone.
     */
    private static class Task implements Application.ActivityLifecycleCallbacks, IntentCallback {
        static final List<Object> entries = new ArrayList<>(); // started components and activities

        public void onIntentSent(Intent intent) {
            if (intent.getComponent() != null) {
                entries.add(intent.getComponent());
            }
        }

        public void onActivityCreated(Activity activity, Bundle state) {
            entries.remove(activity.getComponentName());
            onActivityResumed(activity);
        }

        public void onActivityResumed(Activity activity) {
            entries.remove(activity);
            entries.add(activity);
        }

        public void onActivityDestroyed(Activity activity) {
            entries.remove(activity);
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        /** The top entry not finishing, else the top one; null when there is none. */
        static ComponentName top() {
            Object top = entries.isEmpty() ? null : entries.get(entries.size() - 1);
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (!(entries.get(i) instanceof Activity) || !((Activity) entries.get(i)).isFinishing()) {
                    top = entries.get(i);
                    break;
                }
            }
            return top instanceof Activity ? ((Activity) top).getComponentName() : (ComponentName) top;
        }
    }

    /**
     * A visible window's frames: under Robolectric's default (legacy) graphics a frame draws nothing but a
     * text description of the canvas, which grows with each frame without end (a screen that animates
     * stalled its test for half an hour), so none is drawn there, as none was while those windows were not
     * visible; under native graphics each frame is drawn.
     */
    @Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
    public static class Frames extends ShadowViewRootImpl {
        @Implementation(minSdk = 35)
        protected boolean draw(boolean fullRedrawNeeded, Object syncBuffer, boolean syncSurface) {
            return ShadowView.useRealGraphics() && super.draw(fullRedrawNeeded, syncBuffer, syncSurface);
        }
    }

    /**
     * The process end, after each test (Robolectric ends a test's application with onTerminate). A phone ends
     * the process, and every thread of the program with it; here the tests of a class share one JVM, where the
     * screens a test left open (their timers still asking the cloud stand-in, which the next test replaces),
     * the program's requests and its device engines would reach the next test. So the screens are closed, top
     * first; the program stops its requests and engines as its own exit does (MainActivity.onDestroy, the
     * sign-out); and the requests under way and the device SDK stand-in's events are let end, so that what they
     * hand the main looper is dropped with this test's looper instead of running in the next test.
     */
    @Implements(Application.class)
    public static class ProcessEnd extends ShadowApplication {
        @Implementation
        protected void onTerminate() throws InterruptedException {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            List<Activity> open = new ArrayList<>();
            for (Object entry : Task.entries) {
                if (entry instanceof Activity) {
                    open.add(0, (Activity) entry);
                }
            }
            for (Activity activity : open) {
                try {
                    if (activity.isResumed()) {
                        instrumentation.callActivityOnPause(activity);
                    }
                    if (!(activity instanceof LifecycleOwner)
                            || ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        instrumentation.callActivityOnStop(activity);
                    }
                    instrumentation.callActivityOnDestroy(activity);
                } catch (RuntimeException e) { // a screen a test left half built (created only) may not close
                    System.err.println("Closing " + activity + " after the test: " + e);
                }
            }
            HttpRequestManager.shutdown();
            FileDownloader.stopAll();
            RequestManager.cancelAll();
            AsyncRequest.getInstance().stopWorkers();
            ServerEngine.destroy();
            OldPlatformServerEngine.destroy();
            long end = System.currentTimeMillis() + 30000;
            while (working() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }

        /** Whether a request worker or the device SDK stand-in's worker is running (not waiting for work). */
        private static boolean working() {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ((thread.getName().equals("AsyncConnection") || thread.getName().equals("libcore-standin"))
                        && thread.isAlive() && thread.getState() != Thread.State.WAITING
                        && thread.getState() != Thread.State.TIMED_WAITING) {
                    return true;
                }
            }
            return false;
        }
    }

    /** ActivityManager.getRunningTasks: a phone gives the app's own task with its top activity, where Robolectric gives none. */
    @Implements(ActivityManager.class)
    public static class Tasks extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
            ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
            info.topActivity = Task.top();
            return info.topActivity == null ? Collections.emptyList() : Collections.singletonList(info);
        }
    }

    /**
     * Fresco's native libraries, which a phone's APK carries and this host lacks: the program's pipeline
     * keeps encoded images in Java memory (NativeMemoryChunk needs imagepipeline: the first network fetch
     * died in the fetcher's thread and later loads of its URL waited for ever) and transcodes in Java
     * (NativeJpegTranscoder needs native-imagetranscoder: a JPEG read back from the disk cache threw
     * UnsatisfiedLinkError in Fresco's I/O thread, and the program's CrashHandler ended the process).
     */
    @Implements(value = ImagePipelineConfig.class, isInAndroidSdk = false)
    public static class JavaImages {
        @Implementation
        protected int getMemoryChunkType() {
            return MemoryChunkType.BUFFER_MEMORY;
        }

        @Implementation
        protected Integer getImageTranscoderType() {
            return ImageTranscoderType.JAVA_TRANSCODER;
        }
    }
}
