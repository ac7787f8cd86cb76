/*
 * Jackson bean for the token reply, mapping the snake case keys access_token, token_type and
 * expires_in onto camel case fields. Unknown keys are dropped. The driver test stub returns an
 * empty instance, so all three fields can be null.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.supplier.cassanova.enums.TokenTypeEnum;

/**
 * The session token returned by getToken.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenResponse {

    @JsonProperty("access_token")
    private String accessToken;
    /**
     * Parsed straight into TokenTypeEnum; with Jackson's default settings, a type text the enum
     * does not match fails the read.
     */
    @JsonProperty("token_type")
    private TokenTypeEnum tokenType;
    /**
     * Boxed, so a reply without expires_in keeps null.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public TokenTypeEnum getTokenType() {
        return tokenType;
    }

    public void setTokenType(TokenTypeEnum tokenType) {
        this.tokenType = tokenType;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }
}
