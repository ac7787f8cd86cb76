/*
 * Runtime method marker listing modules; AccessPolicyAspect rejects the call with 403 unless every
 * listed module permission passes.
 */
package com.veldeza.ws.annotations;

import com.veldeza.common.enums.ModuleEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Permissions {
	public ModuleEnum[] value();
}
