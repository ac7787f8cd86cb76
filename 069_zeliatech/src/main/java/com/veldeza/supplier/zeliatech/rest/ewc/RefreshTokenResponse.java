/*
 * Reads the ewc refresh reply into a token string and an expiry date, on top of whatever
 * ZeliatechResponse itself maps. JSON fields not defined here or in the parent are skipped.
 */
package com.veldeza.supplier.zeliatech.rest.ewc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.veldeza.supplier.zeliatech.rest.ZeliatechDateDeserializer;
import com.veldeza.supplier.zeliatech.rest.ZeliatechResponse;

import java.util.Date;

/**
 * Application token returned by the ewc refresh call, with its expiry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RefreshTokenResponse extends ZeliatechResponse {

	private String token;
	/**
	 * The expiry goes through ZeliatechDateDeserializer rather than Jackson's default date
	 * parsing.
	 */
	@JsonDeserialize(using = ZeliatechDateDeserializer.class)
	private Date expires;

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public Date getExpires() {
		return expires;
	}
	public void setExpires(Date expires) {
		this.expires = expires;
	}
}
