/*
 * Classifies items as base product, bundle, variation parent or other, each serialized as its own
 * constant name.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiItemClassificationEnum {
    BASE_PRODUCT("BASE_PRODUCT"),
    OTHER("OTHER"),
    PRODUCT_BUNDLE("PRODUCT_BUNDLE"),
    VARIATION_PARENT("VARIATION_PARENT");

    private String value;

    SpApiItemClassificationEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SpApiItemClassificationEnum fromValue(String text) {
        for (SpApiItemClassificationEnum b : SpApiItemClassificationEnum.values()) {
            // Match is exact and case-sensitive; an unlisted classification such as lowercase
            // "other" returns null rather than OTHER.
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
