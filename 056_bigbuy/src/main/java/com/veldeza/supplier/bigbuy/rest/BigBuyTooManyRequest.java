/*
 * Unchecked exception the endpoint throws on HTTP 429, so callers can tell it apart by type.
 */
package com.veldeza.supplier.bigbuy.rest;

public class BigBuyTooManyRequest extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public BigBuyTooManyRequest(String message) {
        super(message);
    }
}
