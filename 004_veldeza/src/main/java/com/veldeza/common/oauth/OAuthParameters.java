package com.veldeza.common.oauth;

/**
 * Values passed along an OAuth2 flow: the state uuid, the authorization code, and Amazon's
 * callback state and uri.
 */
public class OAuthParameters {

	/**
	 * Mutable holder without validation: every field starts null and holds whatever the caller
	 * last set.
	 */
	private String uuid;
	private String code;
	private String amzState;
	private String uri;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAmzState() {
		return amzState;
	}

	public void setAmzState(String amzState) {
		this.amzState = amzState;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
