package com.veldeza.ws.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiScopes {

	// Each entry is one resource-level pair; how they are combined depends on requireAll.
	ApiScope[] value();

	/**
	 * If true, ALL scopes must be matched. If false, ANY one suffices.
	 * Defaults to ANY (false).
	 */
	boolean requireAll() default false;
}
