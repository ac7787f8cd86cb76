package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Processing status of a report or a feed; wire names are the same as the constant names.
 */
public enum SpApiProcessingStatusEnum {
    /**
     * Wire values equal the constant names, but JSON is still written through getValue.
     */
    CANCELLED("CANCELLED"),
    DONE("DONE"),
    FATAL("FATAL"),
    IN_PROGRESS("IN_PROGRESS"),
    IN_QUEUE("IN_QUEUE");

    private String value;

    SpApiProcessingStatusEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Exact match only; a status not listed here reads as null, so callers must check for null.
     */
    @JsonCreator
    public static SpApiProcessingStatusEnum fromValue(String text) {
        for (SpApiProcessingStatusEnum b : SpApiProcessingStatusEnum.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
