/*
 * Maps each fulfillment order status to its SP-API spelling (CamelCase) and its MWS spelling
 * (upper case with underscores). Two lookups turn either spelling back into a constant, and each
 * returns null when nothing matches.
 */
package com.veldeza.amazon_api.enums;

public enum ApiFulfillmentOrderStatusEnum {
    /**
     * NEW has an empty MWS value, so fromMwsValue("") returns NEW.
     */
    NEW("New", ""),
    RECEIVED("Received", "RECEIVED"),
    PLANNING("Planning", "PLANNING"),
    PROCESSING("Processing", "PROCESSING"),
    CANCELLED("Cancelled", "CANCELLED"),
    COMPLETE("Complete", "COMPLETE"),
    COMPLETEPARTIALLED("CompletePartialled", "COMPLETE_PARTIALLED"),
    UNFULFILLABLE("Unfulfillable", "UNFULFILLABLE"),
    INVALID("Invalid", "INVALID");

    private final String spApiValue;
    private final String mwsValue;

    ApiFulfillmentOrderStatusEnum(String spApiValue, String mwsValue) {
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
     * Exact, case-sensitive match on the SP-API value. "Complete" gives COMPLETE, while "COMPLETE"
     * or null gives null. For COMPLETEPARTIALLED the SP-API text is "CompletePartialled", not the
     * MWS form "COMPLETE_PARTIALLED".
     */
    public static ApiFulfillmentOrderStatusEnum fromSpApiValue(String text) {
        for (ApiFulfillmentOrderStatusEnum b : ApiFulfillmentOrderStatusEnum.values()) {
            if (String.valueOf(b.spApiValue).equals(text)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the MWS value. "COMPLETE_PARTIALLED" gives
     * COMPLETEPARTIALLED, and an unknown or null text gives null.
     */
    public static ApiFulfillmentOrderStatusEnum fromMwsValue(String text) {
        for (ApiFulfillmentOrderStatusEnum b : ApiFulfillmentOrderStatusEnum.values()) {
            if (String.valueOf(b.mwsValue).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
