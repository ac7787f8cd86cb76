/*
 * Runtime method marker; EntityLoggingAspect compares the call's first argument with its stored
 * copy and audits the changed fields.
 */
package com.veldeza.ws.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityLogging {
    
}
