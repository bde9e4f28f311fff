package com.evdavel.ndao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field stored in its own table column (named fieldName, or the field's name when empty);
 * the other fields go into the table's json-data column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBFieldAnnotation {

    String fieldName() default "";

    boolean isUnique() default false;

    boolean notNull() default false;
}
