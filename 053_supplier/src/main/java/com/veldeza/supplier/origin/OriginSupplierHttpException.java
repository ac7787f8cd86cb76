/*
 * Checked exception pairing a message with the SrHttpError that describes the failed HTTP
 * exchange.
 */
package com.veldeza.supplier.origin;

import com.veldeza.common.SrHttpError;

public class OriginSupplierHttpException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private SrHttpError srHttpError;

	public OriginSupplierHttpException(final String message,final SrHttpError srHttpError) {
		super(message);
		this.srHttpError = srHttpError;
	}

	public SrHttpError getSrHttpError() {
		return srHttpError;
	}

}
