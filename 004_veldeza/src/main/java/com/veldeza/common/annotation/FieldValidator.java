package com.veldeza.common.annotation;

import java.lang.annotation.Annotation;
import java.util.Optional;

/**
 * Checks one annotated DTO field for DtoValidatorEngine.
 */
public interface FieldValidator<A extends Annotation> {

	/**
	 * Receives the raw field value, which may be an Optional; unwrap gives the content.
	 */
	boolean isValid(Object value, A annotation, DtoValidationContext context);

	String getMessage(A annotation);

	/**
	 * Message for a failed value; by default the annotation's message.
	 */
	default String getMessage(A annotation, Object value) {
		// Override to put the failing value into the message.
		return getMessage(annotation);
	}

	/**
	 * DTO fields may be wrapped in Optional (empty meaning "not sent"): the check runs on the
	 * content, null when empty.
	 */
	default Object unwrap(Object value) {
		if (value instanceof Optional<?> optional) {
			return optional.orElse(null);
		}
		return value;
	}
}
