/*
 * Defines the REST failure type, whose constructors differ only in how the HTTP exchange is
 * attached. Each constructor falls back to SrHttpError.EMPTY instead of null.
 */
package com.veldeza.common.rest.exceptions;

import com.veldeza.common.SrHttpError;
import com.veldeza.common.exception.BaseException;

/**
 * Failure of a REST call; carries the HTTP exchange when there was one (SrHttpError.EMPTY otherwise).
 */
public class RestException extends BaseException {

	private static final long serialVersionUID = 1L;

	public enum CODE {
		TIMEOUT,
		THROTTLING
	}

	private final SrHttpError httpError;

	public RestException(String code, String context, String originalMessage) {
		super(code, context, originalMessage);
		this.httpError = SrHttpError.EMPTY;
	}

	public RestException(String code, String context, String originalMessage, Throwable ex) {
		super(code, context, originalMessage, ex);
		// Wrapping another RestException carries its HTTP exchange over, so it survives
		// re-throwing with a new code or context.
		this.httpError = ex instanceof RestException ? ((RestException) ex).getHttpError() : SrHttpError.EMPTY;
	}

	public RestException(String code, String context, String originalMessage, SrHttpError httpError) {
		super(code, context, originalMessage);
		this.httpError = httpError != null ? httpError : SrHttpError.EMPTY;
	}

	public RestException(CODE code, String context, String originalMessage) {
		// Uses the constant's name, so CODE.TIMEOUT gives the code "TIMEOUT".
		this(code.name(), context, originalMessage);
	}

	public SrHttpError getHttpError() {
		return httpError;
	}
}
