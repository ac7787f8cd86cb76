/*
 * Marks a DTO field for the http or https URL check in ValidUrlValidator, whose getMessage returns
 * this message; groups defaults to empty.
 */
package com.veldeza.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DTO field check run by DtoValidatorEngine (ValidUrlValidator).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidUrl {

	String message() default "must be a valid http or https url";

	Class<?>[] groups() default {};
}
