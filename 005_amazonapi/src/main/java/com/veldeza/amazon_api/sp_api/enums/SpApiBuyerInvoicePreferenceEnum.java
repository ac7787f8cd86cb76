/*
 * Maps invoice preference constants to and from their JSON text: Jackson writes the result of
 * getValue and reads through fromValue.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiBuyerInvoicePreferenceEnum {

    INDIVIDUAL("INDIVIDUAL"),
    BUSINESS("BUSINESS");

    private String value;

    SpApiBuyerInvoicePreferenceEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matches ignoring case, so business reads as BUSINESS; unknown or null text gives null rather
     * than a Jackson error.
     */
    @JsonCreator
    public static SpApiBuyerInvoicePreferenceEnum fromValue(String text) {
        for(SpApiBuyerInvoicePreferenceEnum e : values()) {
            if(e.value.equalsIgnoreCase(text)) {
                return e;
            }
        }
        return null;
    }
}
