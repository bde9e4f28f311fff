// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.HashMap;

/** A JavaScript object handed to native code. */
public interface ReadableMap {
  boolean hasKey(String name);

  @Nullable
  String getString(String name);

  double getDouble(String name);

  HashMap<String, Object> toHashMap();
}
