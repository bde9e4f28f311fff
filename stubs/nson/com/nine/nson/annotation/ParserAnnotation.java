/*
 * Stand-in for the Nson JSON library (com.nine.nson), which no registry serves: names the static
 * factory (taking a JSONObject) that builds objects of the annotated class from JSON.
 */
package com.nine.nson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserAnnotation {
    String method() default "";
}
