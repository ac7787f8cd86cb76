package com.veldeza.ws.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks access to a view targeted to an embedded use
 * Mandatory token will check for embedded auth validity
 * Requires token that embeds user and company data
 * Allows for given auth IP
 * Te final audit data will contain the session as if
 * it's not embedded, but it will show _embedded field
 * with true value for identifying it's from an embeded view
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EmbeddedAuth {

}
