/*
 * Marketplace HTTP exception that passes its SrHttpError to the superclass and also keeps it in
 * its own field, so callers can read it back through getSrHttpError.
 */
package com.veldeza.marketplace.mirakl;

import com.veldeza.common.SrHttpError;
import com.veldeza.marketplace.MarketplaceHttpException;

public class ApiHttpError extends
		MarketplaceHttpException {

	private static final long serialVersionUID = 1L;
	private final SrHttpError srHttpError;

	public ApiHttpError(String code, String context, SrHttpError srHttpError) {
		super(code, context, srHttpError);
		this.srHttpError = srHttpError;
	}

	/**
	 * Same as the first constructor, but it also hands an explicit error message to the
	 * superclass.
	 */
	public ApiHttpError(String code, String context, String errorMessage, SrHttpError srHttpError) {
		super(code, context, errorMessage, srHttpError);
		this.srHttpError = srHttpError;
	}

	public SrHttpError getSrHttpError() {
		return srHttpError;
	}

}
