/*
 * Mutable set of per-call settings handed to IAPIServer methods: the server URL, the API username
 * and password, a session token, the customer code, the store id and flags.
 */
package com.veldeza.supplier.zeliatech.rest;

public class RequestParameters {
	private String sessionToken;
	private String sValue;
	private String urlServer;
	private String credentialApiUsername;
	private String credentialApiPassword;
	private String customerCode;
	private String storeId;
	/**
	 * Declared as Boolean rather than boolean, so it stays null when never set; code that reads it
	 * has to tell null apart from false before unboxing.
	 */
	private Boolean forceRefresh;

	/**
	 * The accessors keep the field's lowercase s, which gives getsValue and setsValue rather than
	 * getSValue.
	 */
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
