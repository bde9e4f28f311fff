// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.annotation.Nullable;

/** Does the React work of a ReactActivity: starts the app's instance and passes the lifecycle to it. */
public class ReactActivityDelegate {
  @Nullable private final ReactActivity activity;
  @Nullable private final String mainComponentName;

  public ReactActivityDelegate(@Nullable ReactActivity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  @Nullable
  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  /** Starts the instance and shows the root view that the main component would render into. */
  public void onCreate(@Nullable Bundle savedInstanceState) {
    getReactInstanceManager().createReactContext();
    FrameLayout rootView = new FrameLayout(activity);
    rootView.setContentDescription(mainComponentName);
    activity.setContentView(rootView);
  }

  public void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  public void onPause() {
    getReactInstanceManager().onHostPause();
  }

  public void onDestroy() {
    getReactInstanceManager().onHostDestroy();
  }

  /** True when JavaScript handled the back press. */
  public boolean onBackPressed() {
    return false;
  }
}
