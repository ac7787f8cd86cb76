/*
 * Checked exception carrying only a message, outside the BaseException hierarchy.
 */
package com.veldeza.common.exception;

public class ValidationException extends Exception {


	public ValidationException(String message) {
		super(message);

	}

}
