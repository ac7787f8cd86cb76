/*
 * Web error with HTTP status NOT_FOUND; the message argument becomes the context.
 */
package com.veldeza.common.exception;

import org.springframework.http.HttpStatus;

public class NotFoundException extends WebBaseException {

	public NotFoundException(String code, String message) {
		super(HttpStatus.NOT_FOUND,code,message);
	}

	
}
