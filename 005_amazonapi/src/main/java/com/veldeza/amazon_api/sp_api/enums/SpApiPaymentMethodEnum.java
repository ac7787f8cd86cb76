/*
 * Maps payment method strings to constants for Jackson: getValue is written out and fromValue
 * resolves incoming text.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiPaymentMethodEnum {
    COD("COD"),
    CVS("CVS"),
    OTHER("Other");

    private String value;

    SpApiPaymentMethodEnum(String value) {
        this.value = value;
    }
    
    @JsonValue
    public String getValue() {
        return value;
    }    

    @JsonCreator
    public static SpApiPaymentMethodEnum fromValue(String text) {
        for (SpApiPaymentMethodEnum b : SpApiPaymentMethodEnum.values()) {
            // Matching ignores case, so "other" and "OTHER" both give OTHER; null or unknown text
            // returns null.
            if (b.value.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }
}
