/*
 * Jackson-mapped reply to an order submission that adds the order id assigned by Zeliatech to the
 * common ZeliatechResponse fields.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitOrderResponse extends ZeliatechResponse{
	
	/**
	 * The field is private and capitalised, so its JSON name comes from the getter and setter
	 * pair.
	 */
	private String ZeliatechOrderId;

	public String getZeliatechOrderId() {
		return ZeliatechOrderId;
	}

	public void setZeliatechOrderId(String ZeliatechOrderId) {
		this.ZeliatechOrderId = ZeliatechOrderId;
	}
}
