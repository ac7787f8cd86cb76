/*
 * Maps each fulfillment shipment status to its SP-API and MWS strings, which are identical for
 * every constant. Because of that, both lookups return the same constant for the same text.
 */
package com.veldeza.amazon_api.enums;

public enum ApiFulfillmentShipmentStatusEnum {
    PENDING("PENDING", "PENDING"),
    SHIPPED("SHIPPED", "SHIPPED"),
    CANCELLED_BY_FULFILLER("CANCELLED_BY_FULFILLER", "CANCELLED_BY_FULFILLER"),
    CANCELLED_BY_SELLER("CANCELLED_BY_SELLER", "CANCELLED_BY_SELLER");

    private final String spApiValue;
    private final String mwsValue;

    ApiFulfillmentShipmentStatusEnum(String spApiValue, String mwsValue) {
        this.spApiValue = spApiValue;
        this.mwsValue = mwsValue;
    }

    public String getSpApiValue() {
        return spApiValue;
    }

    public String getMwsValue() {
        return mwsValue;
    }

    /**
     * Exact, case-sensitive match, so "shipped" or null gives null. Only "SHIPPED" gives SHIPPED.
     */
    public static ApiFulfillmentShipmentStatusEnum fromSpApiValue(String text) {
        for (ApiFulfillmentShipmentStatusEnum b : ApiFulfillmentShipmentStatusEnum.values()) {
            if (String.valueOf(b.spApiValue).equals(text)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Loops the same way as fromSpApiValue, but compares against the MWS string.
     */
    public static ApiFulfillmentShipmentStatusEnum fromMwsValue(String text) {
        for (ApiFulfillmentShipmentStatusEnum b : ApiFulfillmentShipmentStatusEnum.values()) {
            if (String.valueOf(b.mwsValue).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
