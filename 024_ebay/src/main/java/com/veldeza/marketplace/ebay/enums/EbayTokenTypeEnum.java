/*
 * Two token grants, each holding a readable label that Jackson uses as its JSON form in both
 * directions. Reading matches labels ignoring case, so "application access token" yields
 * client_credentials, while any other text, or null, yields null.
 */
package com.veldeza.marketplace.ebay.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum EbayTokenTypeEnum {

    authorization_code("User Access Token"),
    client_credentials("Application Access Token");


    private final String tokenType;

    EbayTokenTypeEnum(String tokenType) {
        this.tokenType = tokenType;
    }

    @JsonCreator
    public static EbayTokenTypeEnum fromTokenType(String tokenType) {
        for (EbayTokenTypeEnum e : EbayTokenTypeEnum.values()) {
            if (e.tokenType.equalsIgnoreCase(tokenType))
                return e;
        }
        return null;
    }

    @JsonValue
    public String getTokenType() {
        return this.tokenType;
    }
}
