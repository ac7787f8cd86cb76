/*
 * Maps each order status to its API text and to a coarser ohStatus bucket: standby, sent or
 * cancelled. Jackson reads and writes the status through getValue and fromValue.
 */
package com.veldeza.amazon_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ApiOrderStatusEnum {
    /**
     * Several constants share one ohStatus; for example, PENDING, UNSHIPPED and
     * PENDING_AVAILABILITY all give "standby". So an ohStatus cannot be mapped back to a single
     * constant.
     */
    PENDING("Pending", "standby"),
    UNSHIPPED("Unshipped", "standby"),
    PARTIALLY_SHIPPED("PartiallyShipped", "sent"),
    SHIPPED("Shipped", "sent"),
    CANCELED("Canceled", "cancelled"),
    UNFULFILLABLE("Unfulfillable", "cancelled"),
    INVOICE_UNCONFIRMED("InvoiceUnconfirmed", "sent"),
    PENDING_AVAILABILITY("PendingAvailability", "standby");

    private final String value;
    private final String ohStatus;

    ApiOrderStatusEnum(String value, String ohStatus) {
        this.value = value;
        this.ohStatus = ohStatus;
    }

    /**
     * Jackson writes each constant as this CamelCase text, for example "PartiallyShipped", and not
     * as the constant name.
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Jackson reads JSON text through this lookup, which ignores case: "partiallyshipped" gives
     * PARTIALLY_SHIPPED. An unknown or null text gives null rather than an error.
     */
    @JsonCreator
    public static ApiOrderStatusEnum fromValue(String text) {
        for (ApiOrderStatusEnum e : ApiOrderStatusEnum.values()) {
            if (e.value.equalsIgnoreCase(text)) {
                return e;
            }
        }
        return null;
    }

    public String getOhStatus() {return ohStatus;}
}
