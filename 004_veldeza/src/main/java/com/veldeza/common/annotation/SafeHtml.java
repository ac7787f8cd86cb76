/*
 * Marks a DTO field for the allowed-HTML check, kept at runtime so it can be read by reflection;
 * message and groups have defaults.
 */
package com.veldeza.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DTO field check run by DtoValidatorEngine (SafeHtmlValidator).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SafeHtml {

	String message() default "contains HTML that is not allowed.";

	Class<?>[] groups() default {};
}
