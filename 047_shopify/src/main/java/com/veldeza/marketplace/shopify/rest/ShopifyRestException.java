/*
 * Checked exception that pairs the request that was sent with the HTTP error that came back, so
 * one catch block can see both.
 */
package com.veldeza.marketplace.shopify.rest;

import com.veldeza.common.SrHttpError;
import com.veldeza.marketplace.shopify.rest.model.ShopifyRequest;

public class ShopifyRestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ShopifyRequest shopifyRequest;
    private final SrHttpError srHttpError;

    /**
     * Neither argument is checked, so either getter may return null.
     */
    public ShopifyRestException(ShopifyRequest shopifyRequest, SrHttpError srHttpError) {
        this.shopifyRequest = shopifyRequest;
        this.srHttpError = srHttpError;
    }

    public SrHttpError getSrHttpError() {
        return srHttpError;
    }

    public ShopifyRequest getShopifyRequest() {
        return shopifyRequest;
    }
}
