/*
 * Stand-in for the Nson JSON library (com.nine.nson), which no registry serves: writes an object's
 * fields into a JSONObject by field name (null fields are left out; lists, arrays, maps and the
 * project's own nested objects are written as JSON arrays and objects).
 */
package com.nine.nson.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

public class JsonWriter {

    public static final JsonWriter DEFAULT = new JsonWriter();

    private static final int MAX_DEPTH = 16;

    public JSONObject toJson(Object obj) {
        return toJson(obj, 0);
    }

    private JSONObject toJson(Object obj, int depth) {
        JSONObject json = new JSONObject();
        if (obj == null) {
            return json;
        }
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!JsonParser.isMapped(field) || json.has(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = toValue(field.get(obj), depth);
                    if (value != null) {
                        json.put(field.getName(), value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    private Object toValue(Object value, int depth) throws Exception {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (depth >= MAX_DEPTH) {
            return null;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(item == null ? JSONObject.NULL : toValue(item, depth + 1));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                array.put(item == null ? JSONObject.NULL : toValue(item, depth + 1));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object item = toValue(e.getValue(), depth + 1);
                if (item != null) {
                    object.put(String.valueOf(e.getKey()), item);
                }
            }
            return object;
        }
        String name = value.getClass().getName();
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")) {
            return null;
        }
        return toJson(value, depth + 1);
    }
}
