/*
 * Marketplace exception for feed results not ready; passes code, context and original message
 * upward.
 */
package com.veldeza.marketplace.amazon.exceptions;

import com.veldeza.marketplace.MarketplaceException;

public class FeedResultNotReadyException extends MarketplaceException{

	private static final long serialVersionUID = -7068702446236042021L;

	public FeedResultNotReadyException(String code, String context, String originalMessage) {
		super(code, context, originalMessage);
	}
}
