/*
 * Jackson-mapped reply that wraps a ZeliatechOrderStatus; the accessor pair getGetOrderInfo and
 * setGetOrderInfo maps it to the JSON property getOrderInfo.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetOrderResponse extends ZeliatechResponse {
	private ZeliatechOrderStatus getOrderInfo;

	public ZeliatechOrderStatus getGetOrderInfo() {
		return getOrderInfo;
	}

	public void setGetOrderInfo(ZeliatechOrderStatus getOrderInfo) {
		this.getOrderInfo = getOrderInfo;
	}
}
