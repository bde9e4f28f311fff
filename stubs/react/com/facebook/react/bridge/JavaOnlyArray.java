// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;

/** An array held in Java alone (numbers as Double, as JavaScript has them). */
public class JavaOnlyArray implements WritableArray {
  private final ArrayList<Object> values = new ArrayList<>();

  /** Builds an array as the JavaScript side would send it. */
  public static JavaOnlyArray of(Object... items) {
    JavaOnlyArray array = new JavaOnlyArray();
    for (Object item : items) array.values.add(item instanceof Number ? (Object) ((Number) item).doubleValue() : item);
    return array;
  }

  @Override public int size() { return values.size(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }

  @Override public String toString() { return Arrays.toString(values.toArray()); }
}
