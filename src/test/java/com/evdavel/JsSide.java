package com.evdavel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The JavaScript side in tests: it keeps (and prints) the events native code sends, and the promises' answers. */
public final class JsSide implements ReactContext.JavaScriptReceiver {
  public final List<String> events = new CopyOnWriteArrayList<>();

  @Override
  public void onCall(String module, String method, Object[] args) {
    String event = module + "." + method + Arrays.toString(args);
    System.out.println("event  " + event);
    events.add(event);
  }

  /** Waits (running the main looper) until an event containing [text] arrived. */
  public String awaitEvent(String text) {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      for (String event : events) if (event.contains(text)) return event;
      shadowOf(Looper.getMainLooper()).idle();
      sleep();
    }
    throw new AssertionError("no event " + text + " in " + events);
  }

  /** A promise that keeps its answer: the resolved value, or the reject code. */
  public static final class Answer implements Promise {
    public volatile Object value;
    public volatile String code;
    private final CountDownLatch done = new CountDownLatch(1);

    @Override public void resolve(Object value) { this.value = value; done.countDown(); }
    @Override public void reject(String code, String message) { this.code = code; this.value = message; done.countDown(); }
    @Override public void reject(String code, String message, Throwable t) { reject(code, message); }

    /** Waits (running the main looper) for the answer. */
    public Answer await() {
      long end = System.currentTimeMillis() + 30000;
      while (done.getCount() > 0 && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        sleep();
      }
      if (done.getCount() > 0) throw new AssertionError("promise not settled");
      return this;
    }

    @Override public String toString() { return code != null ? "reject " + code + ": " + value : "resolve " + value; }
  }

  private static void sleep() {
    try {
      TimeUnit.MILLISECONDS.sleep(10);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
