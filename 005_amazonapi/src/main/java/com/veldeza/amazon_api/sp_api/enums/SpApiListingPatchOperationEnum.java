/*
 * Patch operations are serialized as lowercase add, replace and delete, while the constants
 * themselves are uppercase.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiListingPatchOperationEnum {
    ADD("add"),
    REPLACE("replace"),
    DELETE("delete");

    private String value;

    SpApiListingPatchOperationEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SpApiListingPatchOperationEnum fromValue(String text) {
        for (SpApiListingPatchOperationEnum b : SpApiListingPatchOperationEnum.values()) {
            // Because matching is case-sensitive, "ADD" does not resolve; only the lowercase forms
            // do, and anything else returns null.
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
