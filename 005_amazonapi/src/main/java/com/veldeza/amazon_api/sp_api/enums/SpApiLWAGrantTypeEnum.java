/*
 * Grant types whose constant names equal their strings; Jackson reads and writes them through
 * fromTokenType and getTokenType.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiLWAGrantTypeEnum {
    refresh_token("refresh_token"),
    client_credentials("client_credentials"),
    authorization_code("authorization_code");


    private final String tokenType;

    SpApiLWAGrantTypeEnum(String tokenType) {
        this.tokenType = tokenType;
    }

    @JsonCreator
    public static SpApiLWAGrantTypeEnum fromTokenType(String s) {
        for (SpApiLWAGrantTypeEnum e : SpApiLWAGrantTypeEnum.values()) {
            // Comparison ignores case, so "REFRESH_TOKEN" maps to refresh_token; null or unknown
            // strings return null.
            if (e.tokenType.equalsIgnoreCase(s)) {
                return e;
            }
        }
        return null;
    }

    @JsonValue
    public String getTokenType() {
        return tokenType;
    }
}
