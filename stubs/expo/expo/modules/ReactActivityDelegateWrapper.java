// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules;

import android.os.Bundle;
import androidx.annotation.Nullable;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/** Wraps the app's activity delegate so Expo modules could join its lifecycle; none do here, so it forwards. */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  @Override public String getMainComponentName() { return delegate.getMainComponentName(); }
  @Override public void onCreate(@Nullable Bundle savedInstanceState) { delegate.onCreate(savedInstanceState); }
  @Override public void onResume() { delegate.onResume(); }
  @Override public void onPause() { delegate.onPause(); }
  @Override public void onDestroy() { delegate.onDestroy(); }
  @Override public boolean onBackPressed() { return delegate.onBackPressed(); }
}
