package com.evdavel.ndao.util;

import com.evdavel.ndao.annotation.DBFieldExcluderAnnotation;
import com.nine.nson.annotation.ExcluderAnnotation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Which fields of a model the database mapping reads and writes.
 */
public class FilterUtils {

    /** Database mapping: fields with {@link DBFieldExcluderAnnotation} are left out. */
    public static final int TYPE_DATABASE = 1;

    /** JSON mapping: fields with {@link ExcluderAnnotation} are left out. */
    public static final int TYPE_JSON = 0;

    /** False for static fields and for fields the compiler adds (this$0 and the like). */
    public static boolean isNotStaticOrShadow(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                && !field.getName().startsWith("$");
    }

    /** True when the field takes part in the mapping of the given type. */
    public static boolean excluderAnnotationFilter(Field field, int type) {
        if (type == TYPE_DATABASE) {
            return !field.isAnnotationPresent(DBFieldExcluderAnnotation.class);
        }
        return !field.isAnnotationPresent(ExcluderAnnotation.class);
    }
}
