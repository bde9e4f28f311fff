// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** A map native code builds for JavaScript. */
public interface WritableMap extends ReadableMap {
  void putString(String key, @Nullable String value);

  void putInt(String key, int value);

  void putDouble(String key, double value);

  void putBoolean(String key, boolean value);

  void putMap(String key, @Nullable ReadableMap value);

  void putArray(String key, @Nullable ReadableArray value);
}
