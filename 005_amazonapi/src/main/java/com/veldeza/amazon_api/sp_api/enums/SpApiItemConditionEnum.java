/*
 * Maps item condition names between JSON text and constants: getValue writes the capitalised name,
 * such as "Collectible", and fromValue reads it back.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Item condition of an offers request; Jackson maps it to and from its string value.
 */
public enum SpApiItemConditionEnum {
    NEW("New"),
    USED("Used"),
    COLLECTIBLE("Collectible"),
    REFURBISHED("Refurbished"),
    CLUB("Club");

    private String value;

    SpApiItemConditionEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * The match is exact and case-sensitive, so "new" or an unlisted condition gives null rather
     * than an exception.
     */
    @JsonCreator
    public static SpApiItemConditionEnum fromValue(String text) {
        for (SpApiItemConditionEnum b : SpApiItemConditionEnum.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
