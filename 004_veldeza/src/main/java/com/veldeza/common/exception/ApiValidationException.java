/*
 * Carries a list of validation error texts next to the code, context and original message that
 * BaseException holds; the same list object is stored and returned.
 */
package com.veldeza.common.exception;

import java.util.List;

public class ApiValidationException extends BaseException {

	private final List<String> errors;
	
	
	

	public ApiValidationException(String code, String context, String originalMessage, List<String> errors) {
		super(code, context, originalMessage);
		this.errors = errors;
	}

	
	

	public List<String> getErrors() {
		return errors;
	}



	
	
	

}
