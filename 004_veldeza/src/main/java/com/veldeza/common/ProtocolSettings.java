/*
 * Holds the settings for one HTTP connection. The url and method are fixed at construction, while
 * query parameters, timeouts, the output flag and the payload are set afterwards as needed.
 */
package com.veldeza.common;

import org.json.JSONObject;

/**
 * What CommonUtils.initHTTPConnection needs to open an HttpURLConnection: url, method, query
 * parameters, timeouts (ms) and an optional body.
 */
public class ProtocolSettings {

	private final String url;
	private final String method;
	/**
	 * Stays null until setQueryParams is called.
	 */
	private JSONObject queryParams;
	/**
	 * Both timeouts default to 0 and doOutput to false when their setters are not called.
	 */
	private int connectTimeout;
	private int readTimeout;
	private boolean doOutput;
	/**
	 * The array is stored and returned as given, not copied, so later changes the caller makes to
	 * it show through.
	 */
	private byte[] payload;

	public ProtocolSettings(String url, String method) {
		this.url = url;
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public JSONObject getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(JSONObject queryParams) {
		this.queryParams = queryParams;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isDoOutput() {
		return doOutput;
	}

	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}
