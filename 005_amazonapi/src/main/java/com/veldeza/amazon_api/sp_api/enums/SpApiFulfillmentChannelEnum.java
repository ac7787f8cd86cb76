/*
 * Represents the MFN and AFN channel codes, which are written to JSON as the same strings.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiFulfillmentChannelEnum {
    MFN("MFN"),
    AFN("AFN");

    private String value;

    SpApiFulfillmentChannelEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SpApiFulfillmentChannelEnum fromValue(String text) {
        for (SpApiFulfillmentChannelEnum e : values()) {
            // Unlike most sibling enums, this lookup ignores case, so "afn" resolves to AFN; null
            // or unknown text yields null.
            if (e.value.equalsIgnoreCase(text)) {
                return e;
            }
        }
        return null;
    }
}
