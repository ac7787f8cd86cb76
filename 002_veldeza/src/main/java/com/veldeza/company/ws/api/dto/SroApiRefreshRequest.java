/*
 * Carries the three string values of a token refresh request, which Jackson writes as
 * refresh_token, token_type and client_id, leaving out any that are null.
 */
package com.veldeza.company.ws.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SroApiRefreshRequest {

	@Getter
	@Setter
	private String	refreshToken;

	@Getter
	@Setter
	private String	tokenType;

	@Getter
	@Setter
	private String	clientId;


}
