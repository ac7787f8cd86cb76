/*
 * Mutable bag of per-call inputs passed to the server methods: a lookup value, server URL, session
 * token, API credentials, customer and store identifiers, and a refresh flag. No field has a
 * default, so any unset field is null.
 */
package com.veldeza.supplier.esprinet.rest;

public class RequestParameters {
	
	/**
	 * EWCServer uses it as the id path parameter for order and delivery note lookups.
	 */
	private String sValue;
	private String urlServer;
	private String sessionToken;
	
	private String credentialApiUsername;
	private String credentialApiPassword;

	/**
	 * Together with storeId, sent by EWCServer in the dealer authentication payload.
	 */
	private String customerCode;
	private String storeId;
	
	/**
	 * Only Boolean.TRUE forces a fresh application token; null and FALSE allow a cached token that
	 * has not expired.
	 */
	private Boolean forceRefresh;

	public String getsValue() {
		return sValue;
	}

	public void setsValue(String sValue) {
		this.sValue = sValue;
	}
	public String getUrlServer() {
		return urlServer;
	}

	public void setUrlServer(String urlServer) {
		this.urlServer = urlServer;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getCredentialApiPassword() {
		return credentialApiPassword;
	}

	public void setCredentialApiPassword(String credentialApiPassword) {
		this.credentialApiPassword = credentialApiPassword;
	}

	public String getCredentialApiUsername() {
		return credentialApiUsername;
	}

	public void setCredentialApiUsername(String credentialApiUsername) {
		this.credentialApiUsername = credentialApiUsername;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public Boolean getForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(Boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}
	
	
	
}
