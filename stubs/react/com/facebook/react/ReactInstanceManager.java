// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;

/**
 * The React instance: creates the packages' native modules and view managers in one context and passes the host
 * activity's lifecycle on. No JavaScript bundle runs in this stand-in.
 */
public class ReactInstanceManager {
  private final Context context;
  private final List<ReactPackage> packages;
  private ReactApplicationContext reactContext;
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final List<ViewManager<?, ?>> viewManagers = new ArrayList<>();

  public ReactInstanceManager(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  public List<ReactPackage> getPackages() {
    return packages;
  }

  /** Creates the context and every package's modules and view managers, once. */
  public synchronized ReactContext createReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(context);
      for (ReactPackage reactPackage : packages) {
        nativeModules.addAll(reactPackage.createNativeModules(reactContext));
        viewManagers.addAll(reactPackage.createViewManagers(reactContext));
      }
    }
    return reactContext;
  }

  @Nullable
  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  /** The module JavaScript reaches under this name, or null. */
  @Nullable
  public NativeModule getNativeModule(String name) {
    for (NativeModule module : nativeModules) if (module.getName().equals(name)) return module;
    return null;
  }

  /** The view manager of this JavaScript component, or null. */
  @Nullable
  public ViewManager<?, ?> getViewManager(String name) {
    for (ViewManager<?, ?> manager : viewManagers) if (manager.getName().equals(name)) return manager;
    return null;
  }

  public void onHostResume(Activity activity) {
    createReactContext().onHostResume(activity);
  }

  public void onHostPause() {
    if (reactContext != null) reactContext.onHostPause();
  }

  /** The activity is gone: the modules are invalidated and the instance ends. */
  public synchronized void onHostDestroy() {
    if (reactContext == null) return;
    reactContext.onHostDestroy();
    for (NativeModule module : nativeModules) module.invalidate();
    nativeModules.clear();
    viewManagers.clear();
    reactContext = null;
  }
}
