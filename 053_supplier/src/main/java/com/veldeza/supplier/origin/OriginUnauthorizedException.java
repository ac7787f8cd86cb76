/*
 * Unchecked exception for an unauthorized origin response that carries an SrHttpError. The error
 * is built from the connection and request properties, passed in directly, or set to
 * SrHttpError.EMPTY when only a message is given.
 */
package com.veldeza.supplier.origin;

import com.veldeza.common.SrHttpError;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class OriginUnauthorizedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final SrHttpError srHttpError;
	public OriginUnauthorizedException(final String message, final HttpURLConnection conn, Map<String, List<String>> requestProperties) {
		super(message);
		this.srHttpError = new SrHttpError(conn,requestProperties);
	}
	public OriginUnauthorizedException(final String message, final SrHttpError srHttpError) {
		super(message);
		this.srHttpError = srHttpError;
	}
	public OriginUnauthorizedException(final String message) {
		super(message);
		this.srHttpError = SrHttpError.EMPTY;
	}
	public SrHttpError getSrHttpError() {
		return srHttpError;
	}
	
	
	
}
