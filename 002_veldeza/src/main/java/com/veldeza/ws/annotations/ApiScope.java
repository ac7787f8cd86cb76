package com.veldeza.ws.annotations;

import com.veldeza.common.sro_api.enums.SroApiScopeLevelEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only the resource and levels are shown here; which code reads them and rejects a call is not
 * part of this annotation.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiScope {
	
	/**
	 * The resource on which the scope is applied
	 */
	SroApiScopeResourceEnum resource();

	/**
	 * The scope level. if not specified it is
	 * intended that every level is accepted
	 * given the resource
	 */
	SroApiScopeLevelEnum[] levels() default {};
}
