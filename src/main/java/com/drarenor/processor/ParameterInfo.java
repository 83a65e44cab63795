/*
 * A field annotation kept at runtime so reflection can read its default value string and base64
 * flag, which default to empty and false.
 */
package com.drarenor.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ParameterInfo {

	String defaultValue() default "";

	boolean base64() default false;
}
