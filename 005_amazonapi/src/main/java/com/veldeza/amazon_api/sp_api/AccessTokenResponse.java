/*
 * Carries the token reply; snake case naming maps keys such as access_token onto these fields, and
 * unknown keys are ignored.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

/**
 * Login with Amazon token response; expiresIn is in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class AccessTokenResponse {

    private String accessToken;
    private String refreshToken;
    private String tokenType;
    /**
     * Boxed Long, so it stays null when expires_in is absent, and unboxing it then throws.
     */
    private Long expiresIn;
}
