package com.veldeza.common.databind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value must not appear in clear in logs (see ObjectMapperFactory.createMaskingMapper).
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface SensitiveField {

	// ENCRYPT is not reversible: equal inputs give equal digests, and the original value cannot be
	// read back.
	enum SensitiveStrategy {
		/** written as a fixed mask */
		MASK,
		/** written as a one-way SHA-256 digest, so equal values can still be matched */
		ENCRYPT
	}

	// Without an explicit strategy the field is masked, so equal values cannot be matched in the
	// logs.
	SensitiveStrategy value() default SensitiveStrategy.MASK;
}
