// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;

/** The context native views are created with: the activity's theme, with React calls going to the app context. */
public class ThemedReactContext extends ReactContext {
  private final ReactApplicationContext reactApplicationContext;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    super(base);
    this.reactApplicationContext = reactApplicationContext;
  }

  public ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  @Override public boolean hasActiveReactInstance() { return reactApplicationContext.hasActiveReactInstance(); }
  @Override public <T extends JavaScriptModule> T getJSModule(Class<T> type) { return reactApplicationContext.getJSModule(type); }
  @Override public Activity getCurrentActivity() { return reactApplicationContext.getCurrentActivity(); }
  @Override public LifecycleState getLifecycleState() { return reactApplicationContext.getLifecycleState(); }
  @Override public void addLifecycleEventListener(LifecycleEventListener l) { reactApplicationContext.addLifecycleEventListener(l); }
  @Override public void removeLifecycleEventListener(LifecycleEventListener l) { reactApplicationContext.removeLifecycleEventListener(l); }
}
