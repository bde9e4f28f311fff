/*
 * Stand-in for the Nson JSON library (com.nine.nson), which no registry serves: fills an object's
 * fields from a JSONObject by field name, converting numbers, strings, booleans, enums, lists,
 * maps, arrays and nested objects (a class with @ParserAnnotation is built by its named factory, an inner
 * class with the object whose field takes it as its enclosing object).
 */
package com.nine.nson.base;

import com.nine.nson.annotation.ExcluderAnnotation;
import com.nine.nson.annotation.ParserAnnotation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class JsonParser {

    public static final JsonParser DEFAULT = new JsonParser();

    /** Sets each field of obj (and of its superclasses) whose name is a key of json. */
    public void fromJson(Object obj, JSONObject json) {
        if (obj == null || json == null) {
            return;
        }
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isMapped(field) || !json.has(field.getName()) || json.isNull(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = convert(json.get(field.getName()), field.getType(), field.getGenericType(), obj);
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(obj, value);
                    }
                } catch (Exception e) {
                    // a value of the wrong form leaves that field as it was
                    e.printStackTrace();
                }
            }
        }
    }

    static boolean isMapped(Field field) {
        int mod = field.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !Modifier.isTransient(mod)
                && !field.isSynthetic() && !field.isAnnotationPresent(ExcluderAnnotation.class);
    }

    /** value as type; outer is the object whose field takes it, the enclosing object of a member (inner) class. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Object convert(Object value, Class<?> type, Type generic, Object outer) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return toNumber(value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return toNumber(value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return toNumber(value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return toNumber(value).floatValue();
        }
        if (type == short.class || type == Short.class) {
            return toNumber(value).shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return toNumber(value).byteValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        if (type == char.class || type == Character.class) {
            String s = value.toString();
            return s.isEmpty() ? null : s.charAt(0);
        }
        if (type.isEnum()) {
            if (value instanceof Number) {
                return type.getEnumConstants()[((Number) value).intValue()];
            }
            return Enum.valueOf((Class<Enum>) type, value.toString());
        }
        if (type == JSONObject.class) {
            return value instanceof JSONObject ? value : new JSONObject(value.toString());
        }
        if (type == JSONArray.class) {
            return value instanceof JSONArray ? value : new JSONArray(value.toString());
        }
        if (type == Object.class) {
            return value;
        }
        if (type.isArray()) {
            JSONArray array = toArray(value);
            Object result = Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, convert(array.get(i), type.getComponentType(), type.getComponentType(), outer));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(type)) {
            JSONArray array = toArray(value);
            Type itemType = typeArgument(generic, 0);
            Collection result = Set.class.isAssignableFrom(type) ? new HashSet() : new ArrayList();
            if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                result = (Collection) type.newInstance();
            }
            for (int i = 0; i < array.length(); i++) {
                result.add(convert(array.get(i), rawClass(itemType), itemType, outer));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(type)) {
            JSONObject object = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
            Type keyType = typeArgument(generic, 0);
            Type valueType = typeArgument(generic, 1);
            Map result = type.isInterface() ? new LinkedHashMap()
                    : type == TreeMap.class ? new TreeMap() : type == HashMap.class ? new HashMap()
                    : (Map) type.newInstance();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(convert(key, rawClass(keyType), keyType, outer), convert(object.get(key), rawClass(valueType), valueType, outer));
            }
            return result;
        }
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
        ParserAnnotation parser = type.getAnnotation(ParserAnnotation.class);
        if (parser != null && !parser.method().isEmpty()) {
            Method factory = type.getDeclaredMethod(parser.method(), JSONObject.class);
            factory.setAccessible(true);
            return factory.invoke(null, object);
        }
        boolean member = type.isMemberClass() && !Modifier.isStatic(type.getModifiers());
        Constructor<?> constructor = member ? type.getDeclaredConstructor(type.getDeclaringClass()) : type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object result = member ? constructor.newInstance(type.getDeclaringClass().isInstance(outer) ? outer : null)
                : constructor.newInstance();
        fromJson(result, object);
        return result;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return Double.parseDouble(s);
        }
    }

    private static JSONArray toArray(Object value) throws Exception {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
    }

    private static Type typeArgument(Type generic, int index) {
        if (generic instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }
}
