package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The JSON field is named "getOrderInfo", which gives the accessor its doubled "Get".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetOrderResponse extends EsprinetResponse {
	
	private EsprinetOrderStatus getOrderInfo;

	public EsprinetOrderStatus getGetOrderInfo() {
		return getOrderInfo;
	}

	public void setGetOrderInfo(EsprinetOrderStatus orderStatus) {
		this.getOrderInfo = orderStatus;
	}

}
