package com.veldeza.common.rest;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTP DELETE that may carry a request body (HttpDelete cannot).
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public static final String METHOD_NAME = "DELETE";

	public HttpDeleteWithBody(String uri) {
		// URI.create throws IllegalArgumentException on a malformed string.
		setURI(URI.create(uri));
	}

	public HttpDeleteWithBody(URI uri) {
		setURI(uri);
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
