// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** A JavaScript array handed to native code. */
public interface ReadableArray {
  int size();

  @Nullable
  String getString(int index);

  int getInt(int index);
}
