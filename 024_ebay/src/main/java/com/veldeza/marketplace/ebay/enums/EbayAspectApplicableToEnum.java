/*
 * Targets an aspect constraint may apply to, matched by constant name.
 */
package com.veldeza.marketplace.ebay.enums;

public enum EbayAspectApplicableToEnum {

    ITEM,
    PRODUCT,
}
