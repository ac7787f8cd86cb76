/*
 * Maps the two compression names, GZIP and TEXT_PLAIN, to constants that Jackson writes and reads
 * as those exact strings.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiCompressionAlgorithmEnum {
    GZIP("GZIP"),
    TEXT_PLAIN("TEXT_PLAIN");

    private String value;

    SpApiCompressionAlgorithmEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "gzip" finds nothing; unknown or null text returns
     * null instead of throwing.
     */
    @JsonCreator
    public static SpApiCompressionAlgorithmEnum fromValue(String text) {
        for (SpApiCompressionAlgorithmEnum b : SpApiCompressionAlgorithmEnum.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
