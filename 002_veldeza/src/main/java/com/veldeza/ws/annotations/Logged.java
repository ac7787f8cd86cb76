/*
 * Runtime method marker; AccessPolicyAspect rejects the call with UserNotLoggedException when the
 * session is not logged in.
 */
package com.veldeza.ws.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Logged {

}
