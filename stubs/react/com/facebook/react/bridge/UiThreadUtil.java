// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main (UI) thread. */
public final class UiThreadUtil {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private UiThreadUtil() {}

  private static boolean isOnUiThread() { return Looper.getMainLooper().getThread() == Thread.currentThread(); }

  /** Runs at once when already on the UI thread, else posts it there. */
  public static void runOnUiThread(Runnable runnable) {
    if (isOnUiThread()) runnable.run();
    else MAIN.post(runnable);
  }
}
