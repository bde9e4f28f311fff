// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** A map held in Java alone (numbers as Double, as JavaScript has them). */
public class JavaOnlyMap implements WritableMap {
  private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

  /** Builds a map from key, value pairs, as the JavaScript side would send it. */
  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      map.values.put((String) keysAndValues[i], value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
    }
    return map;
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public String getString(String name) { return (String) values.get(name); }
  @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
  @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, (double) value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

  @Override public String toString() { return values.toString(); }
}
