package com.veldeza.fic.api;

/**
 * Per-call inputs for APIServer; each call reads only the ones it needs, any may be null.
 */
public class RequestParameters {

	private String accessToken;
	private String companyId;
	/**
	 * Generic value: the document or client id in the path, or the "type" of getDocumentInfo.
	 */
	private String sValue;
	private String query;
	/**
	 * q and query are separate values, not aliases. Setting one leaves the other null.
	 */
	private String q;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	/**
	 * The accessors keep the lowercase s, so bean-based mappers see the property as sValue.
	 */
	public String getsValue() {
		return sValue;
	}

	public void setsValue(String sValue) {
		this.sValue = sValue;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQ() {
		return q;
	}

	public void setQ(String q) {
		this.q = q;
	}
}
