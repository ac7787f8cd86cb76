package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Customer type of an offers request; Jackson maps it to and from its string value.
 */
public enum SpApiCustomerTypeEnum {
    CONSUMER("Consumer"),
    BUSINESS("Business");

    private String value;

    SpApiCustomerTypeEnum(String value) {
        this.value = value;
    }

    /**
     * JSON carries this value, not the constant name: BUSINESS is written as "Business".
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match; unknown or null text gives null, not an error.
     */
    @JsonCreator
    public static SpApiCustomerTypeEnum fromValue(String text) {
        for (SpApiCustomerTypeEnum b : SpApiCustomerTypeEnum.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
