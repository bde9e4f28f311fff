package com.evdavel.ndao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the table of a model class (its DAO is the class tableName + "_Dao") and the column that
 * holds the fields without a column of their own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBTableAnnotation {

    String tableName();

    String jsonField() default "_json_data";
}
