/*
 * Four listing operation kinds, UPDATE, PARTIAL_UPDATE, PATCH and DELETE, each serialized as its
 * own name.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiListingOperationTypeEnum {
    UPDATE("UPDATE"),
    PARTIAL_UPDATE("PARTIAL_UPDATE"),
    PATCH("PATCH"),
    DELETE("DELETE");

    private String value;

    SpApiListingOperationTypeEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SpApiListingOperationTypeEnum fromValue(String text) {
        for (SpApiListingOperationTypeEnum b : SpApiListingOperationTypeEnum.values()) {
            // Exact, case-sensitive match in declaration order; anything else, including null,
            // returns null rather than raising an error.
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
