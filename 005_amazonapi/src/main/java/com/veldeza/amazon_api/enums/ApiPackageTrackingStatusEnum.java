/*
 * Maps each package-tracking status to its SP-API and MWS strings. Every constant has an SP-API
 * value equal to its own name, but only the first eight have an MWS value.
 */
package com.veldeza.amazon_api.enums;

public enum ApiPackageTrackingStatusEnum {
    IN_TRANSIT("IN_TRANSIT", "IN_TRANSIT"),
    DELIVERED("DELIVERED", "DELIVERED"),
    RETURNING("RETURNING", "RETURNING"),
    RETURNED("RETURNED", "RETURNED"),
    UNDELIVERABLE("UNDELIVERABLE", "UNDELIVERABLE"),
    DELAYED("DELAYED", "DELAYED"),
    AVAILABLE_FOR_PICKUP("AVAILABLE_FOR_PICKUP", "AVAILABLE_FOR_PICKUP"),
    CUSTOMER_ACTION("CUSTOMER_ACTION", "CUSTOMER_ACTION"),
    /**
     * From UNKNOWN onward, ten constants have an empty MWS value. fromMwsValue("") returns the
     * first of them in declaration order, UNKNOWN, so reordering these constants changes that
     * result.
     */
    UNKNOWN("UNKNOWN", ""),
    OUT_FOR_DELIVERY("OUT_FOR_DELIVERY", ""),
    DELIVERY_ATTEMPTED("DELIVERY_ATTEMPTED", ""),
    PICKUP_SUCCESSFUL("PICKUP_SUCCESSFUL", ""),
    PICKUP_CANCELLED("PICKUP_CANCELLED", ""),
    PICKUP_ATTEMPTED("PICKUP_ATTEMPTED", ""),
    PICKUP_SCHEDULED("PICKUP_SCHEDULED", ""),
    RETURN_REQUEST_ACCEPTED("RETURN_REQUEST_ACCEPTED", ""),
    REFUND_ISSUED("REFUND_ISSUED", ""),
    RETURN_RECEIVED_IN_FC("RETURN_RECEIVED_IN_FC", "");

    private final String spApiValue;
    private final String mwsValue;

    ApiPackageTrackingStatusEnum(String spApiValue, String mwsValue) {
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
     * Exact, case-sensitive match on the SP-API value, for example "OUT_FOR_DELIVERY" gives
     * OUT_FOR_DELIVERY. An unknown or null text gives null.
     */
    public static ApiPackageTrackingStatusEnum fromSpApiValue(String text) {
        for (ApiPackageTrackingStatusEnum b : ApiPackageTrackingStatusEnum.values()) {
            if (String.valueOf(b.spApiValue).equals(text)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Exact match on the MWS value. A non-empty known text gives its own constant, an empty text
     * gives UNKNOWN, and an unknown or null text gives null.
     */
    public static ApiPackageTrackingStatusEnum fromMwsValue(String text) {
        for (ApiPackageTrackingStatusEnum b : ApiPackageTrackingStatusEnum.values()) {
            if (String.valueOf(b.mwsValue).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
