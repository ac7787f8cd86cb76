/*
 * Empty checked exception; callers can tell it apart only by its class.
 */
package com.veldeza.marketplace.shopify.rest;

public class ShopifyDailyVariantLimitReachedException extends Exception {
    private static final long serialVersionUID = 1L;
}
