package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.amazon_api.sp_api.enums.SpApiLWAAuthorizationScopeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiLWAGrantTypeEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * Login with Amazon token request; keys are snake case (grant_type, refresh_token...). Client id
 * and secret are filled in by APIServer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class AccessTokenRequest {

    /**
     * NON_NULL drops every null field from the body, so only the values set for the chosen grant
     * type are sent.
     */
    private SpApiLWAGrantTypeEnum grantType;
    private String code;
    private String refreshToken;
    private String redirectUri;
    private SpApiLWAAuthorizationScopeEnum scope;
    /**
     * Written as client_id by the snake case naming.
     */
    private String clientId;
    private String clientSecret;
}
