package com.veldeza.marketplace.shopify.rest.enums;

/**
 * Shopify order transaction kinds, as the "kind" field carries them.
 */
public enum TransactionKindEnum {
    SALE("sale"),
    CAPTURE("capture");

    /**
     * Lowercase wire value; name() gives the uppercase constant instead.
     */
    private final String value;

    TransactionKindEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
