/*
 * Exception carrying a RestErrorEnum constant, whose toString() and getMessage() values go to the
 * parent constructor, with the constant kept for callers through getEnumError.
 */
package com.veldeza.marketplace.scaboo.exceptions;

import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.scaboo.enums.RestErrorEnum;

public class ScabooRestException extends MarketplaceException {
	private static final long serialVersionUID = 5673705085446765225L;
	private final RestErrorEnum enumError;

	public ScabooRestException(RestErrorEnum enumError) {
		// A null constant throws NullPointerException here, before the field is assigned.
		super(enumError.toString(), enumError.getMessage());
		this.enumError = enumError;
	}

	public RestErrorEnum getEnumError() {
		return this.enumError;
	}
}
