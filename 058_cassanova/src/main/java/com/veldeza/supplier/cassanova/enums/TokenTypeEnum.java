/*
 * Maps the JSON token type text "Bearer" to the single constant bearer.
 */
package com.veldeza.supplier.cassanova.enums;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cassanova Token Type
 *
 */
public enum TokenTypeEnum {
    @JsonProperty("Bearer")
    bearer
}
