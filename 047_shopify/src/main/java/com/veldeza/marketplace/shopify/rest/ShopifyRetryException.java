/*
 * Checked exception that carries how many seconds a caller should wait before trying again.
 */
package com.veldeza.marketplace.shopify.rest;

public class ShopifyRetryException extends Exception {
    private static final long serialVersionUID = 1L;

    private int secondsToWait;

    public ShopifyRetryException(int secondsToWait){
        this.secondsToWait=secondsToWait;
    }

    public int getSecondsToWait() {
        return secondsToWait;
    }
}
