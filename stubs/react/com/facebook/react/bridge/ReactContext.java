// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import androidx.annotation.Nullable;
import com.facebook.react.common.LifecycleState;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The context native modules and views run in: the host activity's lifecycle, the UI queue and the calls into
 * JavaScript. In this stand-in the JavaScript side is whatever {@link #attachJavaScript} was given.
 */
public class ReactContext extends ContextWrapper {
  /** The JavaScript side: receives every call native code makes on a JavaScript module. */
  public interface JavaScriptReceiver {
    void onCall(String module, String method, Object[] args);
  }

  private final CopyOnWriteArraySet<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
  private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private volatile JavaScriptReceiver javaScript;

  public ReactContext(Context base) {
    super(base);
  }

  /** Starts (or, with null, ends) the JavaScript side. */
  public void attachJavaScript(@Nullable JavaScriptReceiver receiver) {
    javaScript = receiver;
  }

  public boolean hasActiveReactInstance() {
    return javaScript != null;
  }

  /** A JavaScript module: each call goes to the JavaScript side, or nowhere when none is attached. */
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      JavaScriptReceiver receiver = javaScript;
      if (receiver != null) receiver.onCall(type.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
      return null;
    });
  }

  /** React's UI queue is the main thread here. */
  public void runOnUiQueueThread(Runnable runnable) {
    UiThreadUtil.runOnUiThread(runnable);
  }

  @Nullable
  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    listeners.remove(listener);
  }

  /** Host side: the activity came to the front. */
  public void onHostResume(@Nullable Activity activity) {
    lifecycleState = LifecycleState.RESUMED;
    currentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : listeners) listener.onHostResume();
  }

  /** Host side: the activity left the front. */
  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : listeners) listener.onHostPause();
  }

  /** Host side: the activity is gone. */
  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    currentActivity = new WeakReference<>(null);
    for (LifecycleEventListener listener : listeners) listener.onHostDestroy();
  }
}
