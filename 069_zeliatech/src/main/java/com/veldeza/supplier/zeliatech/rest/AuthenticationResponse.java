/*
 * Jackson-mapped reply to authentication: the fields inherited from ZeliatechResponse plus a token
 * string and its expiry. Unknown properties are ignored.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthenticationResponse extends ZeliatechResponse {
	
	/**
	 * Parsed by ZeliatechDateDeserializer; an unparsable value is logged and left null, so code
	 * reading the expiry has to allow for null.
	 */
	@JsonDeserialize(using = ZeliatechDateDeserializer.class)
	private Date expiresUtc;
	private String authenticationToken;

	public Date getExpiresUtc() {
		return expiresUtc;
	}
	public void setExpiresUtc(Date expiresUtc) {
		this.expiresUtc = expiresUtc;
	}
	public String getAuthenticationToken() {
		return authenticationToken;
	}
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}
}
