/*
 * Read by TrackChangeProcessor. On a class, fields lists the tracked field names. On a field, the
 * names are JSON sub-paths, and an empty list tracks the field itself.
 */
package com.veldeza.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface TrackFields {
    String[] fields() default {};
}
