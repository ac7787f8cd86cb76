/*
 * Lists the BigBuy endpoints with their HTTP verb; the {format} placeholder in each path is filled
 * from the format path parameter that APIServer sets for every call.
 */
package com.veldeza.supplier.bigbuy.enums;

import org.springframework.http.HttpMethod;

public enum ApiMethodEnum {
	createOrder (HttpMethod.POST, "rest/order/create.{format}"),
	getTracking(HttpMethod.POST, "rest/tracking/orders.{format}"),
	getCarriers(HttpMethod.GET, "rest/shipping/carriers.{format}");
	

	private final HttpMethod httpMethod;
	private final String endpoint;
	
	private ApiMethodEnum(HttpMethod httpMethod, String endpoint) {
		this.httpMethod = httpMethod;
		this.endpoint = endpoint;
	}

	public String getEndPoint() {
		return endpoint;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

}
