// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** An array native code builds for JavaScript. */
public interface WritableArray extends ReadableArray {
  void pushMap(@Nullable ReadableMap value);
}
