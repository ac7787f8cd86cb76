package com.veldeza.webcommon;

import org.springframework.http.HttpStatus;

/**
 * Error of an API request, answered with its HTTP status by BaseControllerAdvice.
 */
public class SrApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The status the error response carries; fixed at construction.
	 */
	private final HttpStatus httpStatus;

	/**
	 * Unchecked, so it passes through methods without throws clauses.
	 */
	public SrApiException(HttpStatus httpStatus, String message) {
		super(message);
		this.httpStatus = httpStatus;
	}

	public SrApiException(HttpStatus httpStatus, String message, Throwable cause) {
		super(message, cause);
		this.httpStatus = httpStatus;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}
}
