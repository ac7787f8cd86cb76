/*
 * Marks a DTO field for the greater-than-zero check, kept at runtime so it can be read by
 * reflection; message and groups have defaults.
 */
package com.veldeza.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DTO field check run by DtoValidatorEngine (PositiveNumberValidator).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PositiveNumber {

	String message() default "must be greater than zero";

	Class<?>[] groups() default {};
}
