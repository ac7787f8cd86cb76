/*
 * Holds OAuth state as a Jackson bean with snake_case keys, so accessToken maps to "access_token".
 * Null fields are left out on write, and unknown keys are ignored on read.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * OAuth state of a marketplace, supplier or billing account: the authorization request and the
 * tokens obtained with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class SettingAccessToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private String authorizationUrl;
	private Date authorizationRequestDate;
	private String authorizationCode;
	private String state;
	private Boolean clientAuthorized;
	private Boolean clientAuthenticated;
	private String accessToken;
	private String refreshToken;
	private String tokenType;
	/**
	 * This is the lifetime in seconds, and expirationDate is the absolute moment. The setters here
	 * don't derive one from the other.
	 */
	private Long expiresIn;
	private Date expirationDate;
	private String extraInfo;
}
