/*
 * Holds the body of a token request, which Jackson writes as JSON with snake_case keys such as
 * grant_type and client_secret and reads back while skipping unknown keys. Any field left null is
 * omitted from the output, so one instance can carry either the code fields or the refresh field
 * and send only those that were set.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Body of the OAuth token call: an authorization code or a refresh token exchanged for an access token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AccessTokenRequest {
    /**
     * Serialized as grant_type; nothing in this class checks that it agrees with whichever of code
     * or refreshToken is set.
     */
    private String grantType;
    private String clientId;
    private String clientSecret;
    private String redirectUri;
    /**
     * Left null when a refresh token is sent instead, so the code key drops out of the JSON.
     */
    private String code;
    private String refreshToken;

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
