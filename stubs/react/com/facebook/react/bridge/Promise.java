// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** The answer a native method gives the JavaScript caller: one resolve or one reject. */
public interface Promise {
  void resolve(@Nullable Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
