/*
 * Contract for an OAuth 2 provider. It builds redirect and confirmation URLs, obtains an
 * authorization code, gets or refreshes an access token, and checks expiry. Each step takes one
 * OAuthParameters object and reports failure with OAuthException.
 */
package com.veldeza.common.oauth;

import com.veldeza.common.oauth.exceptions.OAuthException;

public interface IOAuth2Provider {

	public String buildRedirectUrl(OAuthParameters oauth) throws OAuthException;

	public OAuthAuthrizationCode clientAuthorization(OAuthParameters oauth) throws OAuthException;

	public OAuthAccessToken clientAuthentication(OAuthParameters oauth) throws OAuthException;

	public OAuthAccessToken refreshAuthentication(OAuthParameters oauth) throws OAuthException;

	public boolean isTokenExpired(OAuthParameters oauth) throws OAuthException;

	public String buildConfirmationUrl(OAuthParameters oauth) throws OAuthException;

}
