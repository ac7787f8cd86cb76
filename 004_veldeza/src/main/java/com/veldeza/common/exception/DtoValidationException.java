/*
 * Validation failure carrying error texts grouped by string key, one list per key, next to
 * BaseException's code, context and original message; the given map is stored and returned as the
 * same object.
 */
package com.veldeza.common.exception;

import java.util.List;
import java.util.Map;

public class DtoValidationException extends BaseException {

	private final Map<String, List<String>> errors;



	public DtoValidationException(String code, String context, String originalMessage, Map<String, List<String>> errors) {
		super(code, context, originalMessage);
		this.errors = errors;
	}




	public Map<String, List<String>> getErrors() {
		return errors;
	}




}
