/*
 * Response for an order lookup, adding one ZeliatechOrderStatus to the ZeliatechResponse fields.
 */
package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrderStatus;
import com.veldeza.supplier.zeliatech.rest.ZeliatechResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetOrderResponse extends ZeliatechResponse {
	
	/**
	 * The getter and setter names make Jackson bind this to the JSON key getOrderInfo, which
	 * matches the field name.
	 */
	private ZeliatechOrderStatus getOrderInfo;

	public ZeliatechOrderStatus getGetOrderInfo() {
		return getOrderInfo;
	}

	public void setGetOrderInfo(ZeliatechOrderStatus orderStatus) {
		this.getOrderInfo = orderStatus;
	}

}
