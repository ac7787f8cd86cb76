package com.veldeza.common.oauth;

import java.util.Date;

/**
 * Access token obtained from an OAuth2 token call.
 */
public class OAuthAccessToken {

	private String accessToken;
	private String tokenType;
	private String refreshToken;
	private Long expiresIn;
	private Date expirationDate;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Takes the token lifetime in seconds as returned by the token call: keeps it as expiresIn and
	 * sets the expiration date that many seconds from now. Null leaves both unset.
	 */
	public void setExpirationDate(Number expiresInSeconds) {
		if (expiresInSeconds == null) {
			this.expiresIn = null;
			this.expirationDate = null;
			return;
		}
		// Fractional seconds are truncated: 3599.9 is kept as 3599.
		this.expiresIn = expiresInSeconds.longValue();
		// Example: 3600 gives a date one hour after this call; the clock starts when the setter
		// runs, not when the token was issued.
		this.expirationDate = new Date(System.currentTimeMillis() + expiresIn * 1000L);
	}
}
