package com.veldeza.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DTO field check run by DtoValidatorEngine (ExistsInDBValidator): the value must be the key of
 * exactly one row of the company table.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExistsInDB {

	String table();

	/**
	 * Column the value is matched against; the table's id column unless given.
	 */
	String column() default "id";

	String message() default "does not exist";

	Class<?>[] groups() default {};
}
