/*
 * Holds the Ship and Hold actions, which Jackson serializes as those capitalized strings and reads
 * back through fromValue.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiFulfillmentActionEnum {
    SHIP("Ship"),
    HOLD("Hold");

    private String value;

    SpApiFulfillmentActionEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SpApiFulfillmentActionEnum fromValue(String text) {
        for (SpApiFulfillmentActionEnum b : SpApiFulfillmentActionEnum.values()) {
            // Exact, case-sensitive match; "ship" or null returns null rather than failing.
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
