// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

/** A module whose @ReactMethod methods JavaScript calls by the module's name. */
public interface NativeModule {
  String getName();

  /** Called by the host when the React instance is torn down. */
  void invalidate();
}
