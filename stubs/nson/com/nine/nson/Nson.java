/*
 * Stand-in for the Nson JSON library (com.nine.nson), which no registry serves: maps the fields of
 * an object to and from org.json objects by field name (see base.JsonParser and base.JsonWriter).
 */
package com.nine.nson;

import com.nine.nson.base.JsonParser;
import com.nine.nson.base.JsonWriter;

import org.json.JSONObject;

public final class Nson {

    private Nson() {
    }

    /** Sets the fields of obj from the keys of json with the same names. */
    public static void fromJson(Object obj, JSONObject json) {
        JsonParser.DEFAULT.fromJson(obj, json);
    }

    public static JSONObject toJson(Object obj) {
        return JsonWriter.DEFAULT.toJson(obj);
    }

    public static String toJsonString(Object obj) {
        return toJson(obj).toString();
    }
}
