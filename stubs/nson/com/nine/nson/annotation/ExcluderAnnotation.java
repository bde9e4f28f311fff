/*
 * Stand-in for the Nson JSON library (com.nine.nson), which no registry serves: marks a field that
 * Nson neither reads from nor writes to JSON.
 */
package com.nine.nson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcluderAnnotation {
}
