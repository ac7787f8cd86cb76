/*
 * Runtime method marker; HttpLoggingAspect audits each such call's request, arguments and
 * response.
 */
package com.veldeza.ws.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HttpLogging {
}
