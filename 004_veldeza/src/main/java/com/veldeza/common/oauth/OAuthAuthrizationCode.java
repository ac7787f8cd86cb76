/*
 * Immutable holder for the authorization URL returned by a provider's clientAuthorization step.
 */
package com.veldeza.common.oauth;

public class OAuthAuthrizationCode {

	final private String authorizationUrl;

	public OAuthAuthrizationCode(String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

}
