package com.evdavel.ndao.util;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Type tests used by the database mapping.
 */
public class TypeUtils {

    /** Primitive types, their boxes and String. */
    public static boolean isPrimitiveOrString(Class<?> clas) {
        return clas.isPrimitive() || clas == String.class || clas == Integer.class
                || clas == Long.class || clas == Short.class || clas == Byte.class
                || clas == Float.class || clas == Double.class || clas == Boolean.class
                || clas == Character.class;
    }

    /** A parameterized type such as List&lt;T&gt; or Map&lt;K, V&gt;. */
    public static boolean isGenericType(Type type) {
        return type instanceof ParameterizedType;
    }

    /** A member class that needs an instance of its enclosing class. */
    public static boolean isInnerClass(Class<?> clas) {
        return clas.isMemberClass() && !Modifier.isStatic(clas.getModifiers());
    }
}
