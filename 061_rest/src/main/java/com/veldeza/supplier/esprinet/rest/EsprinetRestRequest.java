/*
 * Carries one REST call's settings by extending RestRequest, adding a session token and a consumer
 * transaction id that no constructor sets, so callers fill them through the setters. Two
 * constructors derive the HTTP method and endpoint from a method enum constant, and the other two
 * take them directly.
 */
package com.veldeza.supplier.esprinet.rest;

import com.veldeza.common.rest.RestRequest;
import com.veldeza.supplier.zeliatech.enums.EWCMethodEnum;
import com.veldeza.supplier.zeliatech.enums.EWSMethodEnum;

import org.springframework.http.HttpMethod;

public class EsprinetRestRequest extends RestRequest {

	private String consumerTransactionId;
	private String sessionToken;
	
	/**
	 * Reads the HTTP method and endpoint from the EWSMethodEnum constant and passes a null
	 * dataKey; a null constant fails with NullPointerException before the superclass constructor
	 * runs.
	 */
	public EsprinetRestRequest(String context, 
	                           String method, 
	                           EWSMethodEnum esprinetMethod,
	                           String urlServer) {
		super(context, method, 
				        esprinetMethod.getHttpMethod(), 
				        esprinetMethod.getEndPoint(), 
				        null,
				        urlServer);
	}

	/**
	 * Works like the EWSMethodEnum form but for EWCMethodEnum constants; EWCServer builds all its
	 * requests through this constructor.
	 */
	public EsprinetRestRequest(String context, 
	                           String method, 
	                           EWCMethodEnum esprinetMethod,
	                           String urlServer) {
		super(context, 
				method, 
				esprinetMethod.getHttpMethod(), 
				esprinetMethod.getEndPoint(), 
				null,
				urlServer);
	}

	/**
	 * Omits urlServer, leaving it to the matching five-argument superclass constructor.
	 */
	public EsprinetRestRequest(String context, 
			                String method, 
			                HttpMethod httpMethod,
			                String endPoint, 
			                String dataKey) {
		super(context, 
				method, 
				httpMethod, 
				endPoint, 
				dataKey);
	}
	
	public EsprinetRestRequest(String context, 
            String method, 
            HttpMethod httpMethod,
            String endPoint, 
            String dataKey,
            String urlServer) {
		super(context, 
				method, 
				httpMethod, 
				endPoint, 
				dataKey,
				urlServer);
	}
	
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
