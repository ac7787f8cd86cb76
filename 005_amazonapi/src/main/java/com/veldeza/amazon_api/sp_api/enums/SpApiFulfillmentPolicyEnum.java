/*
 * Lists the FillOrKill, FillAll and FillAllAvailable policy names and converts them to and from
 * their JSON strings.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiFulfillmentPolicyEnum {
    FILLORKILL("FillOrKill"),
    FILLALL("FillAll"),
    FILLALLAVAILABLE("FillAllAvailable");

    private String value;

    SpApiFulfillmentPolicyEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SpApiFulfillmentPolicyEnum fromValue(String text) {
        for (SpApiFulfillmentPolicyEnum b : SpApiFulfillmentPolicyEnum.values()) {
            // Case-sensitive: "fillall" or null finds no constant, and the method returns null
            // instead of throwing.
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
