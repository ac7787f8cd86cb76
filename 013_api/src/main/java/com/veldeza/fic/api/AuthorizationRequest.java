/*
 * Carries the values of an authorization redirect, each mapped to a snake_case name such as
 * response_type and redirect_uri when Jackson converts it. Nothing is validated or escaped here,
 * so building an encoded query string is left to whatever converts the instance.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Query parameters of the OAuth authorize URL; unset ones are left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AuthorizationRequest {
    private String responseType;
    private String clientId;
    private String redirectUri;
    /**
     * Held as one string, so several scopes must already be joined by the caller.
     */
    private String scope;
    /**
     * Opaque value written under the state key; when it is null, the NON_NULL rule drops it from
     * the output.
     */
    private String state;

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
