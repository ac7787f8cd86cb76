package com.veldeza.marketplace.metro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Stato di un ordine
 */
public enum OrderStatusEnum {
    /**
     * The second argument is the VeldeZa status; every cancellation and return state maps to
     * "cancelled".
     */
    placed("placed", "standby"),
    canceled("canceled", "cancelled"),
    confirmed("confirmed", "accepted"),
    shipped("shipped", "sent"),
    return_requested("return_requested", "cancelled"),
    return_accepted("return_accepted", "cancelled"),
    return_declined("return_declined", "cancelled");

    //region Variabili di istanza

    private final String code;
    private final String sr_code;

    //endregion

    //region Costruttori

    OrderStatusEnum(String code, String sr_code) {
        this.code = code;
        this.sr_code = sr_code;
    }

    @JsonValue
    public String getCode() { return this.code; }

    /**
     * Several Metro states share one VeldeZa code, so this mapping cannot be reversed.
     */
    public String getSrCode() { return this.sr_code; }

    //endregion

    @JsonCreator
    public static OrderStatusEnum fromCode(String code) {
        for (OrderStatusEnum e : OrderStatusEnum.values()) {
            // Lookup ignores case and returns null for unknown codes.
            if (e.code.compareToIgnoreCase(code) == 0) {
                return e;
            }
        }

        return null;
    }
}
