/*
 * Declares two ways to obtain a CredentialBundle; only getToken declares a checked exception.
 */
package com.veldeza.marketplace.oauth;

import com.veldeza.marketplace.CredentialBundle;

public interface OAuthMarketplaceDriver {
	
	public CredentialBundle getSessionId();
	
	
	/**
	 * 
	 * @return a CredentialBundle
	 * @throws Exception 
	 */
	public CredentialBundle getToken() throws Exception;

}
