/*
 * Method annotation, read at runtime by AccessPolicyAspect, that can require an admin session, a
 * logged-in user and every listed module permission before the call runs.
 */
package com.veldeza.ws.annotations;

import com.veldeza.common.enums.ModuleEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AccessPolicy {

	enum AdminMode {
		FALSE, TRUE, NO_LOGIN_AS
	}

	AdminMode admin() default AdminMode.FALSE;

	boolean logged() default false;

	ModuleEnum[] permissions() default {};
}
