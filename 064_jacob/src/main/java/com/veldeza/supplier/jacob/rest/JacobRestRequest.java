/*
 * REST request description for this supplier, built on the shared RestRequest. It adds a session
 * token and a consumer transaction id, which callers set after construction because no constructor
 * takes them or passes them to the parent.
 */
package com.veldeza.supplier.jacob.rest;

import com.veldeza.common.rest.RestRequest;
import com.veldeza.supplier.jacob.enums.ApiMethodEnum;

import org.springframework.http.HttpMethod;

public class JacobRestRequest  extends RestRequest {

	/**
	 * Takes both the HTTP method and the endpoint from the ApiMethodEnum entry and passes a null
	 * data key, so callers using this form never supply one.
	 */
	public JacobRestRequest(String context, String name, ApiMethodEnum method, String urlServer) {
		
		super(context, name, method.getHttpMethod(), method.getEndPoint(), null, urlServer);
	}
	
	public JacobRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey) {
		
		super(context, name, method, endpoint, dataKey);
	}

	public JacobRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey, String urlServer) {
		
		super(context, name, method, endpoint, dataKey, urlServer);
	}
	
	/**
	 * Session token
	 */
	private String sessionToken;
	/**
	 * ID for identifying every consumer transaction.
	 */
	private String consumerTransactionId;

	
	public String getSessionToken() {
		
		return sessionToken;
	}
	public void setSessionToken(String sessionToken) {
		
		this.sessionToken = sessionToken;
	}
	public String getConsumerTransactionId() {
		
		return consumerTransactionId;
	}
	public void setConsumerTransactionId(String consumerTransactionId) {
		
		this.consumerTransactionId = consumerTransactionId;
	}
}
