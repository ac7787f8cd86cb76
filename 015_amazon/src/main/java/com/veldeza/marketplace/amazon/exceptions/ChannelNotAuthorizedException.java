package com.veldeza.marketplace.amazon.exceptions;

import com.veldeza.marketplace.MarketplaceException;

/**
 * Thrown when the channel is not authorized.
 */
public class ChannelNotAuthorizedException extends MarketplaceException {

    /**
     * Carries the marketplace error code, context and upstream message unchanged to the base
     * exception.
     */
    public ChannelNotAuthorizedException(String code, String context, String originalMessage) {
        super(code, context, originalMessage);
    }
}
