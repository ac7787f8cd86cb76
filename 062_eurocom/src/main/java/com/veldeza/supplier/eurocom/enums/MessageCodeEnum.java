/*
 * Parses the OK and KO response codes from JSON regardless of case; null stays null and any other
 * text throws.
 */
package com.veldeza.supplier.eurocom.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum MessageCodeEnum {
    OK,
    KO;

    @JsonCreator
    public static MessageCodeEnum fromString(String value) {
        return value == null ? null : valueOf(value.toUpperCase());
    }
}
